package com.ibm.crypto.plus.provider;

import java.security.spec.KeySpec;

/**
 * The input of a PKCS#5 key derivation: password, salt, iteration count, the
 * length of the key in bytes and the function that derives it.
 */
public class PKCS5DerivedKeySpec implements KeySpec {

    private final char[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final int keyLength;
    private final String encryptionFunction;

    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount,
            int keyLength, String encryptionFunction) {
        this.password = password.clone();
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.encryptionFunction = encryptionFunction;
    }

    public final char[] getPassword() {
        return password.clone();
    }

    public final byte[] getSalt() {
        return salt.clone();
    }

    public final int getIterationCount() {
        return iterationCount;
    }

    public final int getKeyLength() {
        return keyLength;
    }

    public final String getEncryptionFunction() {
        return encryptionFunction;
    }
}
