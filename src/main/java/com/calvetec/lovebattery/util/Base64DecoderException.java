/*
 * Checked exception that carries only the message of a rejected Base64 decode.
 */
package com.calvetec.lovebattery.util;

/**
 * Thrown by Base64.decode when its input is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
