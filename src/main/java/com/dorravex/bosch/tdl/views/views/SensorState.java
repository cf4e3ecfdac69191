/*
 * Sensor status with fixed integer codes, used as image levels and as XML attribute values.
 */
package com.dorravex.bosch.tdl.views.views;

public enum SensorState {
    STATE_NA(0),
    STATE_OK(1),
    STATE_FAIL(2);

    private int value;

    SensorState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
