/*
 * Encodes bytes to a padded Base64 string and decodes Base64 bytes back, both through the basic
 * codec of java.util.Base64.
 */
package com.calvetec.lovebattery.util;

/**
 * Plain Base64 (RFC 4648, with padding) for EncryptMgr, handing on to the JDK's codec.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            // The JDK's unchecked rejection is rethrown as the checked exception, keeping its
            // message.
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
