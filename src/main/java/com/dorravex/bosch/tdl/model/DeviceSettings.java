/*
 * Holds a device's configuration values, encodes them into fixed byte layouts for sending, and
 * decodes a read-back integer list through parse. The temperature, range, scale and level fields
 * start at 255. isModified and the getters treat 255 as unset, and the reset methods put it back.
 * Temperatures and scale are kept in raw form: the getters convert them for display, while the
 * byte builders send the raw values. Instances move between Android components as a Parcelable, so
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.dorravex.bosch.tdl.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettings implements Parcelable, Cloneable {
    private String title = null;
    private String text = null;
    private String footer = null;

    private int totalMinutes = 10;
    private int offset = 0;

    private String code;

    private String newPin;

    /**
     * Raw form: getLowTemperature turns a raw r into r / 2 - 40, and getRangeBytes sends r
     * unchanged.
     */
    private float lowTemperature = 255;
    private float highTemperature = 255;

    private int minValue = 255;
    private int maxValue = 255;

    private int level = 255;
    /**
     * Stored at ten times the value getScale returns.
     */
    private float scale = 255;

    private boolean enabled;

    public boolean hasTitle() {
        return title != null && title.length() != 0;
    }

    public boolean hasText() {
        return text != null && text.length() != 0;
    }

    /**
     * True once any of the six 255-default fields differs from 255. totalMinutes, offset and the
     * strings are not checked, so a changed duration alone still returns false.
     */
    public boolean isModified() {
        return lowTemperature != 255 ||
                highTemperature != 255 ||
                minValue != 255 ||
                maxValue != 255 ||
                level != 255 ||
                scale != 255;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void resetRange() {
        minValue    = 255;
        maxValue    = 255;
    }

    public void resetScale() {
        scale       = 255;
    }

    public void resetTime() {
        totalMinutes    = 10;
        offset          = 0;
    }

    public void resetTemperatures() {
        lowTemperature  = 255;
        highTemperature = 255;
    }

    /**
     * Puts the temperature, range, level and scale fields back to 255. totalMinutes and offset
     * keep their values; resetTime handles those.
     */
    public void resetAll() {
        resetTemperatures();
        resetRange();
        resetLevel();
        resetScale();
    }

    public void resetLevel() {
        level   = 255;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTotalMinutes(int totalMinutes) {
        this.totalMinutes = totalMinutes;
    }

    public void setLowTemperature(float lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Builds five bytes: the constants 0, 1 and 2 interleaved with scale and level. Each cast
     * keeps only the low 8 bits, so the level 300 from setLevelScaled(40) is sent as 44, and a
     * float scale is truncated to an int first.
     */
    public byte[] getLevelBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) 0);
        bytes.add((byte) 1);
        bytes.add((byte) scale);
        bytes.add((byte) 2);
        bytes.add((byte) level);
        return ByteUtils.toByteArray(bytes, 0, bytes.size());
    }

    /**
     * Requires a non-null title. Each char is cast to byte, keeping its low 8 bits, and the list
     * is passed to ByteUtils.toByteArray as a window of 20 starting at index 0.
     */
    public byte[] getTitleBytes() {
        List<Byte> list = new ArrayList<>(20);
        for (int i = 0; i < title.length(); i++) {
            list.add((byte) title.charAt(i));
        }
        return ByteUtils.toByteArray(list, 0, 20);
    }

    public String getText() {
        return text;
    }

    /**
     * Requires non-null text. The byte form is split into four windows of 20 at offsets 0, 20, 40
     * and 60, so at most the first 80 characters are carried; how a short text fills a window
     * depends on ByteUtils.toByteArray.
     */
    public ArrayList<byte[]> getTextChunks() {
        ArrayList<byte[]> chunks = new ArrayList<>();
        List<Byte> bytes = new ArrayList<>(80);
        for (int i = 0; i < text.length(); i++) {
            bytes.add((byte) text.charAt(i));
        }
        chunks.add(ByteUtils.toByteArray(bytes, 0, 20));
        chunks.add(ByteUtils.toByteArray(bytes, 20, 20));
        chunks.add(ByteUtils.toByteArray(bytes, 40, 20));
        chunks.add(ByteUtils.toByteArray(bytes, 60, 20));
        return chunks;
    }

    /**
     * Six bytes: raw low and high temperature, min, max, then two fixed 0xFF. Temperatures go out
     * in raw form, not as getLowTemperature returns them, so a raw 130 stays 130 and an unset 255
     * becomes byte 0xFF.
     */
    public byte[] getRangeBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) lowTemperature);
        bytes.add((byte) highTemperature);
        bytes.add((byte) minValue);
        bytes.add((byte) maxValue);
        bytes.add((byte) 0xFF);
        bytes.add((byte) 0xFF);
        return ByteUtils.toByteArray(bytes, 0, bytes.size());
    }

    public int getMaxValue() {
        return maxValue;
    }


    public int getMinValue() {
        return minValue;
    }

    public int getTotalMinutesValue() {
        return totalMinutes;
    }

    /**
     * Minutes left after whole hours: a totalMinutes of 135 gives getHours 2 and 15 here.
     */
    public int getMinutesOfHour() {
        return totalMinutes - getHours() * 60;
    }

    public int getHours() {
        return totalMinutes / 60;
    }

    public String getCode() {
        return code;
    }

    public byte[] getCodeBytes() {
        return ByteUtils.stringToBytes(code);
    }

    public String getNewPin() {
        return newPin;
    }

    public byte[] getNewPinBytes() {
        return ByteUtils.stringToBytes(newPin);
    }

    /**
     * A raw 25 reads as 2.5; the 255 unset marker is returned as is, not divided.
     */
    public float getScale() {
        return scale == 255 ? scale : scale / 10;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Each cast keeps the low 8 bits, so a totalMinutes above 255 wraps: 300 is sent as 44.
     */
    public byte[] getTimeBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) totalMinutes);
        bytes.add((byte) offset);
        return ByteUtils.toByteArray(bytes, 0, bytes.size());
    }

    public String getFooter() {
        return footer;
    }

    public float getHighTemperature() {
        // Decodes a raw r as r / 2 - 40, so raw 130 gives 25.0; 255 passes through so callers can
        // still see it as unset.
        return highTemperature != 255 ? highTemperature / 2 - 40 : 255;
    }

    public float getLowTemperature() {
        return lowTemperature != 255 ? lowTemperature / 2 - 40 : 255;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Only code gets a value here; the other fields take their declared defaults. The Parcel
     * constructor does not call this one.
     */
    public DeviceSettings() {
        code = "0000";
    }

    public String getPresetValuesLabel(Context context) {
        return context.getString(R.string.preset_values);
    }

    /**
     * Chooses one of three string resources: 45 minutes uses mti_min, 120 uses mti_hour with 2,
     * and 135 uses mti_hour_min with 2 and 15.
     */
    public String formatDuration(Context context) {
        int hours = getHours();
        int minutes = getMinutesOfHour();

        if (hours == 0) {
            return context.getString(R.string.mti_min, minutes);
        }
        else {
            if (minutes == 0)
                return context.getString(R.string.mti_hour, hours);
            else
                return context.getString(R.string.mti_hour_min, hours, minutes);
        }
    }

    /**
     * Maps list positions to fields: 0 totalMinutes, 1 offset, 2 and 3 raw low and high
     * temperature, 4 and 5 min and max, 10 scale, 12 level. Other positions are ignored, a shorter
     * list leaves the remaining fields at their defaults, and the list itself is not modified.
     */
    public static DeviceSettings parse(List<Integer> buffer, boolean settingsEnabled) {
        DeviceSettings settings = new DeviceSettings();
        settings.enabled = settingsEnabled;

        for (int i = 0; i < buffer.size(); i++) {
            int value = buffer.get(i);
            switch(i) {
                case 0: settings.totalMinutes = value; break;
                case 1: settings.offset = value; break;
                case 2: settings.lowTemperature = value; break;
                case 3: settings.highTemperature = value; break;
                case 4: settings.minValue = value; break;
                case 5: settings.maxValue = value; break;
                case 10: settings.scale = value; break;
                case 12: settings.level = value; break;
            }
        }

        return settings;
    }

    public void setHighTemperature(float highTemperature) {
        this.highTemperature = highTemperature;
    }

    @Override
    public DeviceSettings clone() throws CloneNotSupportedException {
        return (DeviceSettings)super.clone();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNewPin(String newPin) {
        this.newPin = newPin;
    }

    /**
     * Stores the value as given, in the same raw form getLowTemperature decodes, exactly as
     * setLowTemperature does.
     */
    public void setLowTemperatureRaw(float temperature) {
        lowTemperature = temperature;
    }

    /**
     * Computes (value - 30) * 30: 40 gives 300, 30 gives 0, and values below 30 go negative.
     */
    public void setLevelScaled(int value) {
        level = (value - 30) * 30;
    }

    public void setHighTemperatureRaw(float temperature) {
        highTemperature = temperature;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order must match the read order in the Parcel constructor exactly; a new
        // field has to go into the same position in both.
        parcel.writeString(title);
        parcel.writeString(text);
        parcel.writeString(footer);
        parcel.writeInt(totalMinutes);
        parcel.writeInt(offset);
        parcel.writeFloat(lowTemperature);
        parcel.writeFloat(highTemperature);
        parcel.writeInt(minValue);
        parcel.writeInt(maxValue);
        parcel.writeInt(level);
        parcel.writeFloat(scale);
        // Written as 1 or 0; the reader treats only 1 as true.
        parcel.writeInt(enabled ? 1 : 0);
        parcel.writeString(code);
        parcel.writeString(newPin);
    }

    private DeviceSettings(Parcel in) {
        title = in.readString();
        text = in.readString();
        footer = in.readString();
        totalMinutes = in.readInt();
        offset = in.readInt();
        lowTemperature = in.readFloat();
        highTemperature = in.readFloat();
        minValue = in.readInt();
        maxValue = in.readInt();
        level = in.readInt();
        scale = in.readFloat();
        enabled = in.readInt() == 1;
        code = in.readString();
        newPin = in.readString();
    }

    /**
     * Android's Parcelable mechanism looks up this public static CREATOR field to rebuild
     * instances.
     */
    public static final Creator<DeviceSettings> CREATOR = new Creator<DeviceSettings>() {
        @Override
        public DeviceSettings createFromParcel(Parcel in) {
            return new DeviceSettings(in);
        }

        @Override
        public DeviceSettings[] newArray(int size) {
            return new DeviceSettings[size];
        }
    };
}
