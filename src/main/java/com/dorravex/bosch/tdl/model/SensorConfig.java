/*
 * Decodes a device record from a list of byte values into sensor flags, limits, event counts, a
 * firmware version and a time range, and carries it between Android components as a Parcelable.
 * parse maps each list index to one field, scaling raw values where needed. The violation checks
 * compare the decoded limits with a DeviceSettings range, and Summary reads the getters to build
 * its JSON. Instances come only from parse or from a Parcel, since both constructors are private.
 */
package com.dorravex.bosch.tdl.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SensorConfig implements Parcelable {
    private float  temperatureMin;
    private float  temperatureMax;
    private int humidityMax;

    public int getHumidityMin() {
        return humidityMin;
    }

    private int humidityMin;
    private int tiltMax;
    /**
     * Event counts from indices 8 to 15; hasShock and hasTilt only test whether theirs is above
     * zero.
     */
    private int shockCount, temperatureCount,humidityCount ,tiltCount,lightCount,statusCount;
    private float shockMax;
    /**
     * Each *Set flag is 0 or 1, taken from one bit of index 0.
     */
    private int statusSet,tiltSet,shockSet,temperatureSet,humiditySet, lightSet, sampleCount, sampleRate;
    /**
     * Decoded as little-endian signed 32-bit values; the getters treat zero or less as unset.
     */
    private long  sinceDate, toDate;
    private String version = "";
    private int status;

    public int getStatus() {
        return status;
    }

    /**
     * Each index of the list feeds one field, so a short list leaves the later fields at their
     * defaults; index 7 and any index past 27 are ignored.
     */
    public static SensorConfig parse(List<Integer> payload) {


        SensorConfig config = new SensorConfig();

        // Scratch buffer shared by both timestamps: indices 20 to 23 fill it for the start date,
        // then 24 to 27 overwrite it for the end date, so the decodes must happen at 23 and at 27.
        byte[] array = new byte[4];

        for (int i = 0; i < payload.size(); i++) {
            int payloadvalue = payload.get(i);
            switch (i) {
                case 0: {  // available sensors

                    // The mask doubles before each test, so bit n of the value lands in the nth
                    // flag; e.g. 5 (binary 101) gives temperatureSet 1, humiditySet 0, shockSet 1.
                    int mask = 1;

                    config.temperatureSet = payloadvalue & mask;
                    config.humiditySet = (payloadvalue & (mask<<=1)) >> 1;
                    config.shockSet = (payloadvalue & (mask<<=1)) >> 2;
                    config.tiltSet = (payloadvalue & (mask<<=1)) >> 3;
                    config.lightSet =  (payloadvalue & (mask<<=1)) >> 4;
                    config.statusSet = (payloadvalue & (mask<<=1)) >> 5;



                    break;
                }
                case 1: {  // sampling rate
                    config.sampleRate = payloadvalue;
                    break;
                }
                case 2: { // sampling count
                    config.sampleCount = payloadvalue;
                    break;
                }
                case 3: { // Temperature low limit
                    // Half-unit steps offset by 40: raw 130 gives 130 / 2 - 40 = 25.0, and raw 0
                    // gives -40.0.
                    config.temperatureMin = payloadvalue / 2.0f - 40;
                    break;
                }

                case 4: { // Temperature max limit
                    config.temperatureMax = payloadvalue / 2.0f - 40;
                    break;
                }
                case 5: { //minimum  humidity
                    config.humidityMin = payloadvalue;
                    break;
                }
                case 6: { //maximum humidity
                    config.humidityMax = payloadvalue;
                    break;
                }

                case 8: {   //shock count
                    config.shockCount = payloadvalue;
                    break;
                }

                case 9: {  //temperature count
                    config.temperatureCount = payloadvalue;
                    break;
                }

                case 10: {  //humidity count
                    config.humidityCount = payloadvalue;
                    break;
                }
                case 11: { //max shock
                    // Tenths: raw 25 gives 2.5.
                    config.shockMax = payloadvalue / 10.0F;
                    break;
                }
                case 12: {  //tilt count
                    config.tiltCount= payloadvalue;
                    break;
                }
                case 13: { //tilt max
                    config.tiltMax = payloadvalue;
                    break;
                }
                case 14: { //light count
                    config.lightCount = payloadvalue;
                    break;
                }

                case 15: { //status count
                    config.statusCount = payloadvalue;
                    break;
                }

                case 16: { //status values
                    // Only the low four bits are kept, e.g. 0x3A gives 10.
                    config.status = payloadvalue & 0xF;
                    break;
                }

                // Index 19 closes the version string without a trailing dot; the loop runs by
                // index, so 17 and 18 are appended first and values 1, 2, 3 give "1.2.3".
                case 19: { //fw version
                    config.version += (payloadvalue & 0xff);
                    break;
                }
                case 17:
                case 18: { //fw version
                    config.version += (payloadvalue & 0xff) + ".";
                    break;
                }

                case 20:
                case 24: {  // timestamp bytes
                    array[0] = (byte) payloadvalue;
                    break;
                }

                case 21:
                case 25: { // timestamp bytes
                    array[1] = (byte) payloadvalue;
                    break;
                }

                case 22:
                case 26: { // timestamp bytes
                    array[2] = (byte) payloadvalue;
                    break;
                }

                case 23: {  // from timestamp
                    array[3] = (byte) payloadvalue;
                    // getInt is signed, so bytes 0x10 00 00 00 give 16, while a last byte of 0x80
                    // or above gives a negative value that getSinceDate treats as unset.
                    config.sinceDate = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    break;
                }

                case 27: { // to timestamp

                    array[3] = (byte) payloadvalue;

                    config.toDate = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    break;
                }
            }
        }
        return config;
    }

    public boolean isHumidityViolated(DeviceSettings settings){
        return isHumidityMinViolated(settings) || isHumidityMaxViolated(settings);
    }

    /**
     * A settings minimum of 255 turns the check off. Otherwise the stored minimum is a violation
     * when it lies outside the settings range, e.g. range 20 to 80 with humidityMin 15 gives 20 >
     * 15, true.
     */
    public boolean isHumidityMinViolated(DeviceSettings settings){
        if (settings.getMinValue() == 255) return false;
        return settings.getMinValue() > humidityMin || humidityMin > settings.getMaxValue();
    }

    /**
     * Same range test for the stored maximum, skipped when the settings maximum is 255; e.g. range
     * 20 to 80 with humidityMax 85 is a violation.
     */
    public boolean isHumidityMaxViolated(DeviceSettings settings){
        if (settings.getMaxValue() == 255) return false;
        return settings.getMinValue() > humidityMax || humidityMax > settings.getMaxValue();
    }

    public boolean isTemperatureViolated(DeviceSettings settings){
        return isTemperatureMinViolated(settings) || isTemperatureMaxViolated(settings);
    }

    /**
     * Same pattern for temperature, with 255 in the low setting turning the check off; the decoded
     * float is compared directly with the settings values.
     */
    public boolean isTemperatureMinViolated(DeviceSettings settings){
        if (settings.getLowTemperature() == 255) return false;
        return settings.getLowTemperature() > temperatureMin || temperatureMin > settings.getHighTemperature();
    }

    public boolean isTemperatureMaxViolated(DeviceSettings settings){
        if (settings.getHighTemperature() == 255) return false;
        return settings.getLowTemperature() > temperatureMax || temperatureMax > settings.getHighTemperature();
    }

    public float getTemperatureMin() {
        return temperatureMin;
    }

    public float getTemperatureMax() {
        return temperatureMax;
    }

    public int getHumidityMax() {
        return humidityMax;
    }


    /**
     * True when the checked fields match what an all-zero record decodes to, including the -40
     * that a raw 0 temperature becomes; the shock, tilt, light and status fields are not checked.
     */
    public boolean isEmpty() {
        return temperatureSet == 0 && sampleCount == 0 && sampleRate == 0 && humiditySet == 0
                && temperatureMin == -40 && temperatureMax == -40
                && humidityMax == 0 && humidityMin == 0;
    }

    public float getShockMax() {
        return shockMax;
    }

    public int getTiltMax() {
        return tiltMax;
    }

    public long getSinceDate() {
        // An unset date (zero or negative) becomes the current time in seconds since the epoch, so
        // repeated calls can return different values.
        return sinceDate <= 0 ? System.currentTimeMillis()/1000 : sinceDate;
    }

    public long getToDate() {
        return toDate <= 0 ? System.currentTimeMillis()/1000 : toDate;
    }

    public boolean hasShock(){
        return shockCount > 0;
    }

    public boolean hasTilt(){
        return tiltCount > 0;
    }

    public String getVersion() {
        return version;
    }

    private SensorConfig() {
    }

    /////// Parcelable implementation ///////

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in SensorConfig(Parcel) field by field
        // and type by type; a new field has to go in both places at the same position.
        dest.writeInt(this.temperatureSet);
        dest.writeInt(this.sampleCount);
        dest.writeInt(this.sampleRate);
        dest.writeInt(this.humiditySet);
        dest.writeFloat(this.temperatureMin);
        dest.writeFloat(this.temperatureMax);
        dest.writeInt(this.shockSet);
        dest.writeInt(this.humidityMin);
        dest.writeInt(this.humidityMax);
        dest.writeInt(this.tiltSet);
        dest.writeInt(this.shockCount);
        dest.writeInt(this.temperatureCount);
        dest.writeInt(this.humidityCount);
        dest.writeFloat(this.shockMax);
        dest.writeInt(this.lightSet);
        dest.writeInt(this.tiltCount);
        dest.writeInt(this.tiltMax);
        dest.writeInt(this.statusSet);
        dest.writeInt(this.lightCount);
        dest.writeInt(this.statusCount);
        dest.writeLong(this.sinceDate);
        dest.writeLong(this.toDate);
        dest.writeString(this.version);
        dest.writeInt(this.status);
    }

    private SensorConfig(Parcel in) {
        this.temperatureSet = in.readInt();
        this.sampleCount = in.readInt();
        this.sampleRate = in.readInt();
        this.humiditySet = in.readInt();
        this.temperatureMin = in.readFloat();
        this.temperatureMax = in.readFloat();
        this.shockSet = in.readInt();
        this.humidityMin = in.readInt();
        this.humidityMax = in.readInt();
        this.tiltSet = in.readInt();
        this.shockCount = in.readInt();
        this.temperatureCount = in.readInt();
        this.humidityCount = in.readInt();
        this.shockMax = in.readFloat();
        this.lightSet = in.readInt();
        this.tiltCount = in.readInt();
        this.tiltMax = in.readInt();
        this.statusSet = in.readInt();
        this.lightCount = in.readInt();
        this.statusCount = in.readInt();
        this.sinceDate = in.readLong();
        this.toDate = in.readLong();
        this.version = in.readString();
        this.status = in.readInt();
    }

    /**
     * Android's Parcelable machinery uses this to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<SensorConfig> CREATOR = new Creator<SensorConfig>() {
        @Override
        public SensorConfig createFromParcel(Parcel source) {
            return new SensorConfig(source);
        }

        @Override
        public SensorConfig[] newArray(int size) {
            return new SensorConfig[size];
        }
    };
}
