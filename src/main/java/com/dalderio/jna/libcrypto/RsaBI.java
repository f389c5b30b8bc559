package com.dalderio.jna.libcrypto;

import java.math.BigInteger;

/**
 * Mutable holder of RSA key parts; nothing checks that the fields agree.
 */
public class RsaBI {
  public BigInteger n; // public modulus
  public BigInteger e; // public exponent
  public BigInteger d; // private exponent
  public BigInteger p; // secret prime factor
  public BigInteger q; // secret prime factor
  public BigInteger dp; // d mod (p-1)
  public BigInteger dq; // d mod (q-1)
  public BigInteger iq; // q^-1 mod p
}
