package com.dorravex.bosch.tdl.communication.model.temp;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

import com.dorravex.bosch.tdl.communication.pojo.Frequency;

import java.util.List;

/**
 * The frequency field is a Frequency object, while Configurations keeps frequency as a plain
 * Integer.
 */
public class ListOfPreset {
    /**
     * Starts null, and items are untyped Object, so callers must cast and check each one.
     */
    @a_2
    @c_2("configurationItems")
    private List<Object> configurationItems = null;
    @a_2
    @c_2("frequency")
    private Frequency frequency;
    @a_2
    @c_2("id")
    private String id;
    /**
     * Both flags default to false when never set.
     */
    @a_2
    @c_2("isHeader")
    private boolean isHeader = false;

    @a_2
    @c_2("isSelected")
    private boolean isSelected = false;
    @a_2
    @c_2("state")
    private Object state;
    @a_2
    @c_2("tdlPresetName")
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

    /**
     * Getter names end in Status and do not mirror setIsHeader and setIsSelected, so tools that
     * pair getters and setters by name will not match them.
     */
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
