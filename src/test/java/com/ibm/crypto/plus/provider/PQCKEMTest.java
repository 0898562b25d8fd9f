/*
 * Runs ML-KEM through this provider's KeyAgreement, using key pairs generated by BouncyCastle and
 * re-read into PQCPublicKey and PQCPrivateKey. One test encapsulates to a public key and
 * decapsulates with the matching private key, expecting the same 32-byte secret. Another expects
 * InvalidKeyException for mismatched parameter sets, RSA keys and a public encoding passed as
 * private. The last round-trips a PQCKEMSecretImpl through its encoding.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.interfaces.PQCKEMSecret;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.spec.MLKEMParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class PQCKEMTest {

    private final IBMJCEPlus provider = IBMJCEPlus.getProvider();

    private static KeyPair mlkemPair(AlgorithmParameterSpec parameterSet) throws Exception {
        // The BouncyCastle provider is passed as an object, so it need not be installed.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ML-KEM", new BouncyCastleProvider());
        generator.initialize(parameterSet);
        return generator.generateKeyPair();
    }

    private KeyAgreement agreement(KeyPair own) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ML-KEM", provider);
        // Each call returns a fresh agreement initialised with the private key re-read from its
        // PKCS#8 encoding.
        agreement.init(new PQCPrivateKey(provider, own.getPrivate().getEncoded()));
        return agreement;
    }

    @Test
    void encapsulatesAndDecapsulatesTheSameSecret() throws Exception {
        KeyPair sender = mlkemPair(MLKEMParameterSpec.ml_kem_768);
        KeyPair receiver = mlkemPair(MLKEMParameterSpec.ml_kem_768);
        PQCPublicKey receiverPublic = new PQCPublicKey(provider, receiver.getPublic().getEncoded());
        assertEquals("ML-KEM-768", receiverPublic.getAlgorithm());

        PQCKEMSecret sent = (PQCKEMSecret) agreement(sender).doPhase(receiverPublic, true);
        // 1088 is the ML-KEM-768 entry in PQCKEMUtil's table; ML-KEM-512 and ML-KEM-1024 give 768
        // and 1568.
        assertEquals(1088, sent.getEncapsulation().length);
        assertEquals(32, sent.getSecret().length);
        // The receiver gets only the encapsulation bytes, wrapped as a SecretKeySpec.
        PQCKEMSecret received = (PQCKEMSecret) agreement(receiver)
                .doPhase(new SecretKeySpec(sent.getEncapsulation(), "ML-KEM"), true);
        assertArrayEquals(sent.getSecret(), received.getSecret());

        // The exchange runs in a single phase, so a non-final doPhase is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> agreement(sender).doPhase(receiverPublic, false));
    }

    @Test
    void refusesKeysOfAnotherKind() throws Exception {
        KeyPair mlkem768 = mlkemPair(MLKEMParameterSpec.ml_kem_768);
        PQCPublicKey mlkem512 = new PQCPublicKey(provider,
                mlkemPair(MLKEMParameterSpec.ml_kem_512).getPublic().getEncoded());
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        KeyPair rsaPair = rsa.generateKeyPair();

        // A 768 private key meeting a 512 public key is refused, as are RSA keys at doPhase, at
        // init, and as encodings for the key classes.
        assertThrows(InvalidKeyException.class, () -> agreement(mlkem768).doPhase(mlkem512, true));
        assertThrows(InvalidKeyException.class, () -> agreement(mlkem768).doPhase(rsaPair.getPublic(), true));
        assertThrows(InvalidKeyException.class,
                () -> KeyAgreement.getInstance("ML-KEM", provider).init(rsaPair.getPrivate()));
        assertThrows(InvalidKeyException.class,
                () -> new PQCPublicKey(provider, rsaPair.getPublic().getEncoded()));
        // createPrivateKey rejects a public key's encoding, and its error arrives as
        // InvalidKeyException.
        assertThrows(InvalidKeyException.class,
                () -> new PQCPrivateKey(provider, mlkem768.getPublic().getEncoded()));
    }

    @Test
    void secretEncodingGivesBothArraysBack() throws Exception {
        byte[] encapsulation = { 1, 2, 3 };
        byte[] secret = { 4, 5 };
        // Encodes a secret built from two small arrays and decodes it again; both arrays must come
        // back unchanged.
        PQCKEMSecretImpl decoded = new PQCKEMSecretImpl(new PQCKEMSecretImpl(encapsulation, secret).getEncoded());
        assertArrayEquals(encapsulation, decoded.getEncapsulation());
        assertArrayEquals(secret, decoded.getSecret());
        // A malformed three-byte encoding must raise IOException.
        assertThrows(IOException.class, () -> new PQCKEMSecretImpl(new byte[] { 4, 1, 1 }));
    }
}
