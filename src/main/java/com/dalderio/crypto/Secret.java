package com.dalderio.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret is a symmetric key with its header and IV, written as one Base64 word guarded by an HMAC-SHA256,
 * so that a Secret whose text was changed is refused.
 */
public final class Secret {
    // Set up the factories for the KeyGenerator and Mac
    static KeyGeneratorFactory KEY_GENERATOR_FACTORY = new KeyGeneratorFactory();
    static MacFactory MAC_FACTORY = new MacFactory();

    //Magic bytes of a Secret: the second byte 'C' marks a header carrying key metadata
    private static final byte[] MAGIC = new byte[] { 'S', 'C', 'R', 'T' };

    //Size, magic, version, type, key size and key type
    private static final int HEADER_SIZE = 9;
    private static final int IV_SIZE = 16;
    private static final int MAC_SIZE = 32;

    private final CipherType type;
    private final CipherType keyType;
    private final byte[] iv;
    private final byte[] key;

    /**
     * Read a Secret from its text
     * @param secret Text of the Secret, as given by {@link #toString()}
     * @throws CryptoStreamException If the text is not a valid Secret
     */
    public Secret(final String secret) {
        final byte[] bytes;
        try {
            bytes = Util.decode(secret);
        } catch(final IllegalArgumentException e) {
            throw new CryptoStreamException("not Base64", e);
        }
        //Refuse other spellings of the same bytes, and anything too short to hold a header, IV and MAC
        if(!Util.encode(bytes).equals(secret) || bytes.length < HEADER_SIZE + IV_SIZE + MAC_SIZE) {
            throw new CryptoStreamException("malformed");
        }
        final byte[] body = Arrays.copyOf(bytes, bytes.length - MAC_SIZE);
        if(!MessageDigest.isEqual(mac(body), Arrays.copyOfRange(bytes, body.length, bytes.length))) {
            throw new CryptoStreamException("integrity check failed");
        }
        final int keySize = Util.unsign(bytes[7]);
        if(!Arrays.equals(MAGIC, Arrays.copyOfRange(bytes, 1, 5))
            || body.length != HEADER_SIZE + IV_SIZE + keySize) {
            throw new CryptoStreamException("malformed");
        }
        try {
            this.type = CipherType.valueOf(Util.unsign(bytes[6]));
            this.keyType = CipherType.valueOf(Util.unsign(bytes[8]));
        } catch(final IllegalArgumentException e) {
            throw new CryptoStreamException("unknown type", e);
        }
        this.iv = Arrays.copyOfRange(bytes, HEADER_SIZE, HEADER_SIZE + IV_SIZE);
        this.key = Arrays.copyOfRange(bytes, HEADER_SIZE + IV_SIZE, body.length);
    }

    private Secret(final CipherType type, final byte[] iv, final byte[] key) {
        this.type = type;
        this.keyType = type;
        this.iv = iv;
        this.key = key;
    }

    /**
     * Generate a new Secret with a random key and IV
     * @param type {@link CipherType#AES_CBC_PKCS5} or {@link CipherType#HMAC_SHA_256}
     * @return A new Secret
     * @throws CryptoStreamException If no key can be generated for the type
     */
    public static Secret generate(final CipherType type) {
        try {
            final KeyGenerator generator = KEY_GENERATOR_FACTORY.getInstance(type.getAlgorithm());
            generator.init(type.getSize() * 8);
            final byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            return new Secret(type, iv, generator.generateKey().getEncoded());
        } catch(final GeneralSecurityException e) {
            throw new CryptoStreamException("Cannot generate a Secret of type " + type, e);
        }
    }

    /**
     * @return The key, for the algorithm of its {@link CipherType}
     */
    public SecretKey getKey() {
        return new SecretKeySpec(this.key, this.keyType.getAlgorithm());
    }

    /**
     * @return Header: its size with the IV, magic, version, type, key size in bytes and key type
     */
    public byte[] getHeader() {
        return Util.join(
            new byte[] { Util.toByte(HEADER_SIZE + IV_SIZE) },
            MAGIC,
            new byte[] {
                Util.toByte(Crypto.VERSION), Util.toByte(this.type.getId()),
                Util.toByte(this.key.length), Util.toByte(this.keyType.getId())
            }
        );
    }

    /**
     * @return Initialization vector
     */
    public byte[] getIV() {
        return this.iv.clone();
    }

    /**
     * @return The text of this Secret: Base64 of header, IV, key and their HMAC
     */
    @Override
    public String toString() {
        final byte[] body = Util.join(getHeader(), this.iv, this.key);
        return Util.encode(Util.join(body, mac(body)));
    }

    private static byte[] mac(final byte[] body) {
        try {
            return MAC_FACTORY.getHmacSha256().doFinal(body);
        } catch(final GeneralSecurityException e) {
            throw new CryptoStreamException("Cannot compute the HMAC of a Secret", e);
        }
    }

}
