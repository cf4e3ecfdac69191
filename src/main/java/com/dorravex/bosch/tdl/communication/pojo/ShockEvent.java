package com.dorravex.bosch.tdl.communication.pojo;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * Both values are Double wrappers and stay null until set, so unboxing without a check can throw.
 */
public class ShockEvent {

    @a_2
    @c_2("shockEnergy")
    private Double shockEnergy;
    @a_2
    @c_2("shockMaxAcceleration")
    private Double shockMaxAcceleration;

    public Double getShockEnergy() {
        return shockEnergy;
    }

    public Double getShockMaxAcceleration() {
        return shockMaxAcceleration;
    }

    public void setShockEnergy(Double shockEnergy) {
        this.shockEnergy = shockEnergy;
    }

    public void setShockMaxAcceleration(Double shockMaxAcceleration) {
        this.shockMaxAcceleration = shockMaxAcceleration;
    }
}
