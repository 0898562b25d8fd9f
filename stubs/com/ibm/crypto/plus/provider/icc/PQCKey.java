/*
 * Stand-in for the Java binding of the native crypto library, which can't be
 * had here: an ML-KEM key read from its X.509 or PKCS#8 encoding by
 * BouncyCastle and held in the context under a handle.
 */
package com.ibm.crypto.plus.provider.icc;

import java.io.IOException;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.MLKEMKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public final class PQCKey {

    private final long pkeyId;
    private final String algorithm;

    private PQCKey(ICCContext context, AsymmetricKeyParameter key) throws ICCException {
        if (!(key instanceof MLKEMKeyParameters)) {
            throw new ICCException("Not an ML-KEM key");
        }
        this.pkeyId = context.addKey((MLKEMKeyParameters) key);
        this.algorithm = ((MLKEMKeyParameters) key).getParameters().getName();
    }

    /** Reads an X.509 SubjectPublicKeyInfo encoding. */
    public static PQCKey createPublicKey(ICCContext context, byte[] encoded) throws ICCException {
        try {
            return new PQCKey(context, PublicKeyFactory.createKey(encoded));
        } catch (IOException | RuntimeException e) {
            throw new ICCException("Not an ML-KEM public key encoding", e);
        }
    }

    /** Reads a PKCS#8 PrivateKeyInfo encoding. */
    public static PQCKey createPrivateKey(ICCContext context, byte[] encoded) throws ICCException {
        try {
            return new PQCKey(context, PrivateKeyFactory.createKey(encoded));
        } catch (IOException | RuntimeException e) {
            throw new ICCException("Not an ML-KEM private key encoding", e);
        }
    }

    public long getPKeyId() {
        return pkeyId;
    }

    /** The parameter set's name, such as ML-KEM-768. */
    public String getAlgorithm() {
        return algorithm;
    }
}
