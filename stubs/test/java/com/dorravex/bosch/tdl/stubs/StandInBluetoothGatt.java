package com.dorravex.bosch.tdl.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the radio link of a GATT connection to a {@link StandInLogger}: a characteristic read returns
 * what the logger answers, and a write acknowledged by Robolectric's GATT shadow is then handled by the logger.
 * Connections to other devices behave as in Robolectric. Listed in src/test/resources/robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class StandInBluetoothGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private StandInLogger logger() {
        StandInLogger logger = StandInLogger.find(gatt.getDevice().getAddress());
        return logger != null && logger.owns(gatt) ? logger : null;
    }

    @Override
    public boolean readIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInLogger logger = logger();
        if (logger != null) {
            characteristic.setValue(logger.read(characteristic.getUuid()));
        }
        return super.readIncomingCharacteristic(characteristic);
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeIncomingCharacteristic(characteristic);
        StandInLogger logger = logger();
        if (written && logger != null) {
            logger.write(characteristic.getUuid(), value);
        }
        return written;
    }
}
