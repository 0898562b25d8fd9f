/*
 * Checks the ChaCha20 key generator, key and parameters through the shared provider. Keys are 32
 * random bytes, and other sizes or parameter specs are refused. Keys hand out copies, compare by
 * content, serialize, and stop working once destroyed. Parameters accept only a
 * ChaCha20ParameterSpec with a 12-byte nonce, yet can be neither encoded nor decoded.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibm.security.internal.spec.ChaCha20ParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class ChaCha20Test {

    private final IBMJCEPlus provider = IBMJCEPlus.getProvider();

    @Test
    void generatesNewRandom32ByteKeys() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("ChaCha20", provider);
        generator.init(256);
        SecretKey first = generator.generateKey();
        assertEquals(32, first.getEncoded().length);
        // Reinitialising with a fresh SecureRandom must still give a different key; two equal
        // random 32-byte keys have probability 2^-256.
        generator.init(new SecureRandom());
        SecretKey second = generator.generateKey();
        assertFalse(first.equals(second));

        // KeyGenerator.init(int) reports a bad size with the unchecked InvalidParameterException;
        // 128 bits is refused.
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.init(new ChaCha20ParameterSpec(new byte[12], 0)));
    }

    @Test
    void keyComparesCopiesDestroysAndSerializes() throws Exception {
        SecretKey key = KeyGenerator.getInstance("ChaCha20", provider).generateKey();
        byte[] encoded = key.getEncoded();
        // Changing a returned array must not reach the key, so getEncoded has to hand out a copy.
        key.getEncoded()[0] ^= 1;
        assertArrayEquals(encoded, key.getEncoded());

        // A key built directly from the same bytes must match in both equals and hashCode.
        ChaCha20Key same = new ChaCha20Key(provider, encoded);
        assertTrue(key.equals(same));
        assertEquals(key.hashCode(), same.hashCode());
        assertTrue(key.equals(Serialization.read(Serialization.write(key))));

        // Destroying the second key must disable it and block its serialization, while leaving the
        // first key and the caller's array untouched.
        same.destroy();
        assertTrue(same.isDestroyed());
        assertThrows(IllegalStateException.class, same::getEncoded);
        assertThrows(IllegalStateException.class, () -> Serialization.write(same));
        assertArrayEquals(encoded, key.getEncoded());
    }

    @Test
    void parametersTakeOnlyA12ByteNonceSpec() throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("ChaCha20", provider);
        assertThrows(InvalidParameterSpecException.class,
                () -> parameters.init(new ChaCha20ParameterSpec(new byte[11], 1)));
        // Even 12 bytes are refused when they arrive in an IvParameterSpec.
        assertThrows(InvalidParameterSpecException.class,
                () -> parameters.init(new IvParameterSpec(new byte[12])));
        parameters.init(new ChaCha20ParameterSpec(new byte[12], 1));
        // After a valid init the parameters still have no encoding, and decoding two bytes fails
        // as well.
        assertThrows(IOException.class, parameters::getEncoded);
        assertThrows(IOException.class,
                () -> AlgorithmParameters.getInstance("ChaCha20", provider).init(new byte[2]));
        // the spec class is loaded by a hidden name
        assertThrows(InvalidParameterSpecException.class,
                () -> parameters.getParameterSpec(ChaCha20ParameterSpec.class));
    }
}
