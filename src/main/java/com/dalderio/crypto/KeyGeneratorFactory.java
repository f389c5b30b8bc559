/*
 * Returns KeyGenerator.getInstance for the named algorithm and lets NoSuchAlgorithmException reach
 * the caller.
 */
package com.dalderio.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

class KeyGeneratorFactory {

    KeyGenerator getInstance(final String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

}
