/*
 * Stand-in for the DER value class of the code's home runtime, which no
 * registry serves: one tag-length-value read from DER bytes.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;
    private final DerInputStream data;

    /** Reads one value that takes up all of the given bytes. */
    public DerValue(byte[] encoded) throws IOException {
        this(new ByteArrayInputStream(encoded), encoded.length);
    }

    /** Reads the next value of a stream that holds all of it, such as a ByteArrayInputStream. */
    public DerValue(InputStream in) throws IOException {
        this(in, -1);
    }

    private DerValue(InputStream in, int whole) throws IOException {
        DataInputStream input = new DataInputStream(in);
        try {
            tag = input.readByte();
            int length = input.readUnsignedByte();
            int header = 2;
            if (length > 0x80 && length <= 0x84) {
                int octets = length - 0x80;
                length = 0;
                for (int i = 0; i < octets; i++) {
                    length = (length << 8) | input.readUnsignedByte();
                }
                header += octets;
            } else if (length >= 0x80) {
                throw new IOException("unsupported DER length");
            }
            // the stream holds the whole value: available() bounds its length
            if (length < 0 || length > input.available() || (whole >= 0 && header + length != whole)) {
                throw new IOException("DER length does not match the data");
            }
            content = new byte[length];
            input.readFully(content);
        } catch (EOFException e) {
            throw new IOException("truncated DER value", e);
        }
        data = new DerInputStream(content);
    }

    public byte getTag() {
        return tag;
    }

    /** The contents, read one field after another: the same stream at every call. */
    public DerInputStream getData() {
        return data;
    }

    public byte[] getOctetString() throws IOException {
        return contentOf(tag_OctetString).clone();
    }

    public BigInteger getInteger() throws IOException {
        byte[] value = contentOf(tag_Integer);
        if (value.length == 0) {
            throw new IOException("empty DER integer");
        }
        return new BigInteger(value);
    }

    public String getPrintableString() throws IOException {
        return new String(contentOf(tag_PrintableString), StandardCharsets.US_ASCII);
    }

    ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(contentOf(tag_ObjectId));
    }

    private byte[] contentOf(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + tag + " where " + expected + " was expected");
        }
        return content;
    }

    static byte[] encode(byte tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int octets = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }
}
