/*
 * Plain data holder that Moshi maps to and from a JSON object, binding each public field to the
 * key in its @Json annotation. It has no methods or checks. The fields cover an email address, a
 * device name and serial number, per-sensor enabled flags, limits, measured extremes, a time range
 * and per-sensor violation flags.
 */
package com.dorravex.bosch.tdl.communication.model.json;

import com.squareup.moshi.Json;

public class Email {

    /**
     * The Java field name differs from its key; the JSON uses the annotation's name, so renaming
     * the field leaves the payload unchanged.
     */
    @Json(name = "email")
    public String mEmailAddy;
    @Json(name = "deviceName")
    public String mDeviceName;
    @Json(name = "serialNumber")
    public String mSerialNumber;
    @Json(name = "temperatureIsSet")
    public boolean mTemperatureIsSet;
    @Json(name = "humidityIsSet")
    public boolean mHumidityIsSet;
    @Json(name = "shockIsSet")
    public boolean mShockIsSet;
    @Json(name = "tiltIsSet")
    public boolean mTiltIsSet;

    @Json(name = "temperatureHigh")
    public float mTemperatureHigh;
    @Json(name = "temperatureLow")
    public float mTemperatureLow;
    @Json(name = "humidityHigh")
    public float mHumidityHigh;
    @Json(name = "humidityLow")
    public float mHumidityLow;

    @Json(name = "shockMax")
    public float mShockMax;
    @Json(name = "temperatureMin")
    public float mTemperatureMin;
    @Json(name = "temperatureMax")
    public float mTemperatureMax;
    @Json(name = "humidityMin")
    public float mHumidityMin;
    @Json(name = "humidityMax")
    public float mHumidityMax;
    @Json(name = "shock")
    public float mShock;

    @Json(name = "tiltMax")
    public int mTiltMax;
    @Json(name = "tilt")
    public int mTilt;

    @Json(name = "sinceDate")
    public long mSinceDate;
    @Json(name = "toDate")
    public long mToDate;

    @Json(name = "temperatureViolation")
    public boolean mTemperatureViolation;
    @Json(name = "humidityViolation")
    public boolean mHumidityViolation;
    @Json(name = "shockViolation")
    public boolean mShockViolation;
    @Json(name = "tiltViolation")
    public boolean mTiltViolation;
}
