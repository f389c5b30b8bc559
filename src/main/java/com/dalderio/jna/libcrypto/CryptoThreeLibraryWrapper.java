/*
 * Generates RSA and Ed25519 keys through OpenSSL 3's EVP_PKEY calls. Both public methods use
 * generate to build a key from an algorithm name. They then read the key back, as named BIGNUM
 * parameters for RSA or as the raw private key for Ed25519, and free the EVP_PKEY in finally.
 * check turns OpenSSL's non-positive return codes into IllegalStateException.
 */
package com.dalderio.jna.libcrypto;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigInteger;

/**
 * {@link CryptoWrapper} over the EVP_PKEY API of OpenSSL 3.
 */
public class CryptoThreeLibraryWrapper implements CryptoWrapper {

  /** Lowest OpenSSL_version_num() of OpenSSL 3.x (0xMNN00PP0) */
  public static final int OPENSSL3_MIN_VERSION = 0x30000000;
  /** Highest OpenSSL_version_num() of OpenSSL 3.x */
  public static final int OPENSSL3_MAX_VERSION = 0x3fffffff;

  /**
   * Raw Ed25519 private keys are 32 bytes, so a buffer of this size holds the whole key.
   */
  private static final int ED25519_KEY_SIZE = 32;

  private final CryptoThreeLibrary lib = Native.load(CryptoWrapperProvider.SECURELINK_LIBCRYPTO, CryptoThreeLibrary.class);

  @Override
  public RsaBI generateRsa(final int bits) {
    final Pointer pkey = generate("RSA", bits);
    try {
      final RsaBI rsa = new RsaBI();
      rsa.n = getPart(pkey, "n");
      rsa.e = getPart(pkey, "e");
      rsa.d = getPart(pkey, "d");
      // OpenSSL 3 names the RSA primes, CRT exponents and coefficient by these parameter strings,
      // so factor1 becomes p and coefficient1 becomes iq.
      rsa.p = getPart(pkey, "rsa-factor1");
      rsa.q = getPart(pkey, "rsa-factor2");
      rsa.dp = getPart(pkey, "rsa-exponent1");
      rsa.dq = getPart(pkey, "rsa-exponent2");
      rsa.iq = getPart(pkey, "rsa-coefficient1");
      return rsa;
    } finally {
      lib.EVP_PKEY_free(pkey);
    }
  }

  @Override
  public byte[] generateEd25519() {
    final Pointer pkey = generate("ED25519", 0);
    try {
      final byte[] key = new byte[ED25519_KEY_SIZE];
      // The length reference tells OpenSSL the buffer holds 32 bytes.
      check(lib.EVP_PKEY_get_raw_private_key(pkey, key, new NativeLongByReference(new NativeLong(key.length))),
          "EVP_PKEY_get_raw_private_key");
      return key;
    } finally {
      lib.EVP_PKEY_free(pkey);
    }
  }

  /**
   * Generate a key of the named algorithm
   * @param name OpenSSL's name of the algorithm
   * @param bits Size of an RSA modulus, unused otherwise
   * @return The EVP_PKEY, for the caller to free
   */
  private Pointer generate(final String name, final int bits) {
    // Null library context and property query select OpenSSL's defaults; a null result means the
    // algorithm name is unknown.
    final Pointer ctx = lib.EVP_PKEY_CTX_new_from_name(null, name, null);
    if (ctx == null) {
      throw new IllegalStateException("EVP_PKEY_CTX_new_from_name failed for " + name);
    }
    try {
      check(lib.EVP_PKEY_keygen_init(ctx), "EVP_PKEY_keygen_init");
      // Ed25519 passes 0, so only RSA sets a modulus size.
      if (bits > 0) {
        check(lib.EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, bits), "EVP_PKEY_CTX_set_rsa_keygen_bits");
      }
      final PointerByReference pkey = new PointerByReference();
      check(lib.EVP_PKEY_generate(ctx, pkey), "EVP_PKEY_generate");
      // The context is freed in finally, but the generated EVP_PKEY stays owned by the caller.
      return pkey.getValue();
    } finally {
      lib.EVP_PKEY_CTX_free(ctx);
    }
  }

  private BigInteger getPart(final Pointer pkey, final String name) {
    final PointerByReference bn = new PointerByReference();
    check(lib.EVP_PKEY_get_bn_param(pkey, name, bn), "EVP_PKEY_get_bn_param " + name);
    // The bit count is rounded up to whole bytes, so a 3072-bit modulus gives (3072 + 7) / 8 = 384
    // bytes. A zero value gives 0 bytes, and the BigInteger below is 0.
    final byte[] bytes = new byte[(lib.BN_num_bits(bn.getValue()) + 7) / 8];
    lib.BN_bn2bin(bn.getValue(), bytes);
    // The BIGNUM is cleared and freed once its bytes have been copied into Java.
    lib.BN_clear_free(bn.getValue());
    // Signum 1 reads the big-endian bytes of BN_bn2bin as a non-negative number.
    return new BigInteger(1, bytes);
  }

  private static void check(final int result, final String function) {
    // OpenSSL reports success as 1, and 0 or a negative value as failure.
    if (result <= 0) {
      throw new IllegalStateException(function + " failed");
    }
  }
}
