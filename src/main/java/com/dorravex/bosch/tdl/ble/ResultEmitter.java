/*
 * Reports the end of a Bluetooth operation. complete() stores the status as the only event
 * argument, unsubscribes the operation's subscription if one was given, and then posts a
 * BluetoothEvent with type 14 and this emitter's event id on the bus.
 */
package com.dorravex.bosch.tdl.ble;

import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.squareup.otto.Bus;

import rx.Subscription;

class ResultEmitter {
    private Object[] args;
    private Bus bus;

    private int eventId;
    private Subscription subscription;

    ResultEmitter(Bus bus, int eventId, Subscription subscription) {
        this.bus = bus;
        this.eventId = eventId;
        this.subscription = subscription;
    }

    private void postEvent() {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        bus.post(new BluetoothEvent(14, eventId, args));
    }

    private void setArgs(Object... args) {
        this.args = args;
    }

    void complete(int status) {
        setArgs(new Object[]{status});
        postEvent();
    }
}
