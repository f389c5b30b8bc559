package com.dalderio.crypto;

/**
 * CipherType is an enumeration of the different cipher (encryption) types supported by this library.
 */
public enum CipherType {

    /**
     * No encryption
     */
    NONE(0, 0, ""),

    /**
     * Advanced Encryption Standard, CBC, with PKCS5 Padding
     */
    AES_CBC_PKCS5(1, 32, "AES/CBC/PKCS5Padding"),

    /**
     * SHA-2 family cryptography hash function
     */
    HMAC_SHA_256(2, 32, "HmacSHA256"),

    /**
     * RSA family asymmetric public/private key generation
     */
    RSA(3, 0, "RSA"),

    /**
     * Edwards-curve Digital Signature Algorithm
     */
    ED25519(4, 8, "Ed25519");

    private int id;

    private int size;

    private String cipher;


    /**
     * Constructor
     * @param id Unique identifier
     * @param size Size of underlying key
     * @param cipher Cipher algorithm
     */
    CipherType(final int id, final int size, final String cipher) {
        this.id = id;
        this.size = size;
        this.cipher = cipher;
    }

    /**
     * Retrieve unique identifier
     * @return ID of cipher
     */
    public int getId() {
        return id;
    }

    /**
     * Retrieve size of underlying key
     * @return Size of the key
     */
    public int getSize() {
        return size;
    }

    /**
     * @return The algorithm used for the cipher
     */
    public String getAlgorithm(){
        return this.cipher.indexOf('/') > -1 ? this.cipher.substring(0, this.cipher.indexOf('/')): this.cipher;
    }

    /**
     * @return The cipher to be used
     */
    public String getCipher(){
        return this.cipher;
    }
    /**
     * Retrieve the {@link CipherType} associated to the provided ID
     * @param id Unique identifier
     * @return Associated {@link CipherType} instance, or throw an IllegalArgumentException
     */
    public static CipherType valueOf(final int id) {
        if(id == HMAC_SHA_256.getId()) {
            return HMAC_SHA_256;
        } else if(id == AES_CBC_PKCS5.getId()) {
            return AES_CBC_PKCS5;
        } else if(id == NONE.getId()) {
            return NONE;
        } else if(id == RSA.getId()) {
            return RSA;
        } else if(id == ED25519.getId()) {
            return ED25519;
        }
        throw new IllegalArgumentException("Invalid CipherType id");
    }

}
