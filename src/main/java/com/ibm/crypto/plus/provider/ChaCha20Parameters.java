/*
 * Holds a ChaCha20 nonce and counter taken from a ChaCha20ParameterSpec and hands them back as a
 * new spec on request. Only spec-based initialisation works: every byte-encoding init and
 * engineGetEncoded path throws IOException, and engineToString returns null. The nonce must be 12
 * bytes and is copied on input. engineGetParameterSpec decides which requested classes it serves
 * by loading a class whose name is in the strings table.
 */
package com.ibm.crypto.plus.provider;

import ibm.security.internal.spec.ChaCha20ParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ChaCha20Parameters extends AlgorithmParametersSpi
        implements ChaCha20Constants {

    private IBMJCEPlusProvider provider = null;
    /**
     * Null and counter zero until engineInit with a spec succeeds.
     */
    private byte[] nonce;
    /**
     * Package-private, so other classes in this package can read the counter directly.
     */
    int counter;

    private static final String[] strings;

    /**
     * Constructs a new <code>ChaCha20Parameters</code> object with provider
     * info.
     *
     * @param provider
     *        The IBMJCEPlusProvider instance
     *
     * @see IBMJCEPlusProvider
     */
    public ChaCha20Parameters(IBMJCEPlusProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        // A null spec also fails this check.
        if (!(paramSpec instanceof ChaCha20ParameterSpec)) {
            throw new InvalidParameterSpecException(strings[2]);
        }
        // get the nonce and check length
        byte[] nonceBytes = ((ChaCha20ParameterSpec) paramSpec).getNonce();
        // The nonce must be exactly 12 bytes; for example, an 8-byte nonce is rejected.
        if (nonceBytes.length != 12) {
            throw new InvalidParameterSpecException(strings[1]);
        }
        // Copied so that later changes to the spec's array do not affect these parameters.
        this.nonce = nonceBytes.clone();
        this.counter = ((ChaCha20ParameterSpec) paramSpec).getCounter();
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        throw new IOException(strings[6]);
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        // The format is ignored; this always throws, like the single-argument form.
        engineInit(params);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
            Class<T> paramSpec) throws InvalidParameterSpecException {
        try {
            // The requested class must be the loaded class or a supertype of it, so a request for
            // AlgorithmParameterSpec itself passes.
            if (!paramSpec.isAssignableFrom(Class.forName(strings[4]))) {
                throw new InvalidParameterSpecException(strings[5]);
            }
            // Builds a fresh spec from the stored nonce and counter on each call.
            return paramSpec
                    .cast(new ChaCha20ParameterSpec(nonce, counter));
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded is reported as a spec error, with the loader's message
            // appended.
            throw new InvalidParameterSpecException(strings[3]
                    + e.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        throw new IOException(strings[0]);
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        // Also throws, whatever format is given.
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return null;
    }

    // Strings are stored XOR-masked and unmasked at class load
    private static String decode(String encoded) {
        // Same five-position XOR cycle with this class's masks; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 93;
                    break;
                default:
                    mask = 26;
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

        // Stores each table slot in index order and stops after the last case.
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
