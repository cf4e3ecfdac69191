package com.dorravex.bosch.tdl.communication.pojo;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * batteryVoltage is a whole-number Integer, while humidity and temperature are Double; all three
 * are null until set, so check before unboxing.
 */
public class RegularEvent {

    @a_2
    @c_2("batteryVoltage")
    private Integer batteryVoltage;
    @a_2
    @c_2("humidity")
    private Double humidity;
    @a_2
    @c_2("temperature")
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
