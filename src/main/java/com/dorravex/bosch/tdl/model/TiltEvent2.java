package com.dorravex.bosch.tdl.model;

import com.dorravex.bosch.tdl.util.ByteUtils;

import java.util.List;

/**
 * A tilt event holding a from/to vector pair and a from/to angle pair.
 */
public class TiltEvent2 {
    private TiltEvent2(ByteTriple fromVector, ByteTriple toVector, int fromAngle, int toAngle) {
        this.fromVector = fromVector;
        this.toVector = toVector;
        this.fromAngle = fromAngle;
        this.toAngle = toAngle;
    }

    ByteTriple fromVector;

    public ByteTriple getAfter() {
        return toVector;
    }

    ByteTriple toVector;

    public int getTiltAngle() {
        return fromAngle;
    }

    public int fromAngle;

    public ByteTriple getBefore() {
        return fromVector;
    }

    public int getQuality() {
        return toAngle;
    }

    public int toAngle;

    /**
     * The exact class is compared, so a subclass instance is never equal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TiltEvent2.class != o.getClass()) return false;

        TiltEvent2 that = (TiltEvent2) o;

        if (fromAngle != that.fromAngle) return false;
        if (toAngle != that.toAngle) return false;
        return (fromVector != null ? fromVector.equals(that.fromVector) : that.fromVector == null) &&
                (toVector != null ? toVector.equals(that.toVector) : that.toVector == null);

    }

    @Override
    public int hashCode() {
        int result = (fromVector != null ? fromVector.hashCode() : 0);
        result = 31 * result + (toVector != null ? toVector.hashCode() : 0);
        result = 31 * result + fromAngle;
        result = 31 * result + toAngle;
        return result;
    }

    /**
     * This changes the caller's list. The leading entry (the type byte) is removed, and the reads
     * then run in payload order: from vector, to vector, from angle, to angle.
     */
    public static TiltEvent2 parse(List<Integer> payload) {
        // skip the first byte

        payload.remove(0);

        ByteTriple from = ByteTriple.parse(payload);
        ByteTriple to = ByteTriple.parse(payload);
        int fromAngle = ByteUtils.readInt(payload);
        int toAngle = ByteUtils.readInt(payload);


        TiltEvent2 result = new TiltEvent2(from, to, fromAngle, toAngle);
        return result;
    }

    public TiltEvent2() {
    }
}
