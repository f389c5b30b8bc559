package com.dalderio.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The {@code CryptoStreamFactory} is a factory of encrypted streams, intended to provide a unified encryption/
 * decryption interface. A {@link CryptoOutputStream} or {@link CipherInputStream} is
 * constructed wrapping the provided {@link OutputStream}/{@link InputStream} given a particular encryption
 * key.
 *
 * The class otherwise also provides encoding and decoding features for Strings and ByteArrays.
 *
 * @see OutputStream
 * @see InputStream
 * @see javax.crypto.CipherOutputStream
 * @see CipherInputStream
 */
public final class CryptoStreamFactory {
    // Set up the factories for the Cipher and RandomAccessFile
    static CipherFactory CIPHER_FACTORY = new CipherFactory();
    static RandomAccessFileFactory RANDOM_ACCESS_FILE_FACTORY = new RandomAccessFileFactory();

    /**
     * Cannot instantiate an instance of this class
     */
    private CryptoStreamFactory() { }

    /**
     * Create a buffered OutputStream wrapping the provided OutputStream, encrypting the written data
     * if a key is provided
     * @param key Symmetric encryption key
     * @param os OutputStream to encode
     * @return Encoded OutputStream
     * @throws IOException If failed to construct the {@link CryptoOutputStream}
     * @see CryptoOutputStream
     */
    public static OutputStream createOutputStream(final String key, OutputStream os) throws IOException {
        OutputStream outputStream = new BufferedOutputStream(os);
        if(key != null) {
            try {
                final Secret secret = new Secret(key);
                final Cipher cipher = CIPHER_FACTORY.getInstance(CipherType.AES_CBC_PKCS5.getCipher());
                cipher.init(Cipher.ENCRYPT_MODE, secret.getKey());
                outputStream = new CryptoOutputStream(new BufferedOutputStream(os), cipher);
            } catch(final NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                throw new CryptoStreamException("Error creating OutputStream", e);
            }
        }

        return outputStream;
    }

