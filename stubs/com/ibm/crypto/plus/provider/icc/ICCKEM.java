/*
 * Stand-in for the Java binding of the native crypto library, which can't be
 * had here: ML-KEM encapsulation and decapsulation, done by BouncyCastle.
 */
package com.ibm.crypto.plus.provider.icc;

import java.security.SecureRandom;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;

public final class ICCKEM {

    private ICCKEM() {
    }

    /** Fills encapsulation and secret for the public key of the handle. */
    public static void ICCKEM_encapsulate(ICCContext context, long pkeyId, byte[] encapsulation,
            byte[] secret) throws ICCException {
        MLKEMKeyParameters key = context.getKey(pkeyId);
        if (!(key instanceof MLKEMPublicKeyParameters)) {
            throw new ICCException("Encapsulation needs an ML-KEM public key");
        }
        SecretWithEncapsulation result = new MLKEMGenerator(new SecureRandom()).generateEncapsulated(key);
        byte[] madeEncapsulation = result.getEncapsulation();
        byte[] madeSecret = result.getSecret();
        if (madeEncapsulation.length != encapsulation.length || madeSecret.length != secret.length) {
            throw new ICCException("Buffers of the wrong length for " + key.getParameters().getName());
        }
        System.arraycopy(madeEncapsulation, 0, encapsulation, 0, encapsulation.length);
        System.arraycopy(madeSecret, 0, secret, 0, secret.length);
    }

    /** The secret that the encapsulation holds for the private key of the handle. */
    public static byte[] ICCKEM_decapsulate(ICCContext context, long pkeyId, byte[] encapsulation)
            throws ICCException {
        MLKEMKeyParameters key = context.getKey(pkeyId);
        if (!(key instanceof MLKEMPrivateKeyParameters)) {
            throw new ICCException("Decapsulation needs an ML-KEM private key");
        }
        MLKEMExtractor extractor = new MLKEMExtractor((MLKEMPrivateKeyParameters) key);
        if (encapsulation.length != extractor.getEncapsulationLength()) {
            throw new ICCException("Encapsulation of the wrong length for " + key.getParameters().getName());
        }
        return extractor.extractSecret(encapsulation);
    }
}
