/*
 * Holds the readings of a regular recording event: battery voltage as a whole number, and humidity
 * and temperature as decimals.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegularEvent {

    /**
     * All three are boxed, so a missing key yields null and unboxing such a value throws
     * NullPointerException; a fractional batteryVoltage in the JSON fails to parse as Integer.
     */
    @Expose
    @SerializedName("batteryVoltage")
    private Integer batteryVoltage;
    @Expose
    @SerializedName("humidity")
    private Double humidity;
    @Expose
    @SerializedName("temperature")
    private Double temperature;

    public Integer getBatteryVoltage() {
        return batteryVoltage;
    }

    public Double getHumidity() {
        return humidity;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setBatteryVoltage(Integer batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setHumidity(Double humidity) {
        this.humidity = humidity;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }
}
