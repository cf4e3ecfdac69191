/*
 * Reports changes to the system location setting as a LocationEvent on the application's Otto bus.
 * It uses the same pattern as BluetoothChangeReceiver: 1 means location is off and 0 means it is
 * on.
 */
package com.dorravex.bosch.tdl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.events.LocationEvent;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.squareup.otto.Bus;

public class LocationChangeReceiver extends BroadcastReceiver {
    private static final String TAG = LocationChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case LocationManager.MODE_CHANGED_ACTION:
                // Starting from LOCATION_MODE_OFF means a missing setting is reported as location
                // being off.
                int mode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    LogUtils.logDebug(TAG, e.toString());
                }
                // The mode variable is reused for the event type: LOCATION_MODE_OFF becomes 1, and
                // any other mode, such as LOCATION_MODE_HIGH_ACCURACY, becomes 0.
                mode = Settings.Secure.LOCATION_MODE_OFF == mode ? 1 : 0;
                // The cast requires the application class to be BoschApp; any other application
                // class throws ClassCastException here.
                final Bus bus = ((BoschApp) context.getApplicationContext()).getBus();
                bus.post(new LocationEvent(mode));
                break;
        }
    }
}
