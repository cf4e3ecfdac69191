/*
 * Describes a tilt recording: a tiltAngle, a qualityOfEstimation value, and the X, Y and Z tilt
 * components before and after the event; TdlRecording nests it under tiltEvent.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TiltEvent {

    /**
     * qualityOfEstimation is an Integer, so a fractional JSON value fails to parse into it.
     */
    @Expose
    @SerializedName("qualityOfEstimation")
    private Integer qualityOfEstimation;
    @Expose
    @SerializedName("tiltAngle")
    private Double tiltAngle;
    /**
     * The after components are Double, while the matching tiltXBefore, tiltYBefore and tiltZBefore
     * are Integer, so only the after values accept fractions; for example, 12.5 parses for
     * tiltXAfter but makes Gson throw for tiltXBefore.
     */
    @Expose
    @SerializedName("tiltXAfter")
    private Double tiltXAfter;
    @Expose
    @SerializedName("tiltXBefore")
    private Integer tiltXBefore;
    @Expose
    @SerializedName("tiltYAfter")
    private Double tiltYAfter;
    @Expose
    @SerializedName("tiltYBefore")
    private Integer tiltYBefore;
    @Expose
    @SerializedName("tiltZAfter")
    private Double tiltZAfter;
    @Expose
    @SerializedName("tiltZBefore")
    private Integer tiltZBefore;

    /**
     * Every field is boxed, so any getter can return null when the JSON left out that key.
     */
    public Integer getQualityOfEstimation() {
        return qualityOfEstimation;
    }

    public Double getTiltAngle() {
        return tiltAngle;
    }

    public Double getTiltXAfter() {
        return tiltXAfter;
    }

    public Integer getTiltXBefore() {
        return tiltXBefore;
    }

    public Double getTiltYAfter() {
        return tiltYAfter;
    }

    public Integer getTiltYBefore() {
        return tiltYBefore;
    }

    public Double getTiltZAfter() {
        return tiltZAfter;
    }

    public Integer getTiltZBefore() {
        return tiltZBefore;
    }

    public void setQualityOfEstimation(Integer qualityOfEstimation) {
        this.qualityOfEstimation = qualityOfEstimation;
    }

    public void setTiltAngle(Double tiltAngle) {
        this.tiltAngle = tiltAngle;
    }

    public void setTiltXAfter(Double tiltXAfter) {
        this.tiltXAfter = tiltXAfter;
    }

    public void setTiltXBefore(Integer tiltXBefore) {
        this.tiltXBefore = tiltXBefore;
    }

    public void setTiltYAfter(Double tiltYAfter) {
        this.tiltYAfter = tiltYAfter;
    }

    public void setTiltYBefore(Integer tiltYBefore) {
        this.tiltYBefore = tiltYBefore;
    }

    public void setTiltZAfter(Double tiltZAfter) {
        this.tiltZAfter = tiltZAfter;
    }

    public void setTiltZBefore(Integer tiltZBefore) {
        this.tiltZBefore = tiltZBefore;
    }

}
