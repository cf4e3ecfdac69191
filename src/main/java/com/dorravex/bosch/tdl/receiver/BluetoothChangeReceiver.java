/*
 * Turns system Bluetooth adapter state broadcasts into a BluetoothEvent on the application's Otto
 * bus, so subscribers learn of the adapter being switched on or off without registering receivers
 * of their own.
 */
package com.dorravex.bosch.tdl.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.squareup.otto.Bus;

/**
 * Receiver used to handle bluetooth state changes
 */
public class BluetoothChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Any state other than STATE_ON counts as disabled, including the turning-on and
                // turning-off transitions and a missing extra, which defaults to
                // Integer.MIN_VALUE.
                final boolean disabled = BluetoothAdapter.STATE_ON != intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                final Bus bus = ((BoschApp) context.getApplicationContext()).getBus();
                // Type 1 means disabled and 0 means on; BaseActivity posts the same two types when
                // the enable-Bluetooth request returns.
                bus.post(new BluetoothEvent(disabled ? 1 : 0));
                break;
        }
    }
}
