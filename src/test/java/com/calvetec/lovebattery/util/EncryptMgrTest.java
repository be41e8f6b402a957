/*
 * Checks that EncryptMgr output differs from a form-encoded body and decrypts back to it, that
 * non-Base64 input decrypts to an empty string, and that empty input encrypts to one.
 */
package com.calvetec.lovebattery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EncryptMgrTest {

    @Test
    public void requestBodiesRoundTripAndBadInputDecryptsToNothing() {
        String body = "type=send&content=%EC%95%88%EB%85%95&id=m100";
        String sent = EncryptMgr.encrypt(body);
        assertNotEquals(body, sent);
        assertEquals(body, EncryptMgr.decrypt(sent));
        assertEquals("", EncryptMgr.decrypt("not base64!"));
        assertEquals("", EncryptMgr.encrypt(""));
    }
}
