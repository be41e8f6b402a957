/*
 * Scrambles strings by XOR-ing their bytes with a fixed repeating key and Base64-encoding the
 * result, and reverses that. Both directions start the key cycle at index 0, so decrypt recovers
 * what encrypt produced when the bytes round-trip through UTF-8. Both return an empty string for
 * null or empty input.
 */
package com.calvetec.lovebattery.util;

import java.io.UnsupportedEncodingException;

public class EncryptMgr {
    /**
     * Both directions use this key, so changing it stops anything encoded with the old bytes from
     * decoding.
     */
    private static byte[] realKey = new byte[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    public static String encrypt(String data) {
        if (data == null || data.length() < 1)
            return "";
        else {
            try {
                int strlen = data.getBytes().length;
                byte[] encrypt = new byte[strlen];
                int keylen = realKey.length;
                int keyCnt = 0;
                // Byte i is XOR-ed with key byte i modulo the key length. The counter resets once
                // it reaches the key length, so the byte after the last key byte reuses key index
                // 0.
                for (int i = 0; i < strlen; i++) {
                    if (keyCnt == keylen) {
                        keyCnt = 0;
                    }
                    encrypt[i] = (byte) (data.getBytes()[i] ^ realKey[keyCnt]);
                    keyCnt++;
                }
                String ret = Base64.encode(encrypt);
                return ret;
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static String decrypt(String data) {
        if (data == null || data.length() < 1)
            return "";

        try {
            byte[] decoded = Base64.decode(data.trim().getBytes("UTF-8"));

            byte[] decrypt = new byte[decoded.length];
            int strlen = decoded.length;
            int keylen = realKey.length;
            int keyCnt = 0;
            for (int i = 0; i < strlen; i++) {
                if (keyCnt == keylen) {
                    keyCnt = 0;
                }

                decrypt[i] = (byte) (decoded[i] ^ realKey[keyCnt]);
                keyCnt++;
            }

            // Only the two caught exception types become an empty string. Other runtime exceptions
            // propagate to the caller.
            return new String(decrypt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        } catch (Base64DecoderException e) {
            e.printStackTrace();
            return "";
        }
    }
}
