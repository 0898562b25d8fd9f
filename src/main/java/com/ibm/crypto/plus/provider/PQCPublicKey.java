package com.ibm.crypto.plus.provider;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * An ML-KEM-512, -768 or -1024 public key, from its X.509 encoding.
 */
public final class PQCPublicKey extends PQCBaseKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    public PQCPublicKey(IBMJCEPlusProvider provider, byte[] encoded) throws InvalidKeyException {
        super(provider, encoded, false);
    }
}
