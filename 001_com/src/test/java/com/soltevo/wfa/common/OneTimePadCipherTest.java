/*
 * Round-trips a value through a one-time pad created for a session id, and checks that text which
 * is not Base64 raises InvalidInputException on decrypt.
 */
package com.soltevo.wfa.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class OneTimePadCipherTest {

    @Test
    void decryptGivesBackWhatThePadEncrypted() {
        // Encrypt and decrypt go through the same pad entry.
        OneTimePadCipher.OneTimePadCipherEntry pad = new OneTimePadCipher().createOneTimePad("session-1");
        String cipherText = pad.encrypt("s3cret");
        assertNotEquals("s3cret", cipherText);
        assertEquals("s3cret", pad.decrypt(cipherText));
        assertThrows(InvalidInputException.class, () -> pad.decrypt("not base64!"));
    }
}
