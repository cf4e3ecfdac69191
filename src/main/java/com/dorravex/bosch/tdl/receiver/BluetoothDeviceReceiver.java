/*
 * Steers the FirmwareBleManager singleton from system Bluetooth broadcasts. Classic discovery is
 * stopped as soon as it starts, a scan is started when discovery finishes, and the screen for the
 * manager's current device is opened once that device reaches the bonded state.
 */
package com.dorravex.bosch.tdl.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorravex.bosch.tdl.ble.FirmwareBleManager;

/**
 * Receiver used to handle bluetooth discovery and bond state changes
 */
public class BluetoothDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final FirmwareBleManager manager = FirmwareBleManager.getInstance();
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                // Discovery is stopped the moment it begins, so it does not run alongside the
                // manager's own scan.
                manager.stopDiscovery();
                break;

            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                // The end of discovery is the point where the manager's scan is started.
                manager.startScan();
                break;

            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                // Only the device the manager currently targets, and only the final BOND_BONDED
                // state, opens the screen; BONDING or NONE transitions and bonds of other devices
                // are ignored.
                if (manager.getDevice() != null && manager.getDevice().getAddress().equals(bluetoothDevice.getAddress()) && BluetoothDevice.BOND_BONDED == bondState) {
                    manager.openScreen();
                }
                break;
        }
    }
}
