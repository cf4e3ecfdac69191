package com.dorravex.bosch.tdl.uuid;

import java.util.UUID;

/**
 * Main list of BLE UUIDs
 */
public final class GattUuids {

    public static final UUID VENDOR_UUID_84F = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa84f");
    public static final UUID VENDOR_UUID_850 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa850");
    public static final UUID VENDOR_UUID_851 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa851");
    public static final UUID VENDOR_UUID_852 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa852");
    public static final UUID VENDOR_UUID_853 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa853");
    public static final UUID VENDOR_UUID_854 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa854");
    public static final UUID VENDOR_UUID_855 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa855");

    static {
        // Parsed but not stored
        UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa856");
    }

    public static final UUID VENDOR_UUID_857 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa857");
    public static final UUID VENDOR_UUID_858 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa858");

    public static final UUID VENDOR_UUID_859 = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa859");
    public static final UUID VENDOR_UUID_85A = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85a");
    public static final UUID VENDOR_UUID_85B = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85b");
    public static final UUID VENDOR_UUID_85C = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85c");
    public static final UUID VENDOR_UUID_85D = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85d");
    public static final UUID VENDOR_UUID_85E = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85e");
    public static final UUID VENDOR_UUID_85F = UUID.fromString("5d5b1447-f938-4e72-ba34-624f902fa85f");

    static {
        // Parsed but not stored
        UUID.fromString("f242e492-88b7-462e-8889-e55716a49afb");
        UUID.fromString("f242e492-88b7-462e-8889-e55716a49afc");
    }

    public static final UUID VENDOR_UUID_AFD = UUID.fromString("f242e492-88b7-462e-8889-e55716a49afd");
    public static final UUID VENDOR_UUID_AFE = UUID.fromString("f242e492-88b7-462e-8889-e55716a49afe");
    public static final UUID MODEL_NUMBER_STRING = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A24));
    public static final UUID SOFTWARE_REVISION_STRING = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A28));
    public static final UUID SERIAL_NUMBER_STRING = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A25));
    public static final UUID SYSTEM_ID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", 0x2A23));

    public static final UUID OAD_IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
}
