package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PQCKey;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * What the ML-KEM public and private keys share: the encoding and the key
 * that the crypto library read from it.
 */
abstract class PQCBaseKey implements Key {

    private static final long serialVersionUID = 1L;

    private final byte[] encoded;
    private final boolean isPrivate;
    private final PQCKey pqcKey;

    PQCBaseKey(IBMJCEPlusProvider provider, byte[] encoded, boolean isPrivate)
            throws InvalidKeyException {
        try {
            this.pqcKey = isPrivate
                    ? PQCKey.createPrivateKey(provider.getICCContext(), encoded)
                    : PQCKey.createPublicKey(provider.getICCContext(), encoded);
        } catch (ICCException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        this.encoded = encoded.clone();
        this.isPrivate = isPrivate;
    }

    /** The parameter set's name, such as ML-KEM-768. */
    @Override
    public String getAlgorithm() {
        return pqcKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return isPrivate ? "PKCS#8" : "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }

    PQCKey getPQCKey() {
        return pqcKey;
    }
}
