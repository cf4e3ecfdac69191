// Stand-in (Robolectric shadow) for the radio link of a GATT connection to a StandInLogger; see the class comment below.
package com.dorravex.bosch.tdl.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the radio link of a GATT connection to a {@link StandInLogger}: a characteristic read is answered
 * with what the logger returns, a write is taken by the logger; the responses come back over the logger's radio
 * (in order with its notifications, a few ms later), through Robolectric's GATT shadow and the app's callback.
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
        if (logger == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return super.readIncomingCharacteristic(characteristic);
        }
        byte[] value = logger.read(characteristic.getUuid());
        logger.onAir(() -> {
            characteristic.setValue(value);
            super.readIncomingCharacteristic(characteristic);
        });
        return true;
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInLogger logger = logger();
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (logger == null || (characteristic.getProperties() & writable) == 0) {
            return super.writeIncomingCharacteristic(characteristic);
        }
        byte[] value = characteristic.getValue();
        // the logger takes the value, then its write response goes out before anything the write makes it send
        logger.onAir(() -> {
            characteristic.setValue(value);
            super.writeIncomingCharacteristic(characteristic);
        });
        logger.write(characteristic.getUuid(), value);
        return true;
    }
}
