/*
 * Stand-in for the DER input stream of the code's home runtime, which no
 * registry serves: reads the values of DER bytes one after another.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerInputStream {

    private final ByteArrayInputStream in;

    public DerInputStream(byte[] data) {
        in = new ByteArrayInputStream(data);
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(in);
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public int available() {
        return in.available();
    }

    /** Back to the start. */
    public void reset() {
        in.reset();
    }
}
