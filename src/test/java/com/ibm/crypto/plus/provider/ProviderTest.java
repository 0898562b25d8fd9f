/*
 * Checks that the provider is one shared instance and that it registers exactly the eight listed
 * services, each with its implementation class. It also checks that JCA getInstance calls hand
 * back objects tied to that provider. A second test checks that the provider's class check accepts
 * one of the provider's classes and refuses a test class and a JDK class.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.Provider;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.Test;

class ProviderTest {

    @Test
    void registersEachServiceWithItsClass() throws Exception {
        IBMJCEPlus provider = IBMJCEPlus.getProvider();
        // getProvider gives back the same object on each call, so every test works against one
        // provider.
        assertSame(provider, IBMJCEPlus.getProvider());
        Object[][] services = {
            { "KeyGenerator", "ChaCha20", ChaCha20KeyGenerator.class },
            { "AlgorithmParameters", "ChaCha20", ChaCha20Parameters.class },
            { "AlgorithmParameters", "PBE", PBEParameters.class },
            { "AlgorithmParameters", "PBES2", PBES2AlgorithmParameters.General.class },
            { "AlgorithmParameterGenerator", "CCM", CCMParameterGenerator.class },
            { "SecretKeyFactory", "PKCS5Key", PKCS5KeyFactory.class },
            { "SecretKeyFactory", "PKCS5DerivedKey", PKCS5DerivedKeyFactory.class },
            { "KeyAgreement", "ML-KEM", PQCKEMKeyAgreementImpl.class } };
        // The size check makes the list complete: a service that is registered but not listed here
        // fails the test even when every listed one passes.
        assertEquals(services.length, provider.getServices().size());
        for (Object[] service : services) {
            Provider.Service registered = provider.getService((String) service[0], (String) service[1]);
            // newInstance(null) builds the implementation through the registered entry, so a wrong
            // class name in the registration shows up as a different class or a thrown exception.
            assertSame(service[2], registered.newInstance(null).getClass());
        }

        assertSame(provider, KeyGenerator.getInstance("ChaCha20", provider).getProvider());
        assertSame(provider, AlgorithmParameters.getInstance("ChaCha20", provider).getProvider());
        assertSame(provider, AlgorithmParameters.getInstance("PBE", provider).getProvider());
        assertSame(provider, AlgorithmParameters.getInstance("PBES2", provider).getProvider());
        assertSame(provider, AlgorithmParameterGenerator.getInstance("CCM", provider).getProvider());
        assertSame(provider, SecretKeyFactory.getInstance("PKCS5Key", provider).getProvider());
        assertSame(provider, SecretKeyFactory.getInstance("PKCS5DerivedKey", provider).getProvider());
        assertSame(provider, KeyAgreement.getInstance("ML-KEM", provider).getProvider());
    }

    @Test
    void trustsOnlyItsOwnCodeSource() {
        assertTrue(IBMJCEPlusProvider.verifyClass(PKCS5DerivedKeyFactory.class));
        // ProviderTest sits in the same package yet is refused, so the check does not go by
        // package name alone.
        assertFalse(IBMJCEPlusProvider.verifyClass(ProviderTest.class));
        assertFalse(IBMJCEPlusProvider.verifyClass(String.class));
    }
}
