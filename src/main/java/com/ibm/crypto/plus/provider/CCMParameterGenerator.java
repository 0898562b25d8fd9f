/*
 * Builds AlgorithmParameters for CCM by wrapping a CCMParameterSpec in the provider's own
 * parameters implementation, which is looked up by a name from the strings table. A caller must
 * run one of the engineInit methods first, because engineGenerateParameters only returns the
 * object that the last init stored. The size-based init draws a fresh 13-byte nonce from the given
 * SecureRandom or from a newly created one. The spec-based init passes the caller's spec through
 * unchanged. When the provider lookup fails, both inits leave the stored result null instead of
 * throwing.
 */
package com.ibm.crypto.plus.provider;

import ibm.security.internal.spec.CCMParameterSpec;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class CCMParameterGenerator extends
        AlgorithmParameterGeneratorSpi implements ProviderAware,
        ParameterSpecAware {

    /**
     * Provider whose AlgorithmParameters implementation both inits request by name.
     */
    private IBMJCEPlusProvider provider = null;

    /**
     * Constructs a new <code>CCMParameterGenerator</code>
     * object with provider info.
     *
     * @param provider
     *        The IBMJCEPlusProvider instance
     *
     * @see IBMJCEPlusProvider
     */
    public CCMParameterGenerator(IBMJCEPlusProvider provider) {
        this.provider = provider;
    }

    /**
     * Messages and algorithm names used below, filled once by the static block at class load.
     */
    private static final String[] strings;
    /**
     * Result of the latest init; null before any init and after a failed provider lookup.
     */
    private AlgorithmParameters parameters;
    private SecureRandom random;

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        // Returns the stored object as is, with no new nonce, so repeated calls after one init
        // give the same instance.
        return parameters;
    }

    @Override
    protected void engineInit(int size, SecureRandom random) {
        // With no caller randomness, a SecureRandom is created by name from the strings table.
        if (random == null) {
            try {
                this.random = SecureRandom.getInstance(strings[4]);
            } catch (Exception e) {
                // Any failure, checked or not, becomes an unchecked RuntimeException carrying only
                // the table message; the cause is dropped.
                throw new RuntimeException(strings[6]);
            }
        } else {
            this.random = random;
        }

        // The nonce length is fixed at 13 bytes whatever size is passed.
        byte[] nonce = new byte[13];
        this.random.nextBytes(nonce);
        // The size is passed to the spec unchecked, so any range check happens in the spec or in
        // result.init.
        CCMParameterSpec spec = new CCMParameterSpec(size, nonce);
        AlgorithmParameters result;
        try {
            result = AlgorithmParameters.getInstance(strings[5], provider);
        } catch (NoSuchAlgorithmException e) {
            // Clears any earlier result so a stale object is not returned after this failed init.
            this.parameters = null;
            return;
        }

        try {
            result.init(spec);
        } catch (InvalidParameterSpecException e) {
            // Converted to an unchecked ProviderException because this overload cannot throw a
            // checked exception.
            throw new ProviderException(e.getMessage());
        }

        this.parameters = result;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {

        if (random == null) {
            try {
                this.random = SecureRandom.getInstance(strings[1]);
            } catch (Exception e) {
                throw new RuntimeException(strings[3]);
            }
        } else {
            this.random = random;
        }

        // Only CCMParameterSpec is accepted; any other type, and null (instanceof is false for
        // null), goes to the else branch.
        if (params instanceof CCMParameterSpec) {

            AlgorithmParameters result;

            try {
                result = AlgorithmParameters.getInstance(strings[0], provider);
            } catch (NoSuchAlgorithmException e) {
                this.parameters = null;
                return;
            }

            try {
                result.init(params);
            } catch (InvalidParameterSpecException e) {
                // The cause and its message are not passed on.
                throw new InvalidAlgorithmParameterException();
            }

            this.parameters = result;
        } else {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
    }

    // Strings are stored XOR-masked and unmasked at class load
    private static String decode(String encoded) {
        // Each char is XORed with one of five masks picked by position mod 5, so positions 0, 5
        // and 10 share a mask. XOR is self-inverse, so the same function masks and unmasks. The
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Lookup table
    static {
        String k0 = "";
        String[] s = new String[7];

        // Fills the slots in index order: each case stores one slot and continues to the next
        // index, and the last case breaks the switch so the outer break ends the loop.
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
                    k0 = "";
                    continue;
                case 3:
                    s[i] = decode(k0);
                    k0 = "";
                    continue;
                case 4:
                    s[i] = decode(k0);
                    k0 = "";
                    continue;
                case 5:
                    s[i] = decode(k0);
                    k0 = "";
                    continue;
                case 6:
                    s[i] = decode(k0);
                    break;
            }
            break;
        }
        strings = s;
    }
}
