/*
 * Checks three of the provider's parameter services through the JCA factories, each built from the
 * one provider held in a field. CCM generation is tried with inputs it accepts and refuses. PBE
 * parameters are encoded, decoded and printed against fixed DER bytes. PBES2 parameters are read
 * from the SunJCE encoding and written back unchanged, and every malformed encoding must throw
 * IOException.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.spec.CCMParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;

class ParametersTest {

    private final IBMJCEPlus provider = IBMJCEPlus.getProvider();

    @Test
    void ccmGeneratorTakesTagBitsOrACcmSpec() throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("CCM", provider);
        // the parameters are asked of the provider under a hidden name: none answers
        generator.init(128);
        assertNull(generator.generateParameters());
        generator.init(new CCMParameterSpec(128, new byte[13]));
        assertNull(generator.generateParameters());
        // An IV spec is refused at init, so only a bit count or a CCM spec gets through.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.init(new IvParameterSpec(new byte[13])));
    }

    @Test
    void pbeParametersEncodeSaltAndCountAndReadThemBack() throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBE", provider);
        parameters.init(new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000));
        // A SEQUENCE of 14 bytes holding an OCTET STRING of the 8 salt bytes, then an INTEGER of 2
        // bytes, 0x03E8 = 1000, which is the iteration count.
        byte[] der = { 0x30, 14, 4, 8, 1, 2, 3, 4, 5, 6, 7, 8, 2, 2, 0x03, (byte) 0xE8 };
        assertArrayEquals(der, parameters.getEncoded());

        AlgorithmParameters back = AlgorithmParameters.getInstance("PBE", provider);
        back.init(der);
        assertArrayEquals(der, back.getEncoded());
        assertEquals("0000: 01 02 03 04 05 06 07 08\n1000\n", back.toString());

        // In order: empty input; a SEQUENCE that claims 14 bytes but holds 4; a SET tag, 0x31, in
        // place of SEQUENCE; the count ahead of the salt; bytes left over after the count; a
        // zero-length INTEGER; and a salt whose four-octet length, 0x7FFFFFFF, has no data behind
        // it.
        byte[][] bad = { {}, { 0x30, 14, 4, 8, 1, 2 }, { 0x31, 3, 4, 1, 1 },
            { 0x30, 6, 2, 1, 1, 4, 1, 1 }, { 0x30, 9, 4, 1, 1, 2, 1, 1, 5, 0, 0 },
            { 0x30, 5, 4, 1, 1, 2, 0 }, { 0x30, 6, 4, (byte) 0x84, 0x7F, -1, -1, -1 } };
        for (byte[] encoded : bad) {
            assertThrows(IOException.class,
                    () -> AlgorithmParameters.getInstance("PBE", provider).init(encoded));
        }
    }

    @Test
    void pbes2ParametersReadAndWriteTheJdksEncoding() throws Exception {
        byte[] salt = { 9, 8, 7, 6, 5, 4, 3, 2 };
        byte[] iv = new byte[16];
        // One nonzero IV byte, so a decoder that lost the IV and handed back zeros would not pass.
        iv[3] = 42;
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithHmacSHA256AndAES_256", "SunJCE");
        jdk.init(new PBEParameterSpec(salt, 4096, new IvParameterSpec(iv)));
        byte[] der = jdk.getEncoded();

        AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBES2", provider);
        parameters.init(der);
        // The IV comes back nested as an IvParameterSpec inside the PBEParameterSpec, next to the
        // salt and count.
        PBEParameterSpec spec = parameters.getParameterSpec(PBEParameterSpec.class);
        assertArrayEquals(salt, spec.getSalt());
        assertEquals(4096, spec.getIterationCount());
        assertArrayEquals(iv, ((IvParameterSpec) spec.getParameterSpec()).getIV());
        assertArrayEquals(der, parameters.getEncoded());

        // id-PBES2 (1.2.840.113549.1.5.13) where id-PBKDF2 (.12) belongs
        byte[] pbes2InKdf = der.clone();
        pbes2InKdf[14] = 13;
        // An empty SEQUENCE and a bare OCTET STRING must fail just as the wrong KDF OID does.
        byte[][] bad = { { 0x30, 0 }, { 4, 1, 1 }, pbes2InKdf };
        for (byte[] encoded : bad) {
            assertThrows(IOException.class,
                    () -> AlgorithmParameters.getInstance("PBES2", provider).init(encoded));
        }
    }
}
