/*
 * Stand-in for the DER output stream of the code's home runtime, which no
 * registry serves: writes DER values one after another.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    public void putInteger(BigInteger value) throws IOException {
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putInteger(int value) throws IOException {
        putInteger(BigInteger.valueOf(value));
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.getEncoded());
    }

    public void putNull() throws IOException {
        write(DerValue.tag_Null, new byte[0]);
    }

    public void putPrintableString(String text) throws IOException {
        write(DerValue.tag_PrintableString, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes the contents of the given stream as one value of the given tag. */
    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    public void write(byte tag, byte[] contents) throws IOException {
        write(DerValue.encode(tag, contents));
    }
}
