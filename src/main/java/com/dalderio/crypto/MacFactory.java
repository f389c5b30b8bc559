/*
 * Builds an HMAC-SHA256 Mac named by CipherType.HMAC_SHA_256 and initialises it with this class's
 * static 32-byte key before returning it.
 */
package com.dalderio.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class MacFactory {

    // Placeholder HMAC key (32 bytes)
    private static final byte[] MAC_AES_KEY = new byte[32];

    Mac getHmacSha256() throws NoSuchAlgorithmException, InvalidKeyException {

        // getAlgorithm returns "HmacSHA256" unchanged because that name has no '/'. The key spec
        // below uses the same name, so key and Mac agree.
        final Mac mac = Mac.getInstance(CipherType.HMAC_SHA_256.getAlgorithm());
        mac.init(new SecretKeySpec(MAC_AES_KEY, CipherType.HMAC_SHA_256.getAlgorithm()));

        return mac;
    }

}
