/*
 * Stand-in for the object identifier class of the code's home runtime, which
 * no registry serves: an OID kept as the contents of its DER encoding.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class ObjectIdentifier {

    private final byte[] encoded;

    public ObjectIdentifier(int[] components) throws IOException {
        if (components.length < 2) {
            throw new IOException("an object identifier has two components or more");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putComponent(out, components[0] * 40L + components[1]);
        for (int i = 2; i < components.length; i++) {
            putComponent(out, components[i]);
        }
        encoded = out.toByteArray();
    }

    ObjectIdentifier(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    /** Base 128, most significant group first, the high bit set on all but the last. */
    private static void putComponent(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while ((value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            out.write((int) ((value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }

    byte[] getEncoded() {
        return encoded;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
                && Arrays.equals(encoded, ((ObjectIdentifier) other).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
