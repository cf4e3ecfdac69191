/*
 * Models a paged preset listing as Gson reads or writes it: the presets of one page under
 * listOfPresets, plus the totals totalPages and totalPresets, with each entry decoded by
 * ListOfPreset.
 */
package com.dorravex.bosch.tdl.communication.model.temp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigResponse {

    @Expose
    @SerializedName("listOfPresets")
    private List<ListOfPreset> listOfPresets = null;
    /**
     * Boxed Integer totals stay null when the JSON omits them, so unboxing them without a check
     * throws NullPointerException.
     */
    @Expose
    @SerializedName("totalPages")
    private Integer totalPages;
    @Expose
    @SerializedName("totalPresets")
    private Integer totalPresets;

    public List<ListOfPreset> getListOfPresets() {
        return listOfPresets;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public Integer getTotalPresets() {
        return totalPresets;
    }

    public void setListOfPresets(List<ListOfPreset> listOfPresets) {
        this.listOfPresets = listOfPresets;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public void setTotalPresets(Integer totalPresets) {
        this.totalPresets = totalPresets;
    }

}
