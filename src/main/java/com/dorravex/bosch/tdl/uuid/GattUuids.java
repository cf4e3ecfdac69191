/*
 * Gathers the GATT service and characteristic UUIDs the app uses as constants, all built once when
 * the class initializes, in the order written. Two groups share a 128-bit base each, and the
 * version, serial and system-id entries are 16-bit values expanded into the Bluetooth base UUID.
 * The last two entries use a separate base of their own.
 */
package com.dorravex.bosch.tdl.uuid;

import java.util.UUID;

/**
 * Main list of BLE UUIDs
 */
public final class GattUuids {

    /**
     * SERVICE and the characteristics that follow differ from one another only in the final hex
     * digits, which count up from 4f to 5f.
     */
    public static final UUID SERVICE = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa84f");
    public static final UUID TIME = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa850");
    public static final UUID DEVICE_STATE = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa851");
    public static final UUID CONTROL = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa852");
    public static final UUID PIN = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa853");
    public static final UUID ADVERTISEMENT_1 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa854");
    public static final UUID ADVERTISEMENT_2 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa855");

    static {
        // Parsed but not stored
        UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa856");
    }

    public static final UUID ADVERTISEMENT_3 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa857");
    public static final UUID TITLE = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa858");

    public static final UUID TEXT_1 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa859");
    public static final UUID TEXT_2 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85a");
    public static final UUID TEXT_3 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85b");
    public static final UUID TEXT_4 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85c");
    public static final UUID BEACON_1 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85d");
    public static final UUID BEACON_2 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85e");
    public static final UUID STATUS = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85f");

    static {
        // Parsed but not stored
        UUID.fromString("f242e492-88b7-462e-8889-e55716a49afb");
        UUID.fromString("f242e492-88b7-462e-8889-e55716a49afc");
    }

    public static final UUID DOWNLOAD_CONTROL = UUID.fromString("f242e492-88b7-462e-8889-e55716a49afd");
    public static final UUID DOWNLOAD_DATA = UUID.fromString("f242e492-88b7-462e-8889-e55716a49afe");
    /**
     * %08x pads the 16-bit number to eight hex digits, so 0x2A24 becomes
     * 00002a24-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID HARDWARE_VERSION = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A24));
    public static final UUID FIRMWARE_VERSION = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A28));
    public static final UUID SERIAL = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A25));
    public static final UUID SYSTEM_ID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A23));

    public static final UUID FOTA_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID FOTA_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
}
