package com.dorravex.bosch.tdl.communication.pojo;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

public class TdlAction {

    /**
     * Holds only the two TDLActionType constants, or null until set.
     */
    @a_2
    @c_2("actionType")
    private TDLActionType actionType;
    @a_2
    @c_2("latLong")
    private LocationInfo latLong;
    @a_2
    @c_2("remark")
    private String remark;
    /**
     * Kept as a String and never parsed here, so ordering by it is textual, not chronological.
     */
    @a_2
    @c_2("timestamp")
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
