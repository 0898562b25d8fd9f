/*
 * Checks that a PBEKey stores the password's ASCII bytes whether it comes from a PBEKeySpec, a
 * PKCS5KeySpec or a SecretKeySpec. It must refuse characters outside the printable range and other
 * spec types, and must validate the key it reads back from a serialized stream.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidObjectException;
import java.nio.charset.StandardCharsets;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PBEKeyTest {

    @Test
    void keepsThePasswordsAsciiBytesFromEachSpec() throws Exception {
        // "pass word~" holds a space and a tilde, 0x20 and 0x7E, the two ends of the accepted
        // range.
        PBEKey fromPbe = new PBEKey(new PBEKeySpec("pass word~".toCharArray()), "PBE");
        PBEKey fromPkcs5 = new PBEKey(new PKCS5KeySpec("pass word~".toCharArray(), "AES"), "PBE");
        PBEKey fromSecret = new PBEKey(
                new SecretKeySpec("pass word~".getBytes(StandardCharsets.US_ASCII), "PBE"), "PBE");
        assertArrayEquals("pass word~".getBytes(StandardCharsets.US_ASCII), fromPbe.getEncoded());
        assertTrue(fromPbe.equals(fromPkcs5) && fromPkcs5.equals(fromSecret));
        assertEquals(fromPbe.hashCode(), fromSecret.hashCode());
        assertFalse(fromPbe.equals(new PBEKey(new PBEKeySpec("other".toCharArray()), "PBE")));

        // Tab (0x09) and e-acute (0xE9) fall outside that range and are refused.
        assertThrows(InvalidKeySpecException.class,
                () -> new PBEKey(new PBEKeySpec("tab\t".toCharArray()), "PBE"));
        assertThrows(InvalidKeySpecException.class,
                () -> new PBEKey(new PKCS5KeySpec("\u00e9".toCharArray(), "AES"), "PBE"));
        assertThrows(InvalidKeySpecException.class, () -> new PBEKey(new DESKeySpec(new byte[8]), "PBE"));
    }

    @Test
    void serializationChecksTheKeyItReads() throws Exception {
        PBEKey key = new PBEKey(new PBEKeySpec("secret".toCharArray()), "PBE");
        byte[] serialized = Serialization.write(key);
        assertTrue(key.equals(Serialization.read(serialized)));

        // ISO-8859-1 maps each byte to one char, so an index into this string is also a byte index
        // into the stream.
        String text = new String(serialized, StandardCharsets.ISO_8859_1);
        // Overwrites the first byte of the stored password with 7, a control character, so reading
        // back must fail validation.
        serialized[text.indexOf("secret")] = 7;
        assertThrows(InvalidObjectException.class, () -> Serialization.read(serialized));
    }
}
