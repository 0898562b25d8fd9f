package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PKCS5Test {

    private final IBMJCEPlus provider = IBMJCEPlus.getProvider();

    @Test
    void pkcs5KeyFactoryGeneratesReadsBackAndTranslates() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5Key", provider);
        SecretKey key = factory.generateSecret(new PKCS5KeySpec("pass word".toCharArray(), "AES"));
        assertTrue(key instanceof PKCS5Key);
        PKCS5KeySpec spec = (PKCS5KeySpec) factory.getKeySpec(key, PKCS5KeySpec.class);
        assertArrayEquals("pass word".toCharArray(), spec.getPassword());
        assertEquals("AES", spec.getAlgorithm());

        assertSame(key, factory.translateKey(key));
        assertTrue(key.equals(factory.translateKey(new SecretKeySpec(key.getEncoded(), "AES"))));
        assertThrows(InvalidKeyException.class,
                () -> factory.translateKey(new SecretKeySpec(new byte[] { 1, 2 }, "AES")));

        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new PKCS5KeySpec("bell\u0007".toCharArray(), "AES")));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new PBEKeySpec("password".toCharArray())));
        assertThrows(IllegalArgumentException.class, () -> new PKCS5KeySpec(new char[0], "AES"));
        assertThrows(IllegalArgumentException.class, () -> new PKCS5KeySpec("password".toCharArray(), ""));
    }

    @Test
    void derivedKeyIsTheJdksPbkdf2Key() throws Exception {
        char[] password = "pass word".toCharArray();
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKey", provider);
        SecretKey key = factory.generateSecret(new PKCS5DerivedKeySpec(password, salt, 2000, 40, "HmacSHA256"));
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE")
                .generateSecret(new PBEKeySpec(password, salt, 2000, 320)).getEncoded();
        assertArrayEquals(expected, key.getEncoded());
        assertSame(key, factory.translateKey(key));

        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new PKCS5KeySpec(password, "AES")));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new PKCS5DerivedKeySpec(password, salt, 2000, 40, "HmacNone")));
    }
}
