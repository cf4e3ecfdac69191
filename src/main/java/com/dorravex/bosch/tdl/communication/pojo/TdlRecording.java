/*
 * Represents one recording within an upload payload: a tdlUniqueId, a timestamp, a type string and
 * three event objects, RegularEvent, ShockEvent and TiltEvent, each nested under its own key.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TdlRecording {

    /**
     * Nothing in this class ties type to which event field is filled, so any of the three may be
     * null and readers must check each one before use.
     */
    @Expose
    @SerializedName("regularEvent")
    private RegularEvent regularEvent;
    @Expose
    @SerializedName("shockEvent")
    private ShockEvent shockEvent;
    /**
     * This id repeats UploadPayload.tdlUniqueId in each recording, and no code here keeps the two
     * equal.
     */
    @Expose
    @SerializedName("tdlUniqueId")
    private String tdlUniqueId;
    @Expose
    @SerializedName("tiltEvent")
    private TiltEvent tiltEvent;
    @Expose
    @SerializedName("timestamp")
    private String timestamp;
    @Expose
    @SerializedName("type")
    private String type;

    public RegularEvent getRegularEvent() {
        return regularEvent;
    }

    public ShockEvent getShockEvent() {
        return shockEvent;
    }

    public String getTdlUniqueId() {
        return tdlUniqueId;
    }

    public TiltEvent getTiltEvent() {
        return tiltEvent;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setRegularEvent(RegularEvent regularEvent) {
        this.regularEvent = regularEvent;
    }

    public void setShockEvent(ShockEvent shockEvent) {
        this.shockEvent = shockEvent;
    }

    public void setTdlUniqueId(String tdlUniqueId) {
        this.tdlUniqueId = tdlUniqueId;
    }

    public void setTiltEvent(TiltEvent tiltEvent) {
        this.tiltEvent = tiltEvent;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }
}
