// Stand-in (Robolectric shadow) for the phone's Bluetooth stack towards a StandInLogger; see the class comment below.
package com.dorravex.bosch.tdl.stubs;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;

/**
 * Stands in for Android's Bluetooth stack on the phone side of a {@link StandInLogger}: the GATT connection
 * opened to the logger's address is handed to the logger, and bonding with it completes with the
 * ACTION_BOND_STATE_CHANGED broadcasts Android sends (Robolectric's own shadow bonds silently). Other devices
 * behave as in Robolectric. Listed in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return attach(super.connectGatt(context, autoConnect, callback));
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        return attach(super.connectGatt(context, autoConnect, callback, transport));
    }

    private BluetoothGatt attach(BluetoothGatt gatt) {
        StandInLogger logger = StandInLogger.find(device.getAddress());
        if (logger != null) {
            logger.attach(gatt);
        }
        return gatt;
    }

    @Implementation
    protected int getBondState() {
        StandInLogger logger = StandInLogger.find(device.getAddress());
        if (logger == null) {
            return super.getBondState();
        }
        // Only BOND_BONDED or BOND_NONE is returned, so between createBond's two broadcasts the
        // state still reads BOND_NONE; Android reports BOND_BONDING while a bond is being made.
        return logger.bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
    }

    @Implementation
    protected boolean createBond() {
        StandInLogger logger = StandInLogger.find(device.getAddress());
        if (logger == null) {
            return super.createBond();
        }
        // Bonding here always succeeds, with no pairing and no check that Bluetooth is on;
        // Android's createBond returns false while the adapter is off.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
        main.post(() -> {
            logger.bonded = true;
            bondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        });
        return true;
    }

    /**
     * Delivers the broadcast as Android does: once to each receiver, however often it was registered,
     * and not to one that was unregistered before its turn. Robolectric's sendBroadcast delivers once
     * per registration, also after an unregister.
     */
    private void bondState(int state, int previous) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        for (BroadcastReceiver receiver : new LinkedHashSet<>(Shadows.shadowOf(app).getReceiversForIntent(intent))) {
            if (Shadows.shadowOf(app).getReceiversForIntent(intent).contains(receiver)) {
                receiver.onReceive(app, intent);
            }
        }
    }
}
