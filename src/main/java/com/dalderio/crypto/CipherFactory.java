/*
 * Wraps Cipher.getInstance in an instance method. CryptoStreamFactory gets each
 * AES/CBC/PKCS5Padding cipher through its static CIPHER_FACTORY field.
 */
package com.dalderio.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

class CipherFactory {

    Cipher getInstance(final String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

}
