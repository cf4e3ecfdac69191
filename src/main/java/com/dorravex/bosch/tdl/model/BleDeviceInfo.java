/*
 * Holds what the app knows about one scanned BLE device. fromScanResult fills in the address,
 * name, signal strength and the status bits advertised in the manufacturer data. Afterwards the
 * setters that take byte arrays receive raw characteristic values such as model, versions, serial,
 * beacon and advertisement data. Identity is the MAC address alone. The object is passed between
 * components as a Parcelable, and only part of its state survives that trip.
 */
package com.dorravex.bosch.tdl.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.ByteUtils;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.List;

public class BleDeviceInfo implements Parcelable {
    public static final Creator<BleDeviceInfo> CREATOR = new Creator<BleDeviceInfo>() {
        @Override
        public BleDeviceInfo createFromParcel(Parcel in) {
            return new BleDeviceInfo(in);
        }

        @Override
        public BleDeviceInfo[] newArray(int size) {
            return new BleDeviceInfo[size];
        }
    };
    private String address;
    private String name;
    private String model;
    private String serial;
    private String firmwareVersion;
    private int rawMode;
    private String hardwareVersion;
    private int batteryLevelIndex;
    private int advertisingFlags;

    private int connectionState; // 0 - DISCONNECT, 1 - CONNECT
    private SensorConfig beaconData;
    private int rssi;
    private DeviceSettings advertisement = null;
    private boolean connecting;
    private boolean dataPresent;
    private String hexPayload;
    private long timestamp;
    private boolean legacy;

    private BleDeviceInfo() {
    }

    /**
     * The parser may be null; then only the address, the device-reported name and the RSSI are
     * set.
     */
    public static BleDeviceInfo fromScanResult(RxBleScanResult scanResult, AdvertisementParser parser) {
        BleDeviceInfo info = create(scanResult.getBleDevice().getMacAddress());
        info.name = scanResult.getBleDevice().getName();
        info.setRssi(scanResult.getRssi());

        if (parser != null) {
            // A name decoded from the advertising bytes overrides the one the device object
            // reports, unless the decoded name is empty.
            if (!TextUtils.isEmpty(parser.getName())) {
                info.name = parser.getName();
            }

            // Only the payload stored under id 678 is used, and only its first byte.
            byte[] manufacturerBytes = parser.getManufacturerData(678);

            if (manufacturerBytes != null && manufacturerBytes.length > 0) {
                // Bit layout of that byte, for example 0xD6: bits 0-1 give advertisingFlags 2,
                // bits 2-5 give batteryLevelIndex 5, bit 6 gives rawMode 1 and so connectionState
                // 1, and bit 7 sets legacy.
                int flags = (manufacturerBytes[0] & 0xff);

                info.advertisingFlags = flags & 0x03;
                info.batteryLevelIndex = (flags & 0x3C) >> 2;
                info.rawMode = (flags & 0x40) >> 6;
                switch (info.rawMode) {
                    case 0x1:
                        info.connectionState = 1;
                        break;
                    case 0x2:
                        info.connectionState = 0;
                        break;
                }
                info.legacy = (((flags & 0x80) >> 7) == 1); //  TRUE if legacy, otherwise FALSE
            }
        }

        return info;
    }

    /**
     * The versions start empty rather than null, so getVersionCode has a string to clean before
     * any version is read.
     */
    public static BleDeviceInfo create(String mac) {
        BleDeviceInfo info = new BleDeviceInfo();
        info.address = mac;
        info.firmwareVersion = "";
        info.hardwareVersion = "";
        return info;
    }

    /**
     * Reads bytes up to the first zero as single-byte characters, for example 0x41 0x42 0x00 0x43
     * gives "AB"; the two version setters below work the same way.
     */
    public void setModel(byte[] bytes) {
        String text = "";
        for (byte b : bytes) {
            if (b == 0x00) {
                break;
            }
            text += (char) (b & 0xff);
        }
        model = text;
    }

    public void setFirmwareVersion(byte[] bytes) {
        String text = "";
        for (byte b : bytes) {
            if (b == 0x00) {
                break;
            }
            text += (char) (b & 0xff);
        }
        firmwareVersion = text;
    }

    public void setHardwareVersion(byte[] bytes) {
        String text = "";
        for (byte b : bytes) {
            if (b == 0x00) {
                break;
            }
            text += (char) (b & 0xff);
        }
        hardwareVersion = text;
    }

    /**
     * Equality and hashCode use the address only, so two readings of one device with a different
     * RSSI or name count as the same entry in sets and list lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleDeviceInfo that = (BleDeviceInfo) o;

        return address.equals(that.address);

    }

    /**
     * Each index step is ten percent: index 4 gives "50%" and index 9 gives "100%".
     */
    public String getBatteryStatus() {
        String value = "";
        switch (batteryLevelIndex + 1) {
            case 10:
                value = "100%";
                break;
            default:
                value = (batteryLevelIndex + 1) * 10 + "%";
        }
        return value;
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }


    public long getTimestamp() {
        return timestamp;
    }


