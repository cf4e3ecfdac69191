/*
 * Parses raw BLE advertising data into service UUIDs, a device name and manufacturer data keyed by
 * a 16-bit id. The data is a run of structures, each a length byte followed by a type byte and its
 * data, where the length counts the type byte too. parse() walks a copy of the bytes once, reads
 * each length and type, and passes what it decodes to the new instance through addUuid, setName
 * and putManufacturerData. Unknown types are skipped by their length. Callers then read the result
 * through getName and getManufacturerData.
 */
package com.dorravex.bosch.tdl.model;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.dorravex.bosch.tdl.util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AdvertisementParser {
    private static final String logTag = "b";
    private List<UUID> uuids = new ArrayList<>();
    private SparseArray<byte[]> manufacturerData = new SparseArray<>();
    private String name;

    private AdvertisementParser() {
    }

    @SuppressLint("DefaultLocale")
    public static AdvertisementParser parse(byte[] bytes) {
        int currentPos = 0;
        AdvertisementParser parser = new AdvertisementParser();
        byte[] scanData = Arrays.copyOf(bytes, bytes.length);

        // Continues only while at least three bytes remain, enough for a length, a type and one
        // data byte.
        while (currentPos < scanData.length - 2) {
            // EIR Data type, example 0x01 for "Flags", 0x02 for "Incomplete List of 16-bit Service Class UUIDs" etc
            int length = scanData[currentPos++] & 0xFF;
            // A zero length marks padding after the last structure, and a length running past the
            // end cannot be read, so either one ends the parse with whatever was found so far.
            if (length == 0 || currentPos + length > scanData.length) {
                break;
            }
            int dataType = scanData[currentPos++] & 0xFF;
            // Check if I need to decode the UUIDs
            if (dataType == 0x02 || dataType == 0x03) {
                // Each 16-bit UUID is two little-endian bytes; for example length 3, type 0x03 and
                // bytes 0x0F 0x18 give 0x180F, which is expanded into the Bluetooth base UUID as
                // 0000180f-0000-1000-8000-00805f9b34fb.
                while (length > 2) {
                    int uuid16 = scanData[currentPos++] & 0xFF;
                    uuid16 |= ((scanData[currentPos++] & 0xFF) << 8);
                    length -= 2;

                    parser.addUuid(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                }
                // Length ends at 1 when the list held whole pairs, so nothing is skipped; it ends
                // at 2 when one leftover byte remains, and that byte is stepped over.
                currentPos += length - 1;
            } else if (dataType == 0x06 || dataType == 0x07) {
                while (length > 16) {
                    if (currentPos + 16 <= scanData.length) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer serviceUuidBytes = ByteBuffer.wrap(scanData, currentPos++, (16))
                                    .order(ByteOrder.LITTLE_ENDIAN);
                            // In little-endian order the first eight bytes become the low 64 bits,
                            // which is how 128-bit UUIDs are laid out in advertising data.
                            long leastSignificantBits = serviceUuidBytes.getLong();
                            long mostSignificantBits = serviceUuidBytes.getLong();
                            UUID serviceUuid = new UUID(mostSignificantBits, leastSignificantBits);
                            // Add the UUID to the parser.
                            parser.addUuid(serviceUuid);
                        } catch (IndexOutOfBoundsException e) {
                            LogUtils.logError(logTag, "Wrong UUID", e);
                        } finally {
                            // Move past the remaining UUID bytes.
                            currentPos += 15;
                            length -= 16;
                        }
                    } else {
                        // just advance position
                        currentPos += 15;
                        length -= 16;
                    }
                }
                currentPos += length - 1;
            } else if (dataType == 0x09) {
                // Type 0x09 is the complete local name; the length minus the type byte gives the
                // name size.
                byte[] nameBytes = new byte[length - 1];
                for (int i = 0; i < nameBytes.length; i++) {
                    nameBytes[i] = scanData[currentPos++];
                    // Control characters become spaces so that trim() removes them at either end.
                    if (nameBytes[i] < ' ') {
                        nameBytes[i] = ' ';
                    }
                }
                parser.setName((new String(nameBytes, StandardCharsets.UTF_8)).trim());
            } else if (dataType == 0xFF && length >= 3) {
                // Type 0xFF is manufacturer-specific data; the length check above requires the
                // type byte plus the two id bytes.
                byte[] companyData = new byte[length];
                for (int i = 0; length > 1; ++i) {
                    if (i < 32) {
                        companyData[i] = scanData[currentPos++];
                    }
                    --length;
                }
                // The id is little-endian, so bytes 0xA6 0x02 give 0x02A6, which is 678, the key
                // BleDeviceInfo looks up.
                int vid = ((companyData[1] << 8) + (companyData[0] & 0xff));

                byte[] payload = new byte[companyData.length - 2];
                for (int i = 0; i < companyData.length - 2; i++) {
                    payload[i] = companyData[2 + i];
                }

                // A later structure with the same id replaces the earlier payload in the
                // SparseArray.
                parser.putManufacturerData(vid, payload);
            } else {
                currentPos += length - 1;
            }
        }

        return parser;
    }

    @Override
    public String toString() {
        return "Name: " + name +
                " UUIDs: " + Arrays.toString(uuids.toArray()) +
                " Manufacturer Data: " + manufacturerData.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addUuid(UUID uuid) {
        uuids.add(uuid);
    }

    public void putManufacturerData(int vid, byte[] payload) {
        manufacturerData.put(vid, payload);
    }

    public byte[] getManufacturerData(int vid) {
        return manufacturerData.get(vid);
    }

}
