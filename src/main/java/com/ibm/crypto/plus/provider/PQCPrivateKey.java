package com.ibm.crypto.plus.provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * An ML-KEM-512, -768 or -1024 private key, from its PKCS#8 encoding.
 */
public final class PQCPrivateKey extends PQCBaseKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    public PQCPrivateKey(IBMJCEPlusProvider provider, byte[] encoded) throws InvalidKeyException {
        super(provider, encoded, true);
    }
}
