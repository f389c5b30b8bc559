package com.dalderio.crypto;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import com.dalderio.jna.libcrypto.CryptoWrapper;
import com.dalderio.jna.libcrypto.CryptoWrapperProvider;
import com.dalderio.jna.libcrypto.RsaBI;

/**
 * SshKeyGenerator generates {@link CipherType#RSA} and {@link CipherType#ED25519} key pairs for the SSH protocol,
 * in Java or natively through OpenSSL, and gives each as a map of "type", "public" (Base64 of the SSH wire
 * encoding), "private" (PEM that OpenSSH reads) and "fingerprint" (as {@code ssh-keygen -l} prints it).
 */
public final class SshKeyGenerator {

    /**
     * Size in bits of the generated RSA keys
     */
    private static final int RSA_KEY_SIZE = 3072;

    //Prevent class instantiation
    private SshKeyGenerator() {

    }

    /**
     * Generate a key pair in Java, with the BouncyCastle provider
     * @param type {@link CipherType#RSA} or {@link CipherType#ED25519}
     * @return The type, public key, private key and fingerprint
     * @throws CryptoStreamException If the key pair cannot be generated
     */
    public static Map<String, String> generateJava(final CipherType type) {
        checkType(type);
        try {
            final KeyPairGenerator generator =
                KeyPairGenerator.getInstance(type.getAlgorithm(), BouncyCastleProvider.PROVIDER_NAME);
            if(type == CipherType.RSA) {
                generator.initialize(RSA_KEY_SIZE);
            }
            final KeyPair pair = generator.generateKeyPair();
            return toStrings(
                PrivateKeyFactory.createKey(pair.getPrivate().getEncoded()),
                PublicKeyFactory.createKey(pair.getPublic().getEncoded())
            );
        } catch(final GeneralSecurityException | IOException e) {
            throw new CryptoStreamException("Cannot generate a key pair of type " + type, e);
        }
    }

    /**
     * Generate a key pair natively, through OpenSSL
     * @param type {@link CipherType#RSA} or {@link CipherType#ED25519}
     * @return The type, public key, private key and fingerprint
     * @throws CryptoStreamException If the key pair cannot be generated
     */
    public static Map<String, String> generate(final CipherType type) {
        try {
            return generate(type, CryptoWrapperProvider.getWrapper());
        } catch(final GeneralSecurityException e) {
            throw new CryptoStreamException("Cannot generate a key pair of type " + type, e);
        }
    }

    static Map<String, String> generate(final CipherType type, final CryptoWrapper wrapper) {
        checkType(type);
        try {
            if(type == CipherType.RSA) {
                final RsaBI rsa = wrapper.generateRsa(RSA_KEY_SIZE);
                return toStrings(
                    new RSAPrivateCrtKeyParameters(rsa.n, rsa.e, rsa.d, rsa.p, rsa.q, rsa.dp, rsa.dq, rsa.iq),
                    new RSAKeyParameters(false, rsa.n, rsa.e)
                );
            }
            final Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(wrapper.generateEd25519(), 0);
            return toStrings(key, key.generatePublicKey());
        } catch(final GeneralSecurityException | IOException e) {
            throw new CryptoStreamException("Cannot generate a key pair of type " + type, e);
        }
    }

    private static void checkType(final CipherType type) {
        if(type != CipherType.RSA && type != CipherType.ED25519) {
            throw new IllegalArgumentException("Not an SSH key type: " + type);
        }
    }

    /**
     * Encode a key pair as the strings that OpenSSH reads
     * @param privateKey Private key
     * @param publicKey Public key
     * @return The type, public key, private key and fingerprint
     */
    private static Map<String, String> toStrings(final AsymmetricKeyParameter privateKey,
        final AsymmetricKeyParameter publicKey) throws GeneralSecurityException, IOException {

        //The wire encoding starts with the key type, as a string prefixed by its length
        final byte[] wire = OpenSSHPublicKeyUtil.encodePublicKey(publicKey);
        final String type = new String(wire, 4, ByteBuffer.wrap(wire).getInt(), StandardCharsets.US_ASCII);

        //RSA keys are written as PKCS#1, others in OpenSSH's own format
        final StringWriter pem = new StringWriter();
        try(final PemWriter writer = new PemWriter(pem)) {
            writer.writeObject(new PemObject(
                privateKey instanceof RSAKeyParameters ? "RSA PRIVATE KEY" : "OPENSSH PRIVATE KEY",
                OpenSSHPrivateKeyUtil.encodePrivateKey(privateKey)
            ));
        }

        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(wire);
        return Map.of(
            "type", type,
            "public", Util.encode(wire),
            "private", pem.toString().trim(),
            "fingerprint", "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(hash)
        );
    }

}
