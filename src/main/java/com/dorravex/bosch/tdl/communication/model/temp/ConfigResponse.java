package com.dorravex.bosch.tdl.communication.model.temp;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

import java.util.List;

public class ConfigResponse {

    /**
     * Starts null, not empty, so check it before iterating.
     */
    @a_2
    @c_2("listOfPresets")
    private List<ListOfPreset> listOfPresets = null;
    /**
     * Integer wrappers stay null when unset, so unboxing them to int can throw
     * NullPointerException.
     */
    @a_2
    @c_2("totalPages")
    private Integer totalPages;
    @a_2
    @c_2("totalPresets")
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
