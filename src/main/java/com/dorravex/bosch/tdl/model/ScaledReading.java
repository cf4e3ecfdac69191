/*
 * Decodes an energy and acceleration pair from the shared list and holds the scaled results.
 */
package com.dorravex.bosch.tdl.model;

import com.dorravex.bosch.tdl.util.ByteUtils;

import java.util.List;

public class ScaledReading {
    public final int    energy;
    public final float  acceleration;

    private ScaledReading(int rawEnergy, int rawAcceleration) {
        this.energy         = rawEnergy * 16;
        // Multiplied in int before the float divide, then rounded to one decimal: raw 100 gives
        // 16000 / 250 = 64, so 6.4.
        this.acceleration   = Math.round((rawAcceleration * 10) * 16 / 250.0f) / 10.0f;
    }

    /**
     * Removes a leading element, reads energy from the next two, takes acceleration from
     * ByteUtils.readInt, then removes two more.
     */
    public static ScaledReading parse(List<Integer> buffer) {
        buffer.remove(0);

        ScaledReading reading = new ScaledReading(readUnsigned16(buffer), ByteUtils.readInt(buffer));

        for (int i = 0; i < 2; ++i)
            buffer.remove(0);

        return reading;
    }

    private static int readUnsigned16(List<Integer> buffer) {
        int lower = buffer.remove(0);
        int upper = buffer.remove(0);
        // Lower byte first: lower 0x34 and upper 0x12 give 0x1234, which is 4660, so energy is
        // 74560.
        return (upper << 8) + lower;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ScaledReading that = (ScaledReading) o;
        if (energy != that.energy)
            return false;
        return Float.compare(that.acceleration, acceleration) == 0;
    }

    @Override
    public int hashCode() {
        int result = energy;
        result = 31 * result + (acceleration != +0.0f ? Float.floatToIntBits(acceleration) : 0);
        return result;
    }
}
