/*
 * Names the kinds of recorded events, maps each to a numeric code 0 to 4, and gives each a
 * readable label.
 */
package com.dorravex.bosch.tdl.model;

public enum  EventType {
    RegularMeasurement(0),
    ShockEvent(1),
    TiltEvent(2),
    LightEvent(3),
    StatusEvent(4);

    private int value;

    EventType(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants. A code outside 0 to 4 returns null, which callers must
     * handle.
     */
    public static EventType fromValue(int value) {
        for (EventType val : values()) {
            if (val.value == value)
                return val;
        }
        return null;
    }

    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "Regular measurement";
            case 1:
                return "Shock event";
            case 2:
                return "Tilt event";
            case 3:
                return "Light event";
            case 4:
                return "Status event";
        }

        return "unknown value (" + value + ")";
     }
}
