/*
 * Groups the recording settings of an upload payload: a frequency value and four threshold objects
 * for humidity, shock, temperature and tilt, each bound by Gson under its SerializedName key.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Configurations {

    /**
     * Here frequency is a plain Integer, whereas ListOfPreset maps its frequency key to a
     * Frequency object, so the same key name carries different JSON shapes in the two models.
     */
    @Expose
    @SerializedName("frequency")
    private Integer frequency;
    /**
     * Any threshold object stays null when its key is absent, so read each getter's result with a
     * null check.
     */
    @Expose
    @SerializedName("humidityThreshold")
    private HumidityThreshold humidityThreshold;
    @Expose
    @SerializedName("shockThreshold")
    private ShockThreshold shockThreshold;
    @Expose
    @SerializedName("temperatureThreshold")
    private TemperatureThreshold temperatureThreshold;
    @Expose
    @SerializedName("tiltThreshold")
    private TiltThreshold tiltThreshold;

    public Integer getFrequency() {
        return frequency;
    }

    public HumidityThreshold getHumidityThreshold() {
        return humidityThreshold;
    }

    public ShockThreshold getShockThreshold() {
        return shockThreshold;
    }

    public TemperatureThreshold getTemperatureThreshold() {
        return temperatureThreshold;
    }

    public TiltThreshold getTiltThreshold() {
        return tiltThreshold;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public void setHumidityThreshold(HumidityThreshold humidityThreshold) {
        this.humidityThreshold = humidityThreshold;
    }

    public void setShockThreshold(ShockThreshold shockThreshold) {
        this.shockThreshold = shockThreshold;
    }

    public void setTemperatureThreshold(TemperatureThreshold temperatureThreshold) {
        this.temperatureThreshold = temperatureThreshold;
    }

    public void setTiltThreshold(TiltThreshold tiltThreshold) {
        this.tiltThreshold = tiltThreshold;
    }

}
