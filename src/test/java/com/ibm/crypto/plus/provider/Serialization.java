/*
 * Round-trips an object through Java serialization in memory: write gives the bytes, and read
 * rebuilds an object from them.
 */
package com.ibm.crypto.plus.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Java serialization to bytes and back, for the key tests. */
final class Serialization {

    private Serialization() {
    }

    static byte[] write(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes the data it still buffers; reading the
        // array inside the try could miss the tail.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    static Object read(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The caller casts the result, and a class missing from the classpath gives
            // ClassNotFoundException.
            return in.readObject();
        }
    }
}
