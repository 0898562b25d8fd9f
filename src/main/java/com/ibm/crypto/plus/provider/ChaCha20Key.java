/*
 * Holds a 32-byte ChaCha20 secret key that only this object can reach: the constructor copies the
 * caller's array and getEncoded hands out clones, so outside changes never reach the stored bytes.
 * Once destroy zeroes the key, the accessors, equals, hashCode and writeReplace fail with
 * IllegalStateException through checkNotDestroyed. Serialization writes a JCEPlusKeyRep holding
 * the algorithm, format, encoded bytes and provider name instead of this object. readObject
 * re-copies the array when an instance is read directly, and finalize also zeroes and drops it.
 */
package com.ibm.crypto.plus.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

final class ChaCha20Key implements SecretKey, Destroyable, ChaCha20Constants {

    static final long serialVersionUID = -8899864838936117258L;

    private byte[] key;

    /**
     * Its name goes into the serialized key rep, so writeReplace needs it to be non-null.
     */
    private IBMJCEPlusProvider provider = null;

    /**
     * Transient, so a deserialized instance always starts out not destroyed.
     */
    private transient boolean destroyed = false;

    private static final String[] strings;

    public ChaCha20Key(IBMJCEPlusProvider provider, byte[] encoded)
            throws InvalidKeyException {
        super();
        
        // Rejects null and any length other than 32; for example, a 16-byte array fails here.
        if ((encoded == null) || (encoded.length != 32)) {
            throw new InvalidKeyException(strings[4]);
        }

        key = new byte[encoded.length];
        System.arraycopy(encoded, 0, key, 0, encoded.length);

        this.provider = provider;
    }

    @Override
    public String getAlgorithm() {
        checkNotDestroyed();
        return strings[2];
    }

    @Override
    public String getFormat() {
        checkNotDestroyed();
        return strings[5];
    }

    @Override
    public synchronized byte[] getEncoded() {
        checkNotDestroyed();
        return key.clone();
    }

    @Override
    public int hashCode() {
        checkNotDestroyed();
        int retval = 0;

        // Sums signed bytes times their index, starting at index 1, so byte 0 contributes nothing.
        // For example, key[1]=3 and key[2]=-2 sum to 3*1 + (-2)*2 = -1, which is then XORed with a
        // table string's hash.
        for (int i = 1; i < this.key.length; i++) {
            retval += this.key[i] * i;
        }

        return (retval ^= strings[1].hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        checkNotDestroyed();
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SecretKey)) {
            return false;
        }

        String thatAlgorithm = ((SecretKey) obj).getAlgorithm();
        // The algorithm name is compared case-insensitively, so a SecretKey from any provider with
        // a matching name and the same bytes counts as equal.
        if (!(thatAlgorithm.equalsIgnoreCase(strings[3]))) {
            return false;
        }

        byte[] thatKey = ((SecretKey) obj).getEncoded();
        boolean ret = Arrays.equals(key, thatKey);
        // Wipes the other key's encoded copy once it has been compared, so no extra key copy stays
        // in memory.
        Arrays.fill(thatKey, (byte) 0x00);
        return ret;
    }

    private void readObject(ObjectInputStream s) throws IOException,
            ClassNotFoundException {
        s.defaultReadObject();
        // Replaces the array read from the stream with a private copy.
        key = key.clone();
    }

    private Object writeReplace() throws ObjectStreamException {
        checkNotDestroyed();
        return new JCEPlusKeyRep(JCEPlusKeyRep.Type.SECRET, getAlgorithm(),
                getFormat(), getEncoded(), provider.getName());
    }

    @Override
    public void destroy() throws DestroyFailedException {
        // Repeat calls do nothing, and destroy never throws DestroyFailedException.
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (key != null) {
            Arrays.fill(key, (byte) 0x00);
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    private void checkNotDestroyed() {
        if (destroyed) {
            throw new IllegalStateException(strings[0]);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Takes the same monitor as getEncoded, then nulls the field so later code sees no key
            // bytes.
            synchronized (this) {
                if (key != null) {
                    Arrays.fill(key, (byte) 0x00);
                    key = null;
                }
            }
        } finally {
            super.finalize();
        }
    }

    // Strings are stored XOR-masked and unmasked at class load
    private static String decode(String encoded) {
        // Same five-position XOR cycle as in the other classes, with this class's own masks; the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Lookup table
    static {
        String k0 = "";
        String[] s = new String[6];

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
                    break;
            }
            break;
        }
        strings = s;
    }
}
