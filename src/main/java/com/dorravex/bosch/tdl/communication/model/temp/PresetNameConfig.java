/*
 * Pairs a preset id with its presetName and a status whose JSON shape is left open; ConfigList
 * collects these entries.
 */
package com.dorravex.bosch.tdl.communication.model.temp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PresetNameConfig {
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("presetName")
    private String presetName;
    /**
     * Typed as Object, so Gson yields a string, number, boolean, map or list depending on the JSON
     * value, and callers must check its type.
     */
    @Expose
    @SerializedName("status")
    private Object status;

    public String getId() {
        return id;
    }

    public String getPresetName() {
        return presetName;
    }

    public Object getStatus() {
        return status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public void setStatus(Object status) {
        this.status = status;
    }
}
