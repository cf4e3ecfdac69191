/*
 * Unpacks battery voltage, pressure, humidity and temperature from five list elements whose fields
 * cross element boundaries. Java evaluates constructor arguments left to right. Each reader looks
 * at two elements but removes only what it has finished with, so the call order in parse must not
 * change. Elements are taken to lie in 0 to 255.
 */
package com.dorravex.bosch.tdl.model;

import java.util.List;

public class SensorReading {
    public final float  batteryVoltage;
    public final int    pressure;
    public final int    humidity;
    public final float  temperature;

    private SensorReading(float batteryVoltage, int pressure, int humidity, float temperature) {
        this.batteryVoltage = batteryVoltage;
        this.pressure       = pressure;
        this.humidity       = humidity;
        this.temperature    = temperature;
    }

    public static SensorReading parse(List<Integer> buffer) {
        return new SensorReading(
                readBatteryVoltage(buffer), readPressure(buffer), readHumidity(buffer), readTemperature(buffer));
    }

    private static float readBatteryVoltage(List<Integer> buffer) {
        // 0x03 followed by 0x80 gives 3 + 8 / 16 = 3.5.
        int whole = buffer.get(0) & 0x3;
        float decimal = (buffer.get(1) >> 4) / 16.0f;

        buffer.remove(0);
        return whole + decimal;
    }

    private static int readHumidity(List<Integer> buffer) {
        // The low two bits of the first element become bits 6 and 7, and the top six bits of the
        // next become bits 0 to 5; the result is halved. 0x01 and 0x40 give 80, so 40.
        int twoByteValue = ((byte)(buffer.get(0) << 6) & 0xFF) | buffer.get(1) >> 2;
        buffer.remove(0);

        return (int)(0.5f * twoByteValue);
    }

    private static int readPressure(List<Integer> buffer) {
        // Ten bits: bits 2 and 3 of the first element, then its bits 0 and 1, then the top six
        // bits of the next. 0x0D and 0xFC give 768 + 127 = 895.
        int upper = ((buffer.get(0) >> 2) & 0x03) << 8;
        int lower = ((byte)(buffer.get(0) << 6) & 0xff) | buffer.get(1) >> 2;
        buffer.remove(0);
        return upper + lower;
    }

    private static float readTemperature(List<Integer> buffer) {
        // The integer part comes from the two low bits of the first element and the top five of
        // the second; the low three bits of the second add eighths. 0x02 and 0x2B give 69 - 40 +
        // 0.375, which rounds to the nearest half as 29.5.
        float temperature = (((buffer.get(0) & 0x03) << 6) >> 1) | buffer.get(1) >> 3;
        temperature = temperature - 40 + ((buffer.get(1) & 0x07) * 12.5f) / 100;

        for (int i = 0; i < 2; ++i)
            buffer.remove(0);

        return Math.round(temperature * 2) / 2.0f;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SensorReading that = (SensorReading) o;
        if (Float.compare(that.batteryVoltage, batteryVoltage) != 0)
            return false;
        if (pressure != that.pressure)
            return false;
        if (humidity != that.humidity)
            return false;
        return Float.compare(that.temperature, temperature) == 0;
    }

    @Override
    public int hashCode() {
        int result = (batteryVoltage != +0.0f ? Float.floatToIntBits(batteryVoltage) : 0);
        result = 31 * result + pressure;
        result = 31 * result + humidity;
        result = 31 * result + (temperature != +0.0f ? Float.floatToIntBits(temperature) : 0);
        return result;
    }
}
