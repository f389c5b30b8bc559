/*
 * Probes the crypto-sl library once at class load, first through the OpenSSL 3 binding and then
 * the OpenSSL 1 binding, and stores the result in a static version that getWrapper reads to pick a
 * wrapper.
 */
package com.dalderio.jna.libcrypto;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoWrapperProvider {

  /**
   * Set to 3 or 1 by the static block; stays 0 when neither binding links.
   */
  private static int version;

  static final String SECURELINK_LIBCRYPTO = "crypto-sl";
  private static final Logger LOG = LoggerFactory.getLogger(CryptoWrapperProvider.class);

  static {
    try {
      final CryptoThreeLibrary cryptoThree =  Native.load(
          SECURELINK_LIBCRYPTO,
          CryptoThreeLibrary.class);

      final NativeLong versionNum = cryptoThree.OpenSSL_version_num();
      if (versionNum.intValue() >= CryptoThreeLibraryWrapper.OPENSSL3_MIN_VERSION
          && versionNum.intValue() <= CryptoThreeLibraryWrapper.OPENSSL3_MAX_VERSION) {
        version = 3;
      } else { // JNA load succeeded but version is unsupported, fallback with exception
        // Throwing here reuses the catch below, so an out-of-range version falls through to the
        // OpenSSL 1 probe.
        throw new UnsatisfiedLinkError();
      }
    } catch (final UnsatisfiedLinkError openssl3Err) {
      try {
        final CryptoOneLibrary cryptoOne = Native.load(
            SECURELINK_LIBCRYPTO,
            CryptoOneLibrary.class);
        // Calling a symbol from the 1.x API makes JNA resolve it, so a library without it fails
        // here.
        cryptoOne.CRYPTO_num_locks();
        version = 1;
      } catch (final UnsatisfiedLinkError openssl1Err) {
        LOG.error("Could not link dynamic library {}. We won't be able to generate new keys natively: use generateJava( )", SECURELINK_LIBCRYPTO);
      }
    }
  }

  public static int getVersion() {
    return version;
  }

  public static CryptoWrapper getWrapper() throws NoSuchAlgorithmException, NoSuchProviderException {
    if (version == 3) {
      return new CryptoThreeLibraryWrapper();
    } else {
      // Any version other than 3, including 0, yields the OpenSSL 1 wrapper.
      return new CryptoOneLibraryWrapper();
    }
  }
}
