/*
 * Records one action with its type, a LocationInfo under latLong, a free-text remark and a
 * timestamp; UploadPayload collects these in tdlActions.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TdlAction {

    /**
     * Gson maps the enum by constant name, so the JSON must hold TDL_DATA_DOWNLOAD or
     * TDL_DATA_UPLOAD; any other string deserializes to null.
     */
    @Expose
    @SerializedName("actionType")
    private TDLActionType actionType;
    @Expose
    @SerializedName("latLong")
    private LocationInfo latLong;
    @Expose
    @SerializedName("remark")
    private String remark;
    /**
     * Kept as a String, so its format is neither parsed nor checked here.
     */
    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    public TDLActionType getActionType() {
        return actionType;
    }

    public LocationInfo getLatLong() {
        return latLong;
    }

    public String getRemark() {
        return remark;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setActionType(TDLActionType actionType) {
        this.actionType = actionType;
    }

    public void setLatLong(LocationInfo latLong) {
        this.latLong = latLong;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }


    public enum TDLActionType {
        TDL_DATA_DOWNLOAD, TDL_DATA_UPLOAD
    }
}
