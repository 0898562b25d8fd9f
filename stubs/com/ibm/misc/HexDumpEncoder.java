/*
 * Stand-in for the hex dump encoder of the code's home runtime, which no
 * registry serves: the offset, then up to 16 bytes in hex, on each line.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buffer) {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < buffer.length; offset += 16) {
            dump.append(String.format("%04X:", offset));
            for (int i = offset; i < Math.min(offset + 16, buffer.length); i++) {
                dump.append(String.format(" %02X", buffer[i]));
            }
            dump.append('\n');
        }
        return dump.toString();
    }
}
