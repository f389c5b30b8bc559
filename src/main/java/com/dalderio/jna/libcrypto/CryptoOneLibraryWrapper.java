/*
 * Generates RSA keys through OpenSSL's older RSA_* and BN_* calls, loaded by JNA from the library
 * named by CryptoWrapperProvider.SECURELINK_LIBCRYPTO. generateRsa allocates an RSA handle and an
 * exponent BIGNUM, generates the key, serializes it to PKCS#1 DER in native memory, and lets
 * BouncyCastle parse that into an RsaBI. Both handles are freed in a finally block, whether
 * generation succeeds or throws. Ed25519 is always refused.
 */
package com.dalderio.jna.libcrypto;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/**
 * {@link CryptoWrapper} over the RSA API of OpenSSL 1.0, which has no Ed25519.
 */
public class CryptoOneLibraryWrapper implements CryptoWrapper {

  /**
   * The public exponent given to RSA_generate_key_ex; it keeps the 65537 promised by
   * CryptoWrapper.generateRsa.
   */
  private static final long RSA_F4 = 65537;

  /**
   * Each wrapper instance loads the library once, when it is constructed.
   */
  private final CryptoOneLibrary lib = Native.load(CryptoWrapperProvider.SECURELINK_LIBCRYPTO, CryptoOneLibrary.class);

  @Override
  public RsaBI generateRsa(final int bits) {
    final Pointer rsa = lib.RSA_new();
    final Pointer e = lib.BN_new();
    try {
      // The || short-circuits, so generation runs only after the exponent is set; each call
      // returns 1 on success.
      if (lib.BN_set_word(e, new NativeLong(RSA_F4)) != 1 || lib.RSA_generate_key_ex(rsa, bits, e, null) != 1) {
        throw new IllegalStateException("RSA_generate_key_ex failed");
      }
      // The RSA struct's layout differs between versions: read the parts back from its PKCS#1 encoding
      final Memory der = new Memory(lib.i2d_RSAPrivateKey(rsa, null));
      // The call above passed a null output and so only returned the DER length, which sized der;
      // this call writes that many bytes into it.
      lib.i2d_RSAPrivateKey(rsa, new PointerByReference(der));
      final RSAPrivateKey key = RSAPrivateKey.getInstance(der.getByteArray(0, (int) der.size()));

      // PKCS#1 names map onto RsaBI as prime1 to p, prime2 to q, exponent1 to dp, exponent2 to dq
      // and coefficient to iq.
      final RsaBI parts = new RsaBI();
      parts.n = key.getModulus();
      parts.e = key.getPublicExponent();
      parts.d = key.getPrivateExponent();
      parts.p = key.getPrime1();
      parts.q = key.getPrime2();
      parts.dp = key.getExponent1();
      parts.dq = key.getExponent2();
      parts.iq = key.getCoefficient();
      return parts;
    } finally {
      // rsa is freed only here, after its DER has been copied into a Java array, so parts holds no
      // native memory.
      lib.BN_free(e);
      lib.RSA_free(rsa);
    }
  }

  @Override
  public byte[] generateEd25519() {
    throw new UnsupportedOperationException("OpenSSL 1.0 has no Ed25519");
  }
}
