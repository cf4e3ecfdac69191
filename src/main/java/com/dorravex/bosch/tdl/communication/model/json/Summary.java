/*
 * Builds the JSON summary body from a parsed SensorConfig and a DeviceSettings. The constructor
 * copies the time range and event count, and computes each violation flag on the spot. It then
 * fills mMeasurements with four entries in a fixed order: temperature and humidity as MinMax, then
 * tilt and shock as OnlyMax. Each entry nests its flags in a violation object, so the JSON groups
 * values and flags per measurement. The list is typed Object so it can hold both shapes.
 */
package com.dorravex.bosch.tdl.communication.model.json;

import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.model.SensorConfig;
import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

public class Summary {
    /**
     * Shared key names for the nested classes, so every measurement entry uses the same name, min,
     * max and violation keys.
     */
    private  static final String MAX = "max";
    private  static final String MIN = "min";
    private  static final String NAME = "name";
    private  static final String VIOLATION = "violation";

    @Json(name = "toDate")
    private long mToDate;
    @Json(name = "eventsCount")
    private long mEventsCount;
    @Json(name = "measurements")
    public List<Object> mMeasurements;
    @Json(name = "sinceDate")
    private long mSinceDate;

    public Summary(SensorConfig config, DeviceSettings settings, long eventsCount) {
        // getToDate and getSinceDate fall back to the current time in seconds when the config
        // holds zero or less, so both dates get a value even when the range was never read.
        mToDate = config.getToDate();
        mEventsCount = eventsCount;

        mMeasurements = new ArrayList<Object>();
        MinMax temperature = new MinMax("temperature", config.getTemperatureMin(), config.getTemperatureMax(),
                config.isTemperatureMinViolated(settings), config.isTemperatureMaxViolated(settings));
        mMeasurements.add(temperature);

        MinMax humidity = new MinMax("humidity", config.getHumidityMin(), config.getHumidityMax(),
                config.isHumidityMinViolated(settings), config.isHumidityMaxViolated(settings));
        mMeasurements.add(humidity);

        // For tilt and shock the violation flag only says whether the config counted any such
        // events (count above zero); it is not compared with the settings.
        OnlyMax tilt = new OnlyMax("tilt", config.getTiltMax(),config.hasTilt());
        mMeasurements.add(tilt);

        OnlyMax shock = new OnlyMax("shock", config.getShockMax(),config.hasShock());
        mMeasurements.add(shock);

        mSinceDate = config.getSinceDate();
    }

    public static class MaxViolation {
        @Json(name = MAX)
        public boolean mMax;

        MaxViolation(boolean max) {
            mMax = max;
        }
    }

    public static class MinMaxViolation {
        @Json(name = MAX)
        public boolean mMax;
        @Json(name = MIN)
        public boolean mMin;

        MinMaxViolation(boolean min, boolean max) {
            mMax = max;
            mMin = min;
        }
    }
    public static class OnlyMax {
        @Json(name = NAME)
        String mName;
        @Json(name = MAX)
        public float mMax;
        @Json(name = VIOLATION)
        public MaxViolation mViolation;

        OnlyMax(String name, float max, boolean violation) {
            mName = name;
            mMax = max;
            mViolation = new MaxViolation(violation);
        }
    }

    public static class MinMax {
        @Json(name = NAME)
        String mName;
        @Json(name = MIN)
        public float mMin;
        @Json(name = MAX)
        public float mMax;
        @Json(name = VIOLATION)
        public MinMaxViolation mViolation;

        MinMax(String name, float min, float max, boolean minViolate, boolean maxViolate) {
            mName  = name;
            mMin = min;
            mMax = max;
            mViolation = new MinMaxViolation(minViolate, maxViolate);
        }
    }
}
