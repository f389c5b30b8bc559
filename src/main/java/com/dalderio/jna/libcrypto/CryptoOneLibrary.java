package com.dalderio.jna.libcrypto;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * The functions of OpenSSL 1.0's libcrypto that this package calls. All but CRYPTO_num_locks are still
 * exported by OpenSSL 3.
 */
public interface CryptoOneLibrary extends Library {

  int CRYPTO_num_locks();

  Pointer RSA_new();

  int RSA_generate_key_ex(Pointer rsa, int bits, Pointer e, Pointer cb);

  int i2d_RSAPrivateKey(Pointer rsa, PointerByReference out);

  void RSA_free(Pointer rsa);

  Pointer BN_new();

  int BN_set_word(Pointer bn, NativeLong w);

  void BN_free(Pointer bn);
}
