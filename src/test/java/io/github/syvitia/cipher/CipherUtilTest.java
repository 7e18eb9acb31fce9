/*
 * Tests CipherUtil's decryption of OpenSSL-style AES-256-CBC output, both from a password and from
 * an explicit key and IV. It also covers the failures for a wrong password and for input without
 * the salted header, plus byte concatenation. Both ciphertext fixtures come from the openssl
 * commands noted beside them and decrypt to the same PLAIN text.
 */
package io.github.syvitia.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

class CipherUtilTest {

    /**
     * This is 32 ASCII bytes, exactly two AES blocks, so OpenSSL's default padding adds a full
     * third block and each ciphertext is 48 bytes.
     */
    private static final String PLAIN = "Attack at dawn, hold the bridge.";

    // printf 'Attack at dawn, hold the bridge.' | openssl enc -aes-256-cbc -md md5 -pass pass:secret -base64 -A
    private static final byte[] SALTED = Base64.getDecoder().decode(
            "U2FsdGVkX1+o6rALrvZ86VQyPdYuYAB/lcOkADZqdX5lusiLl+w850pwsa1D+OQjekShQsMtxJtxH70V2OmkxQ==");

    @Test
    void decryptsOpensslContentByPassword() {
        byte[] plain = CipherUtil.decryptAes256CbcByPassword(SALTED, "secret");
        assertEquals(PLAIN, new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    void rejectsWrongPasswordAndMissingHeader() {
        // The test expects the padding check to reject this ciphertext when it is decrypted under
        // a key derived from "wrong".
        assertThrows(BadPaddingException.class, () -> CipherUtil.decryptAes256CbcByPassword(SALTED, "wrong"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> CipherUtil.decryptAes256CbcByPassword("plain text file".getBytes(StandardCharsets.UTF_8), "secret"));
        // Only the missing-header case checks the message text; the exception message is passed
        // along so a failure shows it.
        assertTrue(e.getMessage().contains("706c61696e207465"), e.getMessage());
    }

    @Test
    void decryptsWithKeyAndIv() {
        // printf 'Attack at dawn, hold the bridge.' | openssl enc -aes-256-cbc -nosalt -base64 -A
        //     -K 000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f -iv 0f0e0d0c0b0a09080706050403020100
        byte[] encrypted = Base64.getDecoder().decode("OAMHdQJvMM+cvRPYw57ReVo7Nbeh7EOL7Oj9meTWMeb862YURNCOkfnZF9N1k6MX");
        // These loops rebuild the openssl -K and -iv hex: key[i]=i gives 00 through 1f, and
        // iv[i]=15-i gives 0f down to 00.
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) i;
        }
        for (int i = 0; i < iv.length; i++) {
            iv[i] = (byte) (15 - i);
        }
        assertEquals(PLAIN, new String(CipherUtil.decryptAes256Cbc(encrypted, key, iv), StandardCharsets.UTF_8));
    }

    @Test
    void concatJoinsInOrder() throws Exception {
        // The empty middle array adds nothing, and the others keep their argument order.
        assertArrayEquals(new byte[]{1, 2, 3}, CipherUtil.concat(new byte[]{1, 2}, new byte[0], new byte[]{3}));
    }
}
