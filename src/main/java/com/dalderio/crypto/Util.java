package com.dalderio.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Util gathers the byte, stream and encoding helpers shared by this library.
 */
public final class Util {

    //Prevent class instantiation
    private Util() {

    }

    /**
     * Concatenate the provided byte arrays
     * @param arrays Arrays to join, in order
     * @return A new array holding the bytes of every array
     */
    public static byte[] join(final byte[]... arrays) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(final byte[] array : arrays) {
            out.writeBytes(array);
        }
        return out.toByteArray();
    }

    /**
     * Narrow an int to a byte
     * @param i Value from 0 to 255
     * @return The value as a byte
     */
    public static byte toByte(final int i) {
        return (byte) i;
    }

    /**
     * Read a byte as an unsigned value
     * @param b Byte to read
     * @return Value from 0 to 255
     */
    public static int unsign(final byte b) {
        return b & 0xFF;
    }

    /**
     * Copy every byte of the input to the output, then close both streams
     * @param input Stream to read
     * @param output Stream to write
     * @throws IOException If reading, writing or closing fails
     */
    public static void copy(final InputStream input, final OutputStream output) throws IOException {
        try(final InputStream in = input; final OutputStream out = output) {
            in.transferTo(out);
        }
    }

    /**
     * @param bytes Bytes to encode
     * @return Base64 text of the bytes
     */
    public static String encode(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @param text Base64 text
     * @return Decoded bytes
     * @throws IllegalArgumentException If the text is not Base64
     */
    public static byte[] decode(final String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * @param bytes Bytes to print
     * @return Hexadecimal text of the bytes
     */
    public static String toString(final byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

}
