package com.ibm.crypto.plus.provider;

/**
 * The ML-KEM parameter sets that the KEM key agreement takes.
 */
final class PQCKEMUtil {

    private static final String[] KEM_ALGORITHMS = { "ML-KEM-512", "ML-KEM-768", "ML-KEM-1024" };

    private static final int[] ENCAPSULATION_LENGTHS = { 768, 1088, 1568 };

    private PQCKEMUtil() {
    }

    /**
     * The KEM's name for an ML-KEM key's algorithm, null for any other.
     */
    static String getKEMAlgorithm(String keyAlgorithm) {
        int index = indexOf(keyAlgorithm);
        return (index < 0) ? null : KEM_ALGORITHMS[index];
    }

    /**
     * The length in bytes of an encapsulation of the KEM.
     */
    static int getEncapsulationLength(String algorithm) {
        return ENCAPSULATION_LENGTHS[indexOf(algorithm)];
    }

    private static int indexOf(String algorithm) {
        for (int i = 0; i < KEM_ALGORITHMS.length; i++) {
            if (KEM_ALGORITHMS[i].equalsIgnoreCase(algorithm)) {
                return i;
            }
        }
        return -1;
    }
}
