/*
 * Gson model of a tilt limit pair; the Integer fields stay null until their setter runs, so Gson
 * skips them by default.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TiltThreshold {

    @Expose
    @SerializedName("max")
    private Integer max;
    @Expose
    @SerializedName("min")
    private Integer min;

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setMin(Integer min) {
        this.min = min;
    }
}
