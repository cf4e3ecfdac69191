/*
 * Converts between the logger's byte payloads and Java values. Incoming payloads become a list of
 * unsigned values through toIntList, which readInt and readTimestamp then consume from the front,
 * so parsers must read fields in order from one shared list. Outgoing values such as PINs and the
 * current time come out as raw byte arrays.
 */
package com.dorravex.bosch.tdl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the byte payloads of the logger and Java values.
 */
public class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Casts one result of a combined characteristic read back to its byte array.
     */
    public static byte[] toBytes(Object result) {
        // Throws ClassCastException when the result is not a byte array; null passes through as
        // null.
        return (byte[]) result;
    }

    /**
     * Each byte as an unsigned value 0..255.
     */
    public static List<Integer> toIntList(byte[] bytes) {
        List<Integer> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            // Masking with 0xff turns Java's signed bytes into 0..255, so byte -1 becomes 255.
            list.add(b & 0xff);
        }
        return list;
    }

    /**
     * Exactly length bytes starting at offset; positions past the end of the list stay zero.
     */
    public static byte[] toByteArray(List<Byte> bytes, int offset, int length) {
        byte[] result = new byte[length];
        // Stops at whichever ends first, the requested length or the list, so a short list leaves
        // the tail of the array zero.
        for (int i = 0; i < length && offset + i < bytes.size(); i++) {
            result[i] = bytes.get(offset + i);
        }
        return result;
    }

    /**
     * ASCII bytes of a PIN; null gives an empty array.
     */
    public static byte[] stringToBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The current Unix time in seconds as uint32, little endian.
     */
    public static byte[] timeBytes() {
        // The cast keeps the low 32 bits of the seconds, the uint32 that readTimestamp reads back
        // in the same byte order.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000)).array();
    }

    /**
     * The first two bytes as an unsigned 16-bit value in the given byte order.
     */
    public static int toInt(byte[] bytes, ByteOrder order) {
        // Reads only bytes 0 and 1 and throws with fewer; masking makes {0x34, 0x12} in little
        // endian 0x1234 = 4660 instead of a possibly negative short.
        return ByteBuffer.wrap(bytes, 0, 2).order(order).getShort() & 0xffff;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Lowercase, two digits per byte, no separators.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Removes the first value from the list and returns it.
     */
    public static int readInt(List<Integer> values) {
        // Throws IndexOutOfBoundsException on an empty list.
        return values.remove(0);
    }

    /**
     * Removes four values from the list and returns them as a little-endian unsigned timestamp
     * in seconds.
     */
    public static long readTimestamp(List<Integer> values) {
        long timestamp = 0;
        for (int i = 0; i < 4; i++) {
            // Byte i goes to bit 8*i: 1,0,0,0 gives 1 and 0,1,0,0 gives 256. The long keeps values
            // at or above 2^31 positive.
            timestamp |= ((long) (values.remove(0) & 0xff)) << (8 * i);
        }
        return timestamp;
    }
}
