/*
 * Gson model of one preset's measurement interval, mapping the exposed name and value as text that
 * callers can only read.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Name and value pair of a preset's measurement interval.
 */
public class Frequency {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
