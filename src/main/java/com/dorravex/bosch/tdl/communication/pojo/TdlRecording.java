package com.dorravex.bosch.tdl.communication.pojo;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * Regular, shock and tilt events sit side by side, and nothing here ties which one is set to type,
 * so null-check each before use.
 */
public class TdlRecording {

    @a_2
    @c_2("regularEvent")
    private RegularEvent regularEvent;
    @a_2
    @c_2("shockEvent")
    private ShockEvent shockEvent;
    /**
     * UploadPayload also carries a tdlUniqueId; nothing here keeps the two equal.
     */
    @a_2
    @c_2("tdlUniqueId")
    private String tdlUniqueId;
    @a_2
    @c_2("tiltEvent")
    private TiltEvent tiltEvent;
    @a_2
    @c_2("timestamp")
    private String timestamp;
    @a_2
    @c_2("type")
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
