/*
 * Turns one tilt event from the logger's list of unsigned byte values into a value with two
 * vectors, an angle and a quality. parse reads the shared list from the front through
 * ByteTriple.parse and ByteUtils.readInt, so the field order in the payload decides which value
 * lands where, and the caller's list is shorter afterwards. equals and hashCode cover all four
 * fields, so equal readings match in hash-based collections.
 */
package com.dorravex.bosch.tdl.model;

import com.dorravex.bosch.tdl.util.ByteUtils;

import java.util.List;

/**
 * A tilt event holding a from/to vector pair, the tilt angle and the quality of its estimation.
 */
public class TiltReading {
    private TiltReading(ByteTriple fromVector, ByteTriple toVector, int tiltAngle, int quality) {
        this.fromVector = fromVector;
        this.toVector = toVector;
        this.tiltAngle = tiltAngle;
        this.quality = quality;
    }

    ByteTriple fromVector;

    /**
     * The after vector is the stored to vector; getBefore returns the from vector.
     */
    public ByteTriple getAfter() {
        return toVector;
    }

    ByteTriple toVector;

    public int getTiltAngle() {
        return tiltAngle;
    }

    public int tiltAngle;

    public ByteTriple getBefore() {
        return fromVector;
    }

    public int getQuality() {
        return quality;
    }

    public int quality;

    /**
     * The exact class is compared, so a subclass instance is never equal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TiltReading.class != o.getClass()) return false;

        TiltReading that = (TiltReading) o;

        if (tiltAngle != that.tiltAngle) return false;
        if (quality != that.quality) return false;
        return (fromVector != null ? fromVector.equals(that.fromVector) : that.fromVector == null) &&
                (toVector != null ? toVector.equals(that.toVector) : that.toVector == null);

    }

    @Override
    public int hashCode() {
        // A null vector hashes as 0, in line with equals treating two null vectors as equal.
        int result = (fromVector != null ? fromVector.hashCode() : 0);
        result = 31 * result + (toVector != null ? toVector.hashCode() : 0);
        result = 31 * result + tiltAngle;
        result = 31 * result + quality;
        return result;
    }

    /**
     * This changes the caller's list. The leading entry (the type byte) is removed, and the reads
     * then run in payload order: from vector, to vector, tilt angle, quality.
     */
    public static TiltReading parse(List<Integer> payload) {
        // skip the first byte

        payload.remove(0);

        // From must be read before to, because both reads take their bytes from the same list in
        // sequence.
        ByteTriple from = ByteTriple.parse(payload);
        ByteTriple to = ByteTriple.parse(payload);
        // Each readInt takes exactly one list entry, so angle and quality are single values rather
        // than multi-byte numbers; a list that runs short throws here.
        int tiltAngle = ByteUtils.readInt(payload);
        int quality = ByteUtils.readInt(payload);


        return new TiltReading(from, to, tiltAngle, quality);
    }

    /**
     * Leaves both vectors null and the numbers zero; equals and hashCode already handle null
     * vectors.
     */
    public TiltReading() {
    }
}
