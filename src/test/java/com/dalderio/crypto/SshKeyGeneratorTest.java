/*
 * For RSA and ED25519, generates SSH key pairs in Java and natively through OpenSSL 3. It also
 * generates RSA through the OpenSSL 1.0 API wrapper, which must refuse Ed25519.
 * assertOpenSshReadsIt parses each returned map back with BouncyCastle's OpenSSH utilities. It
 * checks that the private key yields the same public wire encoding and the expected type name,
 * that it signs what the public key verifies, and that the fingerprint matches a SHA-256
 * recomputed over the wire bytes.
 */
package com.dalderio.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.dalderio.jna.libcrypto.CryptoOneLibraryWrapper;
import com.dalderio.jna.libcrypto.CryptoWrapperProvider;

class SshKeyGeneratorTest {

    /**
     * generateJava asks KeyPairGenerator for the BouncyCastle provider by name, which fails unless
     * the provider is registered first.
     */
    @BeforeAll
    static void registerBouncyCastle() {
        //As Crypto.main does
        Security.addProvider(new BouncyCastleProvider());
    }

    @ParameterizedTest
    @EnumSource(value = CipherType.class, names = { "RSA", "ED25519" })
    void generatesKeyPairInJava(final CipherType type) throws Exception {
        assertOpenSshReadsIt(SshKeyGenerator.generateJava(type));
    }

    @ParameterizedTest
    @EnumSource(value = CipherType.class, names = { "RSA", "ED25519" })
    void generatesKeyPairThroughOpenSslThree(final CipherType type) throws Exception {
        // The native path is checked only once the wrapper provider reports libcrypto version 3.
        assertEquals(3, CryptoWrapperProvider.getVersion());
        assertOpenSshReadsIt(SshKeyGenerator.generate(type));
    }

    @Test
    void generatesRsaThroughOpenSslOneApiAndRefusesEd25519() throws Exception {
        // Built directly rather than through the provider, so the OpenSSL 1.0 RSA path runs
        // against the same library name.
        final CryptoOneLibraryWrapper wrapper = new CryptoOneLibraryWrapper();
        assertOpenSshReadsIt(SshKeyGenerator.generate(CipherType.RSA, wrapper));
        assertThrows(UnsupportedOperationException.class, wrapper::generateEd25519);
    }

    /**
     * Read the private key as OpenSSH does: its public key must be "public", and sign what "public" verifies
     */
    private static void assertOpenSshReadsIt(final Map<String, String> key) throws Exception {
        final byte[] wire = Base64.getDecoder().decode(key.get("public"));
        final AsymmetricKeyParameter publicKey = OpenSSHPublicKeyUtil.parsePublicKey(wire);
        final AsymmetricKeyParameter privateKey;
        try(final PemReader reader = new PemReader(new StringReader(key.get("private")))) {
            // parsePrivateKeyBlob reads both forms toStrings writes, PKCS#1 for RSA and OpenSSH's
            // format for Ed25519.
            privateKey = OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(reader.readPemObject().getContent());
        }

        final boolean rsa = privateKey instanceof RSAPrivateCrtKeyParameters;
        // The public key is rebuilt from the private key alone: the modulus and exponent for RSA,
        // or derived from the seed for Ed25519.
        final AsymmetricKeyParameter derived = privateKey instanceof RSAPrivateCrtKeyParameters crt
            ? new RSAKeyParameters(false, crt.getModulus(), crt.getPublicExponent())
            : ((Ed25519PrivateKeyParameters) privateKey).generatePublicKey();
        // Equal wire encodings show that "private" and "public" hold the same key pair.
        assertArrayEquals(wire, OpenSSHPublicKeyUtil.encodePublicKey(derived));
        assertEquals(rsa ? "ssh-rsa" : "ssh-ed25519", key.get("type"));

        // The wire bytes serve only as a message to sign; RSA signs a SHA-256 digest of it, while
        // Ed25519 signs it directly.
        final Signer signer = rsa ? new RSADigestSigner(new SHA256Digest()) : new Ed25519Signer();
        signer.init(true, privateKey);
        signer.update(wire, 0, wire.length);
        final byte[] signature = signer.generateSignature();
        // Re-initializing the same signer for verification resets it, so the message is fed again
        // before verifySignature.
        signer.init(false, publicKey);
        signer.update(wire, 0, wire.length);
        assertTrue(signer.verifySignature(signature));

        // The fingerprint is recomputed apart from toStrings, as unpadded Base64 of SHA-256 over
        // the wire bytes.
        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(wire);
        assertEquals("SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(hash), key.get("fingerprint"));
    }

}
