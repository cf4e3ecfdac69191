/*
 * Holds a list of PresetNameConfig entries; the field has no Gson annotations, so default Gson
 * maps it under the key configs.
 */
package com.dorravex.bosch.tdl.communication.model.temp;

import java.util.List;

public class ConfigList {
    List<PresetNameConfig> configs;

    public List<PresetNameConfig> getConfigs() {
        return configs;
    }

    public void setConfigs(List<PresetNameConfig> configs) {
        this.configs = configs;
    }
}
