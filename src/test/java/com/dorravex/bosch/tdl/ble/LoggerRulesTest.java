package com.dorravex.bosch.tdl.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorravex.bosch.tdl.model.AdvertisementParser;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.model.SensorConfig;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rules the logger link rests on: advertisement flags, device info bytes, firmware version compare. */
@RunWith(RobolectricTestRunner.class)
public class LoggerRulesTest {

    private static final String MAC = "C4:64:E3:00:00:09";

    /** A scan record as Android hands it over: flags, manufacturer data, name, zero padded to 62 bytes. */
    private static BleDeviceInfo scanned(int company, int flags, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[62];
        byte[] head = {2, 0x01, 0x06, 4, (byte) 0xFF, (byte) company, (byte) (company >> 8), (byte) flags,
                (byte) (nameBytes.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(nameBytes, 0, record, head.length, nameBytes.length);
        RxBleDevice device = RxBleClient.create(RuntimeEnvironment.getApplication()).getBleDevice(MAC);
        return BleDeviceInfo.fromScanResult(new RxBleScanResult(device, -40, record), AdvertisementParser.parse(record));
    }

    private static BleDeviceInfo withFirmware(String version) {
        BleDeviceInfo info = BleDeviceInfo.create(MAC);
        info.setFirmwareVersion(Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 20));
        return info;
    }

    @Test
    public void advertisementFlagsGiveIconBatteryLoggingAndComfort() {
        // icon 2, battery index 9, logging, comfort
        BleDeviceInfo info = scanned(0x02A6, 0b11100110, "TDL 7");
        assertEquals("TDL 7", info.getDisplayName());
        assertEquals(2, info.getAdvertisingFlags());
        assertEquals(9, info.getBatteryLevelIndex());
        assertEquals("100%", info.getBatteryStatus());
        assertEquals(1, info.getConnectionState());
        assertTrue(info.isLegacy());

        info = scanned(0x02A6, 0b00000000, "TDL 8");
        assertEquals(0, info.getAdvertisingFlags());
        assertEquals("10%", info.getBatteryStatus());
        assertEquals(0, info.getConnectionState());
        assertFalse(info.isLegacy());

        // another company's data is not read as flags
        info = scanned(0x0059, 0xFF, "Other");
        assertEquals(0, info.getBatteryLevelIndex());
        assertEquals(0, info.getConnectionState());
        assertFalse(info.isLegacy());
    }

    @Test
    public void deviceInfoBytesGiveVersionsSummaryAndSettings() {
        BleDeviceInfo info = withFirmware("1.3.2");
        assertEquals("1.3.2", info.getFirmwareVersion());
        info.setSerial("2312345".getBytes(StandardCharsets.US_ASCII));
        assertEquals("2023", info.getManufacturedDate());

        byte[] beacon = {0b000101, 10, 3, 100, (byte) 130, 20, 80, 0, 0, 0, 0, 25, 0, 0, 0, 0, 0x1F, 1, 4, 0,
                0x00, (byte) 0xF1, 0x53, 0x65, 0x10, (byte) 0xFF, 0x53, 0x65};
        info.setBeaconBytes(beacon);
        SensorConfig summary = info.getBeaconData();
        assertEquals(10.0f, summary.getTemperatureMin(), 0);
        assertEquals(25.0f, summary.getTemperatureMax(), 0);
        assertEquals(20, summary.getHumidityMin());
        assertEquals(80, summary.getHumidityMax());
        assertEquals(2.5f, summary.getShockMax(), 0);
        assertEquals(0xF, summary.getStatus());
        assertEquals("1.4.0", summary.getVersion());
        assertEquals(0x6553F100L, summary.getSinceDate());
        assertEquals(0x6553FF10L, summary.getToDate());
        assertFalse(summary.isEmpty());
        info.setBeaconBytes(new byte[28]);
        assertTrue(info.getBeaconData().isEmpty());

        // ADV_1 [interval, offset] + ADV_2 [tempLo, tempHi, humMin, humMax, FF, FF] + ADV_3 [00, 01, shock, 02, tilt]
        info.setAdvertisementBytes(new byte[]{30, 5, 60, (byte) 140, 10, 90, -1, -1, 0, 1, 25, 2, 45});
        DeviceSettings settings = info.getAdvertisement();
        assertEquals(30, settings.getTotalMinutesValue());
        assertEquals(5, settings.getOffset());
        assertEquals(-10.0f, settings.getLowTemperature(), 0);
        assertEquals(30.0f, settings.getHighTemperature(), 0);
        assertEquals(10, settings.getMinValue());
        assertEquals(90, settings.getMaxValue());
        assertEquals(2.5f, settings.getScale(), 0);
        assertEquals(45, settings.getLevel());
        info.setAdvertisementBytes(new byte[]{10, 0, -1, -1, -1, -1, -1, -1, 0, 1, -1, 2, -1});
        assertFalse(info.getAdvertisement().isModified());

        // a logger whose clock was never set is a new one
        info.checkNonZero(new byte[4]);
        assertFalse(info.isConfigured());
        info.checkNonZero(new byte[]{0, 0, 1, 0});
        assertTrue(info.isConfigured());
    }

    @Test
    public void firmwareVersionsCompareWithTheShippedImage() {
        long shipped = FileUtils.getFirmwareVersion(RuntimeEnvironment.getApplication());
        assertEquals(1004000L, shipped);
        assertTrue(withFirmware("1.3.9").getVersionCode() < shipped);
        assertEquals(shipped, withFirmware("V1.4.0 rc").getVersionCode());
        assertEquals(shipped, withFirmware("1.4.0.7").getVersionCode());
        assertTrue(withFirmware("1.10.0").getVersionCode() > shipped);
        assertEquals(0L, withFirmware("").getVersionCode());
    }
}
