/*
 * Parses a record header from a shared integer list, taking the direction flag element first and
 * then three ByteTriple values in order. Headers compare by all four parts.
 */
package com.dorravex.bosch.tdl.model;

import java.util.List;

public class RecordHeader {
    public ByteTriple first;
    public ByteTriple second;
    public ByteTriple third;
    public LightDirection direction;

    public RecordHeader(ByteTriple first, ByteTriple second, ByteTriple third,  LightDirection direction) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.direction = direction;
    }

    /**
     * fromFlags only reads element 0, so this explicit remove is what moves past the flags.
     * ByteTriple.parse then runs on the same list for first, second and third, in that order.
     */
    public static RecordHeader parse(List<Integer> buffer) {
        LightDirection direction = LightDirection.fromFlags(buffer);
        buffer.remove(0);
        ByteTriple first = ByteTriple.parse(buffer);
        ByteTriple second = ByteTriple.parse(buffer);
        ByteTriple third = ByteTriple.parse(buffer);
        return new RecordHeader(first, second, third, direction);
     }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RecordHeader header = (RecordHeader) o;
        // Null counts as a value here: two null fields match, a single null does not.
        if (first != null ? !first.equals(header.first) : header.first != null)
            return false;
        if (second != null ? !second.equals(header.second) : header.second != null)
            return false;
        if (third != null ? !third.equals(header.third) : header.third != null)
            return false;
        return direction == header.direction;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals checks, with 0 for null, so equal headers get
        // equal hashes.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (third != null ? third.hashCode() : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        return result;
    }
}
