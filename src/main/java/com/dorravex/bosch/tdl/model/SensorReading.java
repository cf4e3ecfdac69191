package com.dorravex.bosch.tdl.model;

import java.util.List;

public class SensorReading {
    public final float  reading;
    public final int    count;
    public final int    interval;
    public final float  baseline;

    private SensorReading(float reading, int count, int interval, float baseline) {
        this.reading    = reading;
        this.count      = count;
        this.interval   = interval;
        this.baseline   = baseline;
    }

    public static SensorReading parse(List<Integer> buffer) {
        return new SensorReading(
                readReading(buffer), readCount(buffer), readInterval(buffer), readBaseline(buffer));
    }

    private static float readReading(List<Integer> buffer) {
        int whole = buffer.get(0) & 0x3;
        float decimal = (buffer.get(1) >> 4) / 16.0f;

        buffer.remove(0);
        return whole + decimal;
    }

    private static int readInterval(List<Integer> buffer) {
        int twoByteValue = ((byte)(buffer.get(0) << 6) & 0xFF) | buffer.get(1) >> 2;
        buffer.remove(0);

        return (int)(0.5f * twoByteValue);
    }

    private static int readCount(List<Integer> buffer) {
        int upper = ((buffer.get(0) >> 2) & 0x03) << 8;
        int lower = ((byte)(buffer.get(0) << 6) & 0xff) | buffer.get(1) >> 2;
        buffer.remove(0);
        return upper + lower;
    }

    private static float readBaseline(List<Integer> buffer) {
        float baseline = (((buffer.get(0) & 0x03) << 6) >> 1) | buffer.get(1) >> 3;
        baseline = baseline - 40 + ((float)(buffer.get(1) & 0x07) * 12.5f) / 100;

        for (int i = 0; i < 2; ++i)
            buffer.remove(0);

        return Math.round(baseline * 2) / 2.0f;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SensorReading reading1 = (SensorReading) o;
        if (Float.compare(reading1.reading, reading) != 0)
            return false;
        if (count != reading1.count)
            return false;
        if (interval != reading1.interval)
            return false;
        return Float.compare(reading1.baseline, baseline) == 0;
    }

    @Override
    public int hashCode() {
        int result = (reading != +0.0f ? Float.floatToIntBits(reading) : 0);
        result = 31 * result + count;
        result = 31 * result + interval;
        result = 31 * result + (baseline != +0.0f ? Float.floatToIntBits(baseline) : 0);
        return result;
    }
}
