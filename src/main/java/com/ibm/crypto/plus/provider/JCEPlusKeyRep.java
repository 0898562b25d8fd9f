package com.ibm.crypto.plus.provider;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.crypto.spec.SecretKeySpec;

/**
 * The serialized form of a key of this provider: its type, algorithm, format
 * and encoding. Deserialization gives back a key of the same bytes and
 * algorithm.
 */
final class JCEPlusKeyRep implements Serializable {

    private static final long serialVersionUID = 1L;

    enum Type {
        SECRET
    }

    private final Type type;
    private final String algorithm;
    private final String format;
    private final byte[] encoded;
    private final String providerName;

    JCEPlusKeyRep(Type type, String algorithm, String format, byte[] encoded,
            String providerName) {
        this.type = type;
        this.algorithm = algorithm;
        this.format = format;
        this.encoded = encoded.clone();
        this.providerName = providerName;
    }

    private Object readResolve() throws ObjectStreamException {
        return new SecretKeySpec(encoded, algorithm);
    }
}
