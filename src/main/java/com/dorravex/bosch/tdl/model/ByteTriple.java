/*
 * Reads three signed values from the front of a byte list into an immutable triple that is
 * compared by value.
 */
package com.dorravex.bosch.tdl.model;

import java.util.List;

public class ByteTriple {

    public final int first, second, third;

    private ByteTriple(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Removes the three items it read, so repeated calls on the same list read consecutive
     * triples; a list with fewer than three items throws.
     */
    public static ByteTriple parse(List<Integer> bytes) {
        int ax = decodeSignedByte(bytes.get(0));
        int ay = decodeSignedByte(bytes.get(1));
        int az = decodeSignedByte(bytes.get(2));

        for (int i = 0; i <= 2; i++) {
            bytes.remove(0);
        }

        return new ByteTriple(ax, ay, az);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteTriple that = (ByteTriple) o;

        if (first != that.first) return false;
        if (second != that.second) return false;
        return third == that.third;

    }

    @Override
    public int hashCode() {
        int result = first;
        result = 31 * result + second;
        result = 31 * result + third;
        return result;
    }


    /**
     * Decodes sign and magnitude: bit 7 is the sign and the low seven bits are the size, so 0x85
     * gives -5, 0x05 gives 5 and 0x80 gives 0.
     */
    private static int decodeSignedByte(Integer b) {
        boolean negative = (b & 0x80) != 0;

        b &= 0x7F;

        if (negative) {
            b = b * -1;
        }

        return b;
    }

}
