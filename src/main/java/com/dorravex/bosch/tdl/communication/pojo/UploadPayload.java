/*
 * Holds the content of an upload: the tdlName and tdlUniqueId, who created it and when, its
 * Configurations, and the lists of TdlAction and TdlRecording entries. TdlUploadData pairs it with
 * an UploadHeader.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UploadPayload {

    @Expose
    @SerializedName("configurations")
    private Configurations configurations;
    @Expose
    @SerializedName("createdBy")
    private String createdBy;
    @Expose
    @SerializedName("createdOn")
    private String createdOn;
    /**
     * Starts as null, unlike tdlRecordings, so callers must create the list before adding actions.
     */
    @Expose
    @SerializedName("tdlActions")
    private List<TdlAction> tdlActions;
    @Expose
    @SerializedName("tdlName")
    private String tdlName;
    /**
     * Initialised to an empty ArrayList, so a payload made with new can take recordings through
     * getTdlRecordings().add without a setter call; setTdlRecordings(null) discards that list.
     */
    @Expose
    @SerializedName("tdlRecordings")
    private List<TdlRecording> tdlRecordings = new ArrayList<>();
    @Expose
    @SerializedName("tdlUniqueId")
    private String tdlUniqueId;

    public Configurations getConfigurations() {
        return configurations;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public List<TdlAction> getTdlActions() {
        return tdlActions;
    }

    public String getTdlName() {
        return tdlName;
    }

    /**
     * Returns the field itself, not a copy, so changes to the returned list change this payload.
     */
    public List<TdlRecording> getTdlRecordings() {
        return tdlRecordings;
    }

    public String getTdlUniqueId() {
        return tdlUniqueId;
    }

    public void setConfigurations(Configurations configurations) {
        this.configurations = configurations;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public void setTdlActions(List<TdlAction> tdlActions) {
        this.tdlActions = tdlActions;
    }

    public void setTdlName(String tdlName) {
        this.tdlName = tdlName;
    }

    public void setTdlRecordings(List<TdlRecording> tdlRecordings) {
        this.tdlRecordings = tdlRecordings;
    }

    public void setTdlUniqueId(String tdlUniqueId) {
        this.tdlUniqueId = tdlUniqueId;
    }

}
