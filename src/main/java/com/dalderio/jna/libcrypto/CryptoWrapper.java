package com.dalderio.jna.libcrypto;

/**
 * Key generation through OpenSSL's libcrypto, whichever version of it was linked.
 */
public interface CryptoWrapper {

  /**
   * Generate an RSA key pair with public exponent 65537
   * @param bits Size of the modulus in bits
   * @return The parts of the key
   */
  RsaBI generateRsa(int bits);

  /**
   * Generate an Ed25519 key pair
   * @return The 32-byte private key, from which the public key follows
   * @throws UnsupportedOperationException If this version of OpenSSL has no Ed25519
   */
  byte[] generateEd25519();
}
