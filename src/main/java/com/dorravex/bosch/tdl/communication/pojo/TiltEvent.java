package com.dorravex.bosch.tdl.communication.pojo;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * Every field is a nullable wrapper, so an unset reading is null, not zero.
 */
public class TiltEvent {

    /**
     * Integer, so a fractional quality value cannot be held here.
     */
    @a_2
    @c_2("qualityOfEstimation")
    private Integer qualityOfEstimation;
    @a_2
    @c_2("tiltAngle")
    private Double tiltAngle;
    @a_2
    @c_2("tiltXAfter")
    private Double tiltXAfter;
    /**
     * The Before axes are Integer while the After axes and tiltAngle are Double; copying an After
     * value into a Before field needs an explicit conversion that drops the fraction.
     */
    @a_2
    @c_2("tiltXBefore")
    private Integer tiltXBefore;
    @a_2
    @c_2("tiltYAfter")
    private Double tiltYAfter;
    @a_2
    @c_2("tiltYBefore")
    private Integer tiltYBefore;
    @a_2
    @c_2("tiltZAfter")
    private Double tiltZAfter;
    @a_2
    @c_2("tiltZBefore")
    private Integer tiltZBefore;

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
