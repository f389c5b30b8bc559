/*
 * Checks that a generated Secret is read back from its own text with the same header, IV and key.
 * It also checks that changing any single character, an empty string, or text that is not Base64
 * each raise CryptoStreamException.
 */
package com.dalderio.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SecretTest {

    @Test
    void readsBackTheGeneratedSecret() {
        final Secret generated = Secret.generate(CipherType.HMAC_SHA_256);
        // The expected header holds 25, which is HEADER_SIZE 9 plus IV_SIZE 16. It also fixes
        // Crypto.VERSION at 1, the id of HMAC_SHA_256 at 2 and its key at 32 bytes.
        final Secret read = new Secret(generated.toString());

        //Size of header and IV, magic, version, type, key size in bytes, key type
        assertArrayEquals(new byte[] { 25, 'S', 'C', 'R', 'T', 1, 2, 32, 2 }, read.getHeader());
        assertArrayEquals(generated.getIV(), read.getIV());
        assertArrayEquals(generated.getKey().getEncoded(), read.getKey().getEncoded());
    }

    @Test
    void refusesAnyChangedCharacter() {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        final String text = Secret.generate(CipherType.AES_CBC_PKCS5).toString();
        for(int i = 0; i < text.length(); i++) {
            //Flip the lowest bit of each character: before the padding, that bit is padding alone
            final int value = alphabet.indexOf(text.charAt(i));
            // XOR with 1 swaps neighbouring alphabet letters, such as 'A' (0) and 'B' (1).
            // Characters outside the alphabet, such as '=' padding, become 'A'. A change to data
            // bits fails the HMAC; a change to bits that are padding alone fails the re-encoding
            // check.
            final char other = value < 0 ? 'A' : alphabet.charAt(value ^ 1);
            final String changed = text.substring(0, i) + other + text.substring(i + 1);
            assertThrows(CryptoStreamException.class, () -> new Secret(changed), changed);
        }
        // Empty text decodes to zero bytes, too short for a header, IV and MAC. The spaces in "not
        // a secret" make decoding fail.
        assertThrows(CryptoStreamException.class, () -> new Secret(""));
        assertThrows(CryptoStreamException.class, () -> new Secret("not a secret"));
    }

}
