package com.dalderio.crypto;

/**
 * CryptoStreamException extends RuntimeException to provide a more specific exception when a predicted error
 * occurs during CryptoStream operations.
 */
public class CryptoStreamException extends RuntimeException {

    /**
     * @param message Error message
     */
    public CryptoStreamException(final String message) {
        super(message);
    }

    /**
     * @param message Error message
     * @param e Cause of the error
     */
    public CryptoStreamException(final String message, final Exception e) {
        super(message, e);
    }

}
