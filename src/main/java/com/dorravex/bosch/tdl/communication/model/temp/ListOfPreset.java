/*
 * Describes one preset entry for Gson: an id, a tdlPresetName, a nested Frequency, an untyped
 * state and a list of configurationItems, plus the isHeader and isSelected flags. Gson binds the
 * fields directly by their SerializedName keys, so the getter and setter names play no part in the
 * JSON.
 */
package com.dorravex.bosch.tdl.communication.model.temp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.dorravex.bosch.tdl.communication.pojo.Frequency;

import java.util.List;

public class ListOfPreset {
    /**
     * Declared as List<Object>, so Gson fills it with its generic maps, lists, strings, numbers
     * and booleans rather than typed objects, and callers must inspect the element types.
     */
    @Expose
    @SerializedName("configurationItems")
    private List<Object> configurationItems = null;
    @Expose
    @SerializedName("frequency")
    private Frequency frequency;
    @Expose
    @SerializedName("id")
    private String id;
    /**
     * Primitive flags default to false and are never null; a missing key leaves them false.
     */
    @Expose
    @SerializedName("isHeader")
    private boolean isHeader = false;

    @Expose
    @SerializedName("isSelected")
    private boolean isSelected = false;
    /**
     * Untyped like configurationItems, so its runtime type depends on the JSON value.
     */
    @Expose
    @SerializedName("state")
    private Object state;
    @Expose
    @SerializedName("tdlPresetName")
    private String tdlPresetName;

    public List<Object> getConfigurationItems() {
        return configurationItems;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public String getId() {
        return id;
    }

    public boolean getIsHeaderStatus() {
        return isHeader;
    }

    public boolean getIsSelectedStatus() {
        return isSelected;
    }

    public Object getState() {
        return state;
    }

    public String getTdlPresetName() {
        return tdlPresetName;
    }

    public void setConfigurationItems(List<Object> configurationItems) {
        this.configurationItems = configurationItems;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public void setTdlPresetName(String tdlPresetName) {
        this.tdlPresetName = tdlPresetName;
    }
}