    public String getHexPayload() {
        return hexPayload;
    }


    /**
     * Unlike the other text setters, this keeps every byte, zeros included.
     */
    public void setSerial(byte[] serial) {
        this.serial = "";
        for (byte b : serial) {
            this.serial += (char) (b & 0xff);
        }
    }

    public void setBeaconBytes(byte[] bytes) {
        beaconData = SensorConfig.parse(ByteUtils.toIntList(bytes));
    }

    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? address : name;
    }

    public String getModel() {
        return model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * After AppUtils.cleanVersion, keeps only digits and dots, then weights up to three parts by
     * powers of 1000: "1.2.3" gives 1002003 and "1.2" gives 1002. If nothing is left after
     * cleaning, the single empty part fails to parse and the result is 0.
     */
    public long getVersionCode() {
        String cleanVersion = AppUtils.cleanVersion(firmwareVersion);
        cleanVersion = cleanVersion.replaceAll("[^\\d.]", "").trim();
        String[] parts = cleanVersion.split("\\.");
        long versionCode = 0;

        int count = 3;
        if (parts.length < 3) {
            count = parts.length;
        }

        try {
            for (int i = 0; i < count; i++) {

                versionCode = (long) (versionCode + Integer.parseInt(parts[i]) * Math.pow(1000, count - 1 - i));
            }

        } catch (NumberFormatException e) {
            return 0;
        }
        return versionCode;
    }


    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public int getConnectionState() {
        // connect if raw_mode == 1
        // disconnect if raw_mode == 2
        return connectionState;
    }

    public String getAddress() {
        return address;
    }


    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSerial() {
        return serial;
    }

    public SensorConfig getBeaconData() {
        return beaconData;
    }

    /**
     * Needs a serial of at least two characters and puts 20 in front of the first two.
     */
    public String getManufacturedDate() {
        return "20" + serial.substring(0, 2);
    }

    public boolean isConfigured() {
        return dataPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly; timestamp, hexPayload,
     * connecting and dataPresent are not written, so they come back with default values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(beaconData, flags);
        dest.writeParcelable(advertisement, flags);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(firmwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeString(serial);
        dest.writeString(model);
        dest.writeInt(batteryLevelIndex);
        dest.writeInt(advertisingFlags);
        dest.writeInt(connectionState);
        dest.writeInt(rawMode);
        dest.writeInt(legacy ? 1 : 0);
        dest.writeInt(rssi);
    }

    public boolean isLegacy() {
        return legacy;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Sets dataPresent once any byte is non-zero; nothing here clears it, so an all-zero read
     * after a non-zero one leaves isConfigured true.
     */
    public void checkNonZero(byte[] bytes) {
        List<Integer> integerList = ByteUtils.toIntList(bytes);

        for (Integer i : integerList) {
            if (i != 0) {
                dataPresent = true;
                break;
            }
        }
    }

    private BleDeviceInfo(Parcel in) {
        beaconData = in.readParcelable(SensorConfig.class.getClassLoader());
        advertisement = in.readParcelable(DeviceSettings.class.getClassLoader());
        name = in.readString();
        address = in.readString();
        firmwareVersion = in.readString();
        hardwareVersion = in.readString();
        serial = in.readString();
        model = in.readString();
        batteryLevelIndex = in.readInt();
        advertisingFlags = in.readInt();
        connectionState = in.readInt();
        rawMode = in.readInt();
        legacy = in.readInt() == 1;
        rssi = in.readInt();
    }


    public DeviceSettings getAdvertisement() {
        return advertisement;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public int getBatteryLevelIndex() {
        return batteryLevelIndex;
    }


    /**
     * Computed as (index + 1) * 10, so index 0 gives 10 and index 9 gives 100.
     */
    public int getBatteryLevel() {
        return (batteryLevelIndex + 1) * 10;
    }


    public int getAdvertisingFlags() {
        return advertisingFlags;
    }


    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }


    /**
     * Writes two lowercase hex digits per byte, so 0x0A 0xFF gives "0aff".
     */
    public void setHexPayload(byte[] bytes) {

        final StringBuilder builder = new StringBuilder(bytes.length * 2);

        for (int v : bytes) {
            builder.append(String.format("%02x", v & 0xFF));
        }

        hexPayload = builder.toString();
    }


    public void setRssi(int rssi) {
        this.rssi = rssi;
    }


    public void setName(String name) {
        this.name = name;
    }


    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Parsing uses the current legacy flag, so setLegacy has to run first for the result to match
     * the device.
     */
    public void setAdvertisementBytes(byte[] advertisementBytes) {
        advertisement = DeviceSettings.parse(ByteUtils.toIntList(advertisementBytes), legacy);
    }

    /**
     * Also overwrites name and model with the settings' title and text.
     */
    public void setAdvertisement(DeviceSettings advertisement) {
        name = advertisement.getTitle();
        model = advertisement.getText();
        this.advertisement = advertisement;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
        // Keeps an already parsed advertisement's enabled state in step with the flag.
        if (advertisement != null) {
            advertisement.setEnabled(legacy);
        }
    }
}
