/*
 * Generates ChaCha20 keys by filling a buffer of keySize random bytes, wrapping it in a
 * ChaCha20Key that copies it, and then wiping the buffer. Randomness comes from
 * provider.getSecureRandom, fetched either at an init call or lazily on the first
 * engineGenerateKey if no init ran. Only a 256-bit size is accepted, and initialising with a
 * parameter spec is always refused. Construction fails with SecurityException unless the provider
 * verifies this class.
 */
package com.ibm.crypto.plus.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class ChaCha20KeyGenerator extends KeyGeneratorSpi implements
        ChaCha20Constants {

    private IBMJCEPlusProvider provider = null; // IBMJCEPlusProvider instance
    private SecureRandom random;
    /**
     * The size is in bytes, and its default of 32 lets engineGenerateKey work without any init.
     */
    private int keySize = 32;

    private static final String[] strings;

    /**
     * Constructs a new <code>ChaCha20KeyGenerator</code>
     * object with provider info.
     *
     * @param provider
     *        The IBMJCEPlusProvider instance
     *
     * @see IBMJCEPlusProvider
     */
    public ChaCha20KeyGenerator(IBMJCEPlusProvider provider) {
        super();
        // Runs before the field is set, so the message takes the name from the constructor
        // parameter.
        if (IBMJCEPlusProvider.verifyClass(getClass()) == false) {
            throw new SecurityException(strings[2]
                    + provider.getName());
        }

        this.provider = provider;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (random == null) {
            // Fetched only once and then reused by later calls until an init replaces it.
            random = provider.getSecureRandom(null);
        }

        byte[] tmpKey = new byte[keySize];

        random.nextBytes(tmpKey);

        try {
            return new ChaCha20Key(provider, tmpKey);
        } catch (InvalidKeyException e) {
            // ChaCha20Key rejects only lengths other than 32, and keySize is only ever set to 32,
            // so this path reports provider errors only.
            throw new ProviderException(e.getMessage());
        } finally {
            // Runs after the ChaCha20Key constructor has copied the bytes, so wiping the buffer
            // does not affect the returned key.
            Arrays.fill(tmpKey, (byte) 0x00);
        }
    }

    @Override
    protected void engineInit(SecureRandom random) {
        // The provider decides what randomness to use for the given SecureRandom, which may be
        // null.
        this.random = provider.getSecureRandom(random);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidAlgorithmParameterException {
        // Always thrown, whatever spec or SecureRandom is passed.
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        // convert the key size from bits to bytes
        keySize = keySize / 8;

        // check keysize, it must be 32 bytes
        if (keySize != 32) {
            throw new InvalidParameterException(strings[1]);
        }

        this.keySize = keySize;

        // Randomness is refreshed only after the size check passes.
        engineInit(random);
    }

    // Strings are stored XOR-masked and unmasked at class load
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Lookup table
    static {
        String k0 = "";
        String[] s = new String[3];

        for(int i = -1;;) {
            switch(++i) {
                case 0:
                    s[i] = decode(k0);
                    k0 = "";
                    continue;
                case 1:
                    s[i] = decode(k0);
                    k0 = "";
                    continue;
                case 2:
                    s[i] = decode(k0);
                    break;
            }
            break;
        }
        strings = s;
    }
}
