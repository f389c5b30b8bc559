/*
 * JNA binds each method to the libcrypto export of the same name. A Pointer stands for an opaque
 * OpenSSL handle. A PointerByReference or NativeLongByReference is an out-parameter that the C
 * function fills in.
 */
package com.dalderio.jna.libcrypto;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The functions of OpenSSL 3's libcrypto that this package calls.
 */
public interface CryptoThreeLibrary extends Library {

  NativeLong OpenSSL_version_num();

  Pointer EVP_PKEY_CTX_new_from_name(Pointer libctx, String name, String propquery);

  int EVP_PKEY_keygen_init(Pointer ctx);

  int EVP_PKEY_CTX_set_rsa_keygen_bits(Pointer ctx, int bits);

  int EVP_PKEY_generate(Pointer ctx, PointerByReference pkey);

  /**
   * The wrapper frees each BIGNUM returned here with BN_clear_free.
   */
  int EVP_PKEY_get_bn_param(Pointer pkey, String name, PointerByReference bn);

  /**
   * The length is passed in as the buffer size.
   */
  int EVP_PKEY_get_raw_private_key(Pointer pkey, byte[] priv, NativeLongByReference len);

  int BN_num_bits(Pointer bn);

  int BN_bn2bin(Pointer bn, byte[] to);

  void BN_clear_free(Pointer bn);

  void EVP_PKEY_free(Pointer pkey);

  void EVP_PKEY_CTX_free(Pointer ctx);
}
