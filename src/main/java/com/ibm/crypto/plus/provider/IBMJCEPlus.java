/*
 * Builds the provider and maps each of eight service types and algorithms to an SPI class, which a
 * custom Provider.Service creates by reflection on each getInstance. Every SPI built this way
 * receives the lazily created shared instance from getProvider, not the provider object that
 * registered the service. A separately constructed provider, as in the example, therefore still
 * hands out SPIs tied to the shared one.
 */
package com.ibm.crypto.plus.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * The provider: registers the services of this package with the JCA.
 */
public final class IBMJCEPlus extends IBMJCEPlusProvider {

    private static final long serialVersionUID = 1L;

    /**
     * Created on the first getProvider call and kept from then on.
     */
    private static IBMJCEPlus instance;

    public IBMJCEPlus() {
        super("IBMJCEPlus", 1.0,
                "ChaCha20, PBE, PBES2, CCM, PKCS#5 key and ML-KEM services");
        register("KeyGenerator", "ChaCha20", ChaCha20KeyGenerator.class);
        register("AlgorithmParameters", "ChaCha20", ChaCha20Parameters.class);
        register("AlgorithmParameters", "PBE", PBEParameters.class);
        register("AlgorithmParameters", "PBES2", PBES2AlgorithmParameters.General.class);
        register("AlgorithmParameterGenerator", "CCM", CCMParameterGenerator.class);
        register("SecretKeyFactory", "PKCS5Key", PKCS5KeyFactory.class);
        register("SecretKeyFactory", "PKCS5DerivedKey", PKCS5DerivedKeyFactory.class);
        register("KeyAgreement", "ML-KEM", PQCKEMKeyAgreementImpl.class);
    }

    /**
     * The provider that the services of this package ask for.
     */
    public static synchronized IBMJCEPlus getProvider() {
        if (instance == null) {
            instance = new IBMJCEPlus();
        }
        return instance;
    }

    private void register(String type, String algorithm, Class<?> spi) {
        // putService replaces an earlier service of the same type and algorithm, so registering a
        // pair twice keeps the last class.
        putService(new PlusService(this, type, algorithm, spi));
    }

    /**
     * Builds each service with its (IBMJCEPlusProvider) constructor where it
     * has one, else with its no-arg one.
     */
    private static final class PlusService extends Provider.Service {

        private final Class<?> spi;

        PlusService(Provider provider, String type, String algorithm, Class<?> spi) {
            super(provider, type, algorithm, spi.getName(), null, null);
            this.spi = spi;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                try {
                    // getConstructor finds only a public constructor whose parameter is exactly
                    // IBMJCEPlusProvider; constructorParameter is ignored.
                    return spi.getConstructor(IBMJCEPlusProvider.class).newInstance(getProvider());
                } catch (NoSuchMethodException e) {
                    return spi.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                // A constructor that throws, such as PKCS5KeyFactory's SecurityException, arrives
                // wrapped in InvocationTargetException and surfaces as NoSuchAlgorithmException.
                throw new NoSuchAlgorithmException("Cannot build " + getType() + " "
                        + getAlgorithm(), e);
            }
        }
    }
}
