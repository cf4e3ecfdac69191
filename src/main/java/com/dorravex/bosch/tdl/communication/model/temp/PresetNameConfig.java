package com.dorravex.bosch.tdl.communication.model.temp;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * Element type of ConfigList.configs.
 */
public class PresetNameConfig {
    @a_2
    @c_2("id")
    private String id;
    @a_2
    @c_2("presetName")
    private String presetName;
    /**
     * The status field is a plain Object, so its shape is whatever was stored; check its type
     * before casting.
     */
    @a_2
    @c_2("status")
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
