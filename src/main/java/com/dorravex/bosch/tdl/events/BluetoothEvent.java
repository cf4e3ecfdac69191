/*
 * Immutable event with an int type and one of three optional parts: a device, one payload, or a
 * payload with extra args. Each constructor sets only the fields it takes and leaves the others
 * null.
 */
package com.dorravex.bosch.tdl.events;

import com.dorravex.bosch.tdl.model.BleDeviceInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BluetoothEvent {
    @BluetoothEventType
    public final int type;
    public final BleDeviceInfo device;
    public final Object data;
    public final Object[] args;

    public BluetoothEvent(@BluetoothEventType int eventType) {
        // A null second argument resolves to the BleDeviceInfo constructor, not the Object one,
        // because BleDeviceInfo is the more specific type; the varargs form is never picked here.
        this(eventType, null);
    }

    public BluetoothEvent(@BluetoothEventType int eventType, BleDeviceInfo device) {
        this.type = eventType;
        this.device = device;
        this.data = null;
        this.args = null;
    }

    public BluetoothEvent(@BluetoothEventType int eventType, Object payload) {
        this.type = eventType;
        this.device = null;
        this.data = payload;
        this.args = null;
    }

    /**
     * Chosen only when at least one extra argument follows the payload; a two-argument call
     * matches the Object constructor first.
     */
    public BluetoothEvent(@BluetoothEventType int eventType, Object payload, Object... args) {
        this.type = eventType;
        this.device = null;
        this.data = payload;
        this.args = args;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface BluetoothEventType {
    }

}
