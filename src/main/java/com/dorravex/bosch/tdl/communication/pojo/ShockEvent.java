/*
 * Holds the two decimal measurements of a shock recording, shockEnergy and shockMaxAcceleration,
 * which TdlRecording nests under shockEvent.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShockEvent {

    /**
     * Both are boxed Double values, so they are null when the JSON omits them and must be checked
     * before any arithmetic.
     */
    @Expose
    @SerializedName("shockEnergy")
    private Double shockEnergy;
    @Expose
    @SerializedName("shockMaxAcceleration")
    private Double shockMaxAcceleration;

    public Double getShockEnergy() {
        return shockEnergy;
    }

    public Double getShockMaxAcceleration() {
        return shockMaxAcceleration;
    }

    public void setShockEnergy(Double shockEnergy) {
        this.shockEnergy = shockEnergy;
    }

    public void setShockMaxAcceleration(Double shockMaxAcceleration) {
        this.shockMaxAcceleration = shockMaxAcceleration;
    }
}
