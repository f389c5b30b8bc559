/*
 * Round-trips text, files (an empty file among them) and in-memory streams through
 * CryptoStreamFactory under an AES secret. Each round trip asserts that the bytes come back
 * unchanged. The isEncrypted, isStringEncrypted and isFileEncrypted probes must tell the encrypted
 * form from plain input. decrypt must hand plain input back unchanged, even with a null secret. A
 * different secret must never return the original text.
 */
package com.dalderio.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoStreamFactoryTest {

    /**
     * Non-ASCII characters give multi-byte UTF-8, so a round trip that split or lost bytes would
     * not compare equal.
     */
    private static final String TEXT = "Grüße, 世界 ☕";

    /**
     * JUnit 5 builds a new instance per test method by default, so each test encrypts under its
     * own generated secret.
     */
    private final String secret = Secret.generate(CipherType.AES_CBC_PKCS5).toString();

    @Test
    void encryptsAndDecryptsText() throws IOException {
        final String encrypted = CryptoStreamFactory.encryptString(secret, TEXT.getBytes(StandardCharsets.UTF_8));

        assertTrue(CryptoStreamFactory.isStringEncrypted(encrypted));
        // Plain text merely encoded as Base64 must not be taken for encrypted text.
        assertFalse(CryptoStreamFactory.isStringEncrypted(Util.encode(TEXT.getBytes(StandardCharsets.UTF_8))));
        assertEquals(TEXT, CryptoStreamFactory.decryptString(secret, encrypted));
    }

    @Test
    void encryptsAndDecryptsFile(@TempDir final Path dir) throws IOException {
        final byte[] content = new byte[300_000];
        // The fixed seed 7 gives the same 300,000 bytes on every run, so a failure repeats.
        new Random(7).nextBytes(content);
        final Path plain = Files.write(dir.resolve("in.bin"), content);
        final Path encrypted = dir.resolve("in.bin.enc");
        final Path back = dir.resolve("back.bin");

        //As Crypto -e and -d join them
        Util.copy(new FileInputStream(plain.toFile()),
            CryptoStreamFactory.createOutputStream(secret, new FileOutputStream(encrypted.toFile())));
        // Util.copy closed both streams of the copy above, so the encrypted file is complete
        // before it is read back here.
        Util.copy(CryptoStreamFactory.createInputStream(secret, encrypted.toString()),
            new FileOutputStream(back.toFile()));

        assertTrue(CryptoStreamFactory.isFileEncrypted(encrypted.toString()));
        // The original plain file must not be reported as encrypted.
        assertFalse(CryptoStreamFactory.isFileEncrypted(plain.toString()));
        assertArrayEquals(content, Files.readAllBytes(back));

        //A file stream given to the stream methods
        try(final FileInputStream in = new FileInputStream(encrypted.toFile())) {
            // The stream form of the probe must agree with isFileEncrypted on the same file.
            assertTrue(CryptoStreamFactory.isEncrypted(in));
        }
        // Decryption from a stream is checked against a newly opened file stream, not the probed
        // one.
        assertArrayEquals(content,
            CryptoStreamFactory.createInputStream(secret, new FileInputStream(encrypted.toFile())).readAllBytes());
    }

    @Test
    void encryptsAndDecryptsAnEmptyFile(@TempDir final Path dir) throws IOException {
        // Zero bytes of plain text must still give a file that isFileEncrypted recognises and that
        // decrypts to zero bytes.
        final Path empty = Files.write(dir.resolve("empty.txt"), new byte[0]);
        final Path encrypted = dir.resolve("empty.enc");

        Util.copy(new FileInputStream(empty.toFile()),
            CryptoStreamFactory.createOutputStream(secret, new FileOutputStream(encrypted.toFile())));

        assertTrue(CryptoStreamFactory.isFileEncrypted(encrypted.toString()));
        assertEquals(0, CryptoStreamFactory.createInputStream(secret, encrypted.toString()).readAllBytes().length);
    }

    @Test
    void decryptsStreamsAndPassesPlainInputThrough() throws IOException {
        final byte[] plain = TEXT.getBytes(StandardCharsets.UTF_8);
        final byte[] encrypted = CryptoStreamFactory.encrypt(secret, plain);

        assertTrue(CryptoStreamFactory.isEncrypted(new ByteArrayInputStream(encrypted)));
        assertFalse(CryptoStreamFactory.isEncrypted(new ByteArrayInputStream(plain)));
        assertArrayEquals(plain, CryptoStreamFactory.decrypt(secret, encrypted));
        // decrypt returns input that is not encrypted unchanged, whether or not a secret is given.
        assertArrayEquals(plain, CryptoStreamFactory.decrypt(secret, plain));
        assertArrayEquals(plain, CryptoStreamFactory.decrypt(null, plain));
        // A BufferedInputStream wrapper around the encrypted bytes must decrypt the same way as
        // the bare stream.
        assertArrayEquals(plain, CryptoStreamFactory.createInputStream(secret,
            new BufferedInputStream(new ByteArrayInputStream(encrypted))).readAllBytes());
    }

    @Test
    void anotherSecretDoesNotGiveTheTextBack() throws IOException {
        final String encrypted = CryptoStreamFactory.encryptString(secret, TEXT.getBytes(StandardCharsets.UTF_8));
        final String other = Secret.generate(CipherType.AES_CBC_PKCS5).toString();
        try {
            // Under a wrong AES key, decryption either fails the PKCS5 padding check with an
            // IOException or yields other bytes; either outcome passes.
            assertNotEquals(TEXT, CryptoStreamFactory.decryptString(other, encrypted));
        } catch(final IOException refused) {
            //The padding did not check out: refused, as expected
        }
    }

}
