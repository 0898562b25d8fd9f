package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;

import java.security.CodeSource;
import java.security.Provider;
import java.security.SecureRandom;

/**
 * The provider type that every service of this package is built with.
 */
public abstract class IBMJCEPlusProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final ICCContext ICC_CONTEXT = new ICCContext();

    IBMJCEPlusProvider(String name, double version, String info) {
        super(name, version, info);
    }

    /**
     * True only for a class loaded from this provider's own code source.
     */
    static boolean verifyClass(Class<?> clazz) {
        CodeSource own = IBMJCEPlusProvider.class.getProtectionDomain().getCodeSource();
        CodeSource other = clazz.getProtectionDomain().getCodeSource();
        return (own == null) ? (other == null) : own.equals(other);
    }

    SecureRandom getSecureRandom(SecureRandom random) {
        return (random != null) ? random : new SecureRandom();
    }

    ICCContext getICCContext() {
        return ICC_CONTEXT;
    }
}