    /**
     * Encrypt the provided bytes
     * @param key Encryption key
     * @param input Bytes to encrypt
     * @return Encrypted bytes
     */
    public static byte[] encrypt(final String key, final byte[] input) throws IOException {
        if(null == input) {
            throw new CryptoStreamException("Bytes to encrypt cannot be null");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Util.copy(new ByteArrayInputStream(input), createOutputStream(key, out));
        return out.toByteArray();
    }

    /**
     * Encrypt the provided bytes
     * @param key Encryption key
     * @param input Bytes to encrypt
     * @return Base64 encoded string with encrypted bytes
     * @throws IOException If failed to write to OutputStream
     */
    public static String encryptString(final String key, final byte[] input) throws IOException {
        return Util.encode(encrypt(key, input));
    }

    /**
     * Create a {@link CipherInputStream} which embeds said {@link InputStream}, after reading the header
     * (containing the 'magic', version and IV) at the beginning of it.
     *
     * @param key Symmetric encryption key
     * @param input {@link InputStream} from which to read
     * @param headerSize Number of bytes to skip at the beginning and read as header
     * @throws IOException If failed to read header from {@link InputStream}
     * @throws NoSuchAlgorithmException If failed to find AES
     * @throws NoSuchPaddingException If failed to find PKCS5Padding
     * @throws InvalidKeyException If provided key is invalid
     * @throws InvalidAlgorithmParameterException If the IV read from the header is invalid
     */
    private static InputStream createInputStream(final String key, final InputStream input, final int headerSize) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {

        //Read the header, which ends with the 16 byte IV
        final byte[] header = new byte[headerSize];
        input.read(header);

        //Create secret
        final Secret secret = new Secret(key);

        final Cipher cipher = CIPHER_FACTORY.getInstance(CipherType.AES_CBC_PKCS5.getCipher());
        cipher.init(Cipher.DECRYPT_MODE, secret.getKey(), new IvParameterSpec(header, headerSize-16, 16));

        return new CipherInputStream(new BufferedInputStream(input), cipher);
    }

    /**
     * Create a {@link CipherInputStream} which embeds said {@link InputStream} if its header identifies it as
     * encrypted by this library, otherwise a buffered stream over the input.
     * @param key Symmetric encryption key
     * @param input {@link InputStream} from which to read
     * @return A {@link CipherInputStream} wrapping the provided input
     */
    public static InputStream createInputStream(final String key, final InputStream input) {

        //Boolean for whether the input is a file stream
        final boolean isFile = input instanceof FileInputStream;
        //A stream that cannot be reset is buffered, so that its header can be read and reset
        final InputStream in = input.markSupported() ? input : new BufferedInputStream(input);
        final boolean encrypted = isEncrypted(in);

        //A key is required if the input is encrypted
        if(key == null && encrypted) {
            throw new CryptoStreamException(String.format("%s is encrypted, but provided key is null",
                isFile ? "File" : "Input stream"));
        }

        try {
            final InputStream is;
            if(encrypted) {
                is = createInputStream(key, in, getHeaderSize(in));
            } else {
                is = new BufferedInputStream(in);
            }

            return is;
        } catch(final IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
            InvalidAlgorithmParameterException e) {
            throw new CryptoStreamException(String.format("Error reading %s", isFile ? "file" : "input stream"), e);
        }

    }

    /**
     * Create a {@link CipherInputStream} which decrypts the file located at the path
     * @param key Symmetric encryption key
     * @param path Path to file to read
     * @return A {@link CipherInputStream} wrapping the provided input
     */
    public static InputStream createInputStream(final String key, final String path) {

        try {
            final InputStream file = new FileInputStream(path);
            final InputStream is;
            if(isFileEncrypted(path)) {
                if(key == null) {
                    throw new CryptoStreamException("File is encrypted, but provided key is null");
                }
                is = createInputStream(key, file, getHeaderSize(path));
            } else {
                is = new BufferedInputStream(file);
            }
            return is;
        } catch(final IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
            InvalidAlgorithmParameterException e) {
            throw new CryptoStreamException("Error reading file", e);
        }
    }

    /**
     * Decrypt the provided bytes. If the identification header is invalid, the bytes cannot be decrypted.
     * @param key Encryption key
     * @param input Bytes to decrypt
     * @return Decrypted bytes
     * @throws IOException If failed to read from bytes
     */
    public static byte[] decrypt(final String key, final byte[] input) throws IOException {
        if(null == input) {
            throw new CryptoStreamException("Bytes to encrypt cannot be null");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Util.copy(createInputStream(key, new ByteArrayInputStream(input)), out);
        return out.toByteArray();
    }

    /**
     * Decrypt the provided base64 encoded string
     * @param key Encryption key
     * @param input Base64 encoded string to decrypt
     * @return Decrypted bytes
     * @throws IOException If failed to read from bytes
     */
    public static byte[] decrypt(final String key, final String input) throws IOException {
        return decrypt(key, Util.decode(input));
    }

    /**
     * Decrypt the provided base64 encoded string
     * @param key Encryption key
     * @param input Base64 encoded string to decrypt
     * @return Decrypted string
     * @throws IOException If failed to read from bytes
     */
    public static String decryptString(final String key, final String input) throws IOException {
        return new String(decrypt(key, input), StandardCharsets.UTF_8);
    }

    /**
     * Retrieve the header size from the provided InputStream, resetting it unless it is a file stream
     * @param input Input stream
     * @return Retrieved header size
     * @throws IOException If failed to read/reset the InputStream
     */
    public static int getHeaderSize(final InputStream input) throws IOException {
        final byte size = (byte)input.read();
        if(!(input instanceof FileInputStream)) {
            input.reset();
        }
        return Util.unsign(size);
    }

    /**
     * Retrieve the header size from the File at the provided path
     * @param path Path to file
     * @return Retrieved header size
     * @throws IOException If failed to read from file
     */
    public static int getHeaderSize(final String path) throws IOException {
        try(final InputStream is = new FileInputStream(path)) {
            return getHeaderSize(is);
        }
    }

    /**
     * Check whether the file metadata is the specified size and corresponds to that of file encrypted with this
     * implementation of {@code CryptoStreamFactory}.
     * @param size Size of the file metadata
     * @param metadata Metadata obtained from {@code input} stream
     * @return Whether the header corresponds
     */
    private static boolean checkHeaders(final int size, final byte[] metadata) {
        final byte[] expected = Util.join(new byte[] { Util.toByte(size) }, CryptoOutputStream.METADATA);
        return Arrays.equals(metadata, expected);
    }


    /**
     * Verify whether the header at the current position matches the {@link CryptoOutputStream#METADATA} of this
     * implementation of {@link CryptoStreamFactory}.
     *
     * @param input Stream of data to verify
     * @return True if the header matches this implementation's format.
     */
    public static boolean isEncrypted(final InputStream input) {

        try {
            //Mark the start, so that the header (its size is a single byte) can be read and reset
            input.mark(256);
            final int size = getHeaderSize(input);

            if(size < 16) {
                return false;
            }

            final byte[] metadata = new byte[size - 16];

            //Read the metadata (header without the IV); a file stream has already given up the size byte
            final int consumed = input instanceof FileInputStream ? 1 : 0;
            metadata[0] = Util.toByte(size);
            input.read(metadata, consumed, metadata.length - consumed);

            //Reset to beginning if not a file stream (indicating stream)
            if(!(input instanceof FileInputStream)) {
                input.reset();
            }

            return checkHeaders(size, metadata);

        } catch(final Exception e) {
            return false;
        }

    }

    /**
     * Verify whether the provided String input signature contains an encrypted file with this implementation
     * @param input String to verify
     * @return True if it contains an encrypted file with this implementation
     */
    public static boolean isStringEncrypted(final String input) {
        try {
            return isEncrypted(new ByteArrayInputStream(Util.decode(input)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verify whether the file at the provided path is encrypted with this implementation of the {@code CryptoStreamFactory}
     * @param path Path to file
     * @return Whether the size parameter, version, and cipher metadata correspond to this implementation
     * @throws IOException If failed to read from file
     */
    public static boolean isFileEncrypted(final String path) throws IOException {

        final int size = getHeaderSize(path);

        if(size < 16) {
            return false;
        }

        final byte[] metadata = new byte[size - 16];

        try(final RandomAccessFile file = RANDOM_ACCESS_FILE_FACTORY.getInstance(path, "r")) {

            //Read the metadata (header without the IV)
            file.read(metadata);

        }

        return checkHeaders(size, metadata);

    }

}
