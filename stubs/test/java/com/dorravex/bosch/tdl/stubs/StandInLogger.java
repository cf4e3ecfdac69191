// Stand-in (test host) for one Bluetooth LE data logger; see the class comment below.
package com.dorravex.bosch.tdl.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.uuid.GattUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for one TDL Bluetooth LE data logger (hardware a test cannot have).
 * <p>
 * It sits at Android's Bluetooth layer as Robolectric exposes it, so RxAndroidBle 1.4.3 and
 * ble/FirmwareBleManager run unchanged above it: it advertises to the LE scan callbacks that
 * ShadowBluetoothAdapter keeps (service SERVICE, manufacturer data 0x02A6 + flags byte, name), takes the GATT
 * connection opened through BluetoothDevice.connectGatt and the bonding (StandInBluetoothDevice), serves each
 * characteristic read and takes each write of the real BluetoothGatt (StandInBluetoothGatt), and sends STATUS,
 * DOWNLOAD_DATA and FOTA notifications through the app's BluetoothGattCallback. It answers as the logger protocol
 * the app implements: login / PIN change with status codes, logging start and
 * stop, configuration writes, delete / reset / find-me / comfort mode controls, data download with CRC, firmware
 * update block requests. What the app writes is stored in the state below and listed in {@link #writes}.
 * <p>
 * Usage, before the first activity is built:
 * <pre>
 *   StandInLogger logger = StandInLogger.install();   // Bluetooth on, location on and granted, logger advertising
 *   logger.configured = true;                          // choose its state (public fields below)
 *   logger.records.add(StandInLogger.record(1700000000L, 0x00, 0x10, 0x20, 0x30, 0x40));
 *   ActivityController&lt;MainActivity&gt; main = Robolectric.buildActivity(MainActivity.class).setup();
 *   ... tap the search button, StandInLogger.skip(1000) (the app starts the LE scan 1 s after the tap), then
 *   StandInLogger.idleUntil(() -&gt; ...) while the app and the logger talk (real threads: RxAndroidBle, advertising).
 *   logger.lastWrite(GattUuids.DEVICE_STATE), logger.statuses: what the app wrote, what the logger answered.
 * </pre>
 * State: a new logger by default (clock never set, firmware 1.4.0 like the app's own firmware file, PIN 0000,
 * not logging, no thresholds, no records). {@code configured = true} makes it a set-up logger (the app tells the
 * two apart by a non-zero TIME); an older {@code firmware} makes the app offer its update. {@code inRange = false}
 * takes it out of range (no advertising, connection attempts fail); {@link #dropLink()} loses a running link.
 * {@code memoryFault}, {@code noisyLink} and {@code imageType} make deleting the log, a download's CRC and an
 * update fail; {@link #status(int)} reports a status code on the logger's own account.
 * install() also drops the FirmwareBleManager singleton of an earlier test, as a fresh app process would.
 */
public class StandInLogger {

    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID DOWNLOAD_SERVICE = UUID.fromString("f242e492-88b7-462e-8889-e55716a49afb");
    private static final UUID FOTA_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final int COMPANY_ID = 0x02A6;

    private static final Map<String, StandInLogger> LOGGERS = new HashMap<>();

    // ---- state a test may choose (before connecting) ----
    public final String address;
    /** Advertised name (AD type 0x09). */
    public String name;
    public int rssi = -30;
    /** In range: advertises and accepts connections. */
    public volatile boolean inRange = true;
    /** Advertised flags: bits 0-1 icon, 2-5 battery index 0..9 (shown as (i+1)*10 %), 6 logging, 7 comfort. */
    public int icon = 1;
    public int battery = 9;
    /** "Always visible" (comfort) mode, CONTROL 0x09 / 0x0A. */
    public boolean comfort;
    /** DEVICE_STATE: 1 while logging. */
    public boolean logging;
    /** The logger's clock was set (TIME reads non-zero): a configured logger. */
    public boolean configured;
    /** Clock value last written to TIME (Unix seconds), 0 if never written. */
    public long time;
    public String firmware = "1.4.0";
    public String hardware = "1.0";
    /** SERIAL; the first two characters are the production year. */
    public String serial = "2400000001";
    /** SYSTEM_ID characteristic (0x2A23) raw bytes. */
    public byte[] systemId = {0x54, 0x44, 0x4c, 0x00, 0x01, 0x04, 0x00, 0x00};
    public String pin = "0000";
    public boolean bonded;
    /** ADV_1 [interval minutes, offset]. */
    public byte[] adv1 = {10, 0};
    /** ADV_2 [tempLo, tempHi, humMin, humMax, FF, FF], temperature raw = (degrees + 40) * 2, 255 = off. */
    public byte[] adv2 = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /** ADV_3 [00, 01, shock in 0.1 g, 02, tilt level], 255 = off. */
    public byte[] adv3 = {0, 1, (byte) 0xFF, 2, (byte) 0xFF};
    /** TITLE (20 ASCII bytes) and TEXT_1..4 (80 ASCII bytes). */
    public String title = "";
    public String text = "";
    /** Measured summary, BEACON bytes 0-16 (sensors, sampling, min/max, counts, status); 17-27 (firmware version,
     *  logging start and stop) the logger fills itself. All zero = nothing measured yet. */
    public final byte[] summary = new byte[17];
    public long loggingStart, loggingStop;
    /** Stored records, each one timestamp (4 B little endian, seconds) + type byte + payload; see {@link #record}. */
    public final List<byte[]> records = Collections.synchronizedList(new ArrayList<>());
    /** Consecutive wrong PIN entries (login); 3 and 4 answer 29 (5 s lock), 5 and more 30 (60 s lock). */
    public int wrongPins;
    /** The log memory is faulty: deleting the log data fails (status 34). */
    public boolean memoryFault;
    /** The download is corrupted on the air: its CRC block does not match the data. */
    public boolean noisyLink;
    /** Image type the logger reports when an update transfer ends: 0x0005 = new image taken, else refused. */
    public int imageType = 0x0005;

    // ---- what happened ----
    /** Every write of the app, in order. */
    public final List<Write> writes = Collections.synchronizedList(new ArrayList<>());
    /** Every STATUS code the logger sent, in order. */
    public final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
    /** Find-me / reboot pings (CONTROL 0x02) received. */
    public int pings;
    public boolean authenticated, controlMode;
    /** Firmware image received by the update (null before one completes). */
    public byte[] receivedImage;

    public static final class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            return uuid + "=" + Arrays.toString(value);
        }
    }

    private final Application app;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Air time of a packet from the logger (read / write response, notification); packets arrive in order. */
    private static final long RADIO_MS = 5;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in logger radio");
        thread.setDaemon(true);
        return thread;
    });
    /** Packets on their way to the phone, in order; the first is on the air. */
    private final ArrayDeque<Runnable> air = new ArrayDeque<>();
    private volatile boolean running = true;
    private BluetoothGatt gatt;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private int pinChangeStep;
    private String newPin;
    private List<byte[]> prepared;
    private byte[] image;
    private int imageBlocks;
    private int eraseResult;

    private StandInLogger(Application app, String address, String name) {
        this.app = app;
        this.address = address;
        this.name = name;
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
    }

    // ---- set-up ----

    /** One logger "TDL 0001" in range, with the environment a scan needs. */
    public static StandInLogger install() {
        return install("C4:64:E3:00:00:01", "TDL 0001");
    }

    public static StandInLogger install(String address, String name) {
        Application app = RuntimeEnvironment.getApplication();
        synchronized (LOGGERS) {
            for (StandInLogger old : new ArrayList<>(LOGGERS.values())) {
                if (old.app != app) {
                    old.running = false;
                    old.radio.shutdownNow();
                    LOGGERS.remove(old.address);
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter shadowAdapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        shadowAdapter.setEnabled(true);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ReflectionHelpers.setStaticField(FirmwareBleManager.class, "instance", null);

        StandInLogger logger = new StandInLogger(app, address, name);
        synchronized (LOGGERS) {
            LOGGERS.put(address, logger);
        }
        Thread advertiser = new Thread(logger::advertise, "stand-in logger " + address);
        advertiser.setDaemon(true);
        advertiser.start();
        return logger;
    }

    /** Turns the phone's Bluetooth on or off, with the state broadcast Android sends. */
    public static void setBluetoothEnabled(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** Turns the phone's location setting on or off (Robolectric sends the mode broadcast). */
    public static void setLocationEnabled(boolean enabled) {
        ShadowLocationManager location = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(enabled);
    }

    /**
     * Runs the main looper (without moving its clock) until the condition holds, then once more so that what was
     * posted meanwhile has run too; fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app and the stand-in logger");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the main looper clock on and runs what became due, without running every animation frame on the way
     * (idling a looper through seconds of the search button's endless beam animation is slow).
     */
    public static void skip(long millis) {
        ShadowSystemClock.advanceBy(millis, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** One stored record: timestamp (Unix seconds, 4 B little endian), then the type byte and payload. */
    public static byte[] record(long seconds, int... typeAndPayload) {
        byte[] bytes = new byte[4 + typeAndPayload.length];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt((int) seconds);
        for (int i = 0; i < typeAndPayload.length; i++) {
            bytes[4 + i] = (byte) typeAndPayload[i];
        }
        return bytes;
    }

    static StandInLogger find(String address) {
        synchronized (LOGGERS) {
            StandInLogger logger = LOGGERS.get(address);
            return logger != null && logger.running && logger.app == RuntimeEnvironment.getApplication() ? logger : null;
        }
    }

    // ---- what the app wrote ----

    /** The bytes last written to a characteristic, or null. */
    public byte[] lastWrite(UUID uuid) {
        synchronized (writes) {
            for (int i = writes.size() - 1; i >= 0; i--) {
                if (writes.get(i).uuid.equals(uuid)) {
                    return writes.get(i).value;
                }
            }
        }
        return null;
    }

    /** All writes to one characteristic, in order. */
    public List<byte[]> writesTo(UUID uuid) {
        List<byte[]> list = new ArrayList<>();
        synchronized (writes) {
            for (Write write : writes) {
                if (write.uuid.equals(uuid)) {
                    list.add(write.value);
                }
            }
        }
        return list;
    }

    /** True while the app holds a GATT link to this logger. */
    public synchronized boolean isLinked() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** The running link is lost (logger out of reach or switched off); it advertises again afterwards. */
    public void dropLink() {
        BluetoothGatt lost;
        synchronized (this) {
            lost = gatt;
        }
        if (lost != null) {
            ((ShadowBluetoothGatt) Shadow.extract(lost)).notifyDisconnection(address);
        }
    }

    // ---- advertising ----

    /** The scan record: flags, the 128-bit service UUID, manufacturer data 0x02A6 + flags byte, the name. */
    public synchronized byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(GattUuids.SERVICE.getLeastSignificantBits()).putLong(GattUuids.SERVICE.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        out.write(4);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.write(advertisedFlags());
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private int advertisedFlags() {
        return (icon & 0x03) | ((battery & 0x0F) << 2) | (logging ? 0x40 : 0) | (comfort ? 0x80 : 0);
    }

    /** Advertises every 100 ms to the phone's running LE scans, while in range and not linked. */
    private void advertise() {
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        while (running && app == RuntimeEnvironment.getApplication()) {
            if (inRange && adapter.isEnabled() && !isLinked()) {
                List<BluetoothAdapter.LeScanCallback> callbacks;
                try {
                    // Only scans started through BluetoothAdapter.startLeScan get these
                    // advertisements; a scan through BluetoothLeScanner gets nothing here, whereas
                    // on Android a nearby device's advertising reaches both kinds.
                    callbacks = new ArrayList<>(shadowAdapter.getLeScanCallbacks());
                } catch (RuntimeException e) {
                    callbacks = Collections.emptyList();
                }
                byte[] record = scanRecord();
                for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                    if (running && app == RuntimeEnvironment.getApplication()) {
                        // Every advertisement carries the same rssi, while on Android the received
                        // signal strength varies from packet to packet.
                        callback.onLeScan(device, rssi, record);
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- GATT (called by StandInBluetoothDevice / StandInBluetoothGatt) ----

    /** A GATT connection was opened to this logger: offer the services and report the link. */
    synchronized void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        if (!inRange) {
            // not reachable: the stack reports the failed attempt (GATT_ERROR 133)
            BluetoothGattCallback callback = shadowGatt.getGattCallback();
            // The failure is posted at once, whatever autoConnect was; on Android an attempt with
            // autoConnect set keeps waiting for the device instead of failing.
            main.post(() -> callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        gatt = newGatt;
        characteristics.clear();
        pinChangeStep = 0;
        authenticated = false;
        controlMode = false;
        BluetoothGattService logger = new BluetoothGattService(GattUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(logger, GattUuids.TIME, true, true, false);
        add(logger, GattUuids.DEVICE_STATE, true, true, false);
        add(logger, GattUuids.CONTROL, false, true, false);
        add(logger, GattUuids.PIN, false, true, false);
        add(logger, GattUuids.ADVERTISEMENT_1, true, true, false);
        add(logger, GattUuids.ADVERTISEMENT_2, true, true, false);
        add(logger, GattUuids.ADVERTISEMENT_3, true, true, false);
        add(logger, GattUuids.TITLE, true, true, false);
        add(logger, GattUuids.TEXT_1, true, true, false);
        add(logger, GattUuids.TEXT_2, true, true, false);
        add(logger, GattUuids.TEXT_3, true, true, false);
        add(logger, GattUuids.TEXT_4, true, true, false);
        add(logger, GattUuids.BEACON_1, true, false, false);
        add(logger, GattUuids.BEACON_2, true, false, false);
        add(logger, GattUuids.STATUS, true, false, true);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, GattUuids.FIRMWARE_VERSION, true, false, false);
        add(info, GattUuids.HARDWARE_VERSION, true, false, false);
        add(info, GattUuids.SERIAL, true, false, false);
        add(info, GattUuids.SYSTEM_ID, true, false, false);
        BluetoothGattService download = new BluetoothGattService(DOWNLOAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(download, GattUuids.DOWNLOAD_CONTROL, false, true, false);
        add(download, GattUuids.DOWNLOAD_DATA, false, false, true);
        BluetoothGattService fota = new BluetoothGattService(FOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(fota, GattUuids.FOTA_IDENTIFY, false, true, true);
        add(fota, GattUuids.FOTA_BLOCK, false, true, true);
        for (BluetoothGattService service : Arrays.asList(logger, info, download, fota)) {
            shadowGatt.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            if (characteristic.getDescriptor(CCC) != null) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        main.post(() -> shadowGatt.notifyConnection(address));
    }

    private void add(BluetoothGattService service, UUID uuid, boolean read, boolean write, boolean notify) {
        int properties = (read ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                | (write ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0)
                | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Characteristics start with an empty value; on Android a discovered characteristic's
        // getValue() gives null until a read or a notification sets it.
        characteristic.setValue(new byte[0]);
        if (notify) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    synchronized boolean owns(BluetoothGatt other) {
        return other != null && other == gatt;
    }

    /** The value the logger answers to a read of the characteristic. */
    synchronized byte[] read(UUID uuid) {
        if (eraseResult != 0) {
            status(eraseResult);
            eraseResult = 0;
        }
        if (GattUuids.TIME.equals(uuid)) {
            // Once written, TIME reads back the same seconds however long the test runs, where a
            // running clock would have moved on; only a configured logger whose clock was never
            // written follows the phone's wall clock.
            long now = configured ? (time != 0 ? time : System.currentTimeMillis() / 1000) : 0;
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) now).array();
        } else if (GattUuids.DEVICE_STATE.equals(uuid)) {
            return new byte[]{(byte) (logging ? 1 : 0)};
        } else if (GattUuids.ADVERTISEMENT_1.equals(uuid)) {
            return adv1.clone();
        } else if (GattUuids.ADVERTISEMENT_2.equals(uuid)) {
            return adv2.clone();
        } else if (GattUuids.ADVERTISEMENT_3.equals(uuid)) {
            return adv3.clone();
        } else if (GattUuids.TITLE.equals(uuid)) {
            return Arrays.copyOf(title.getBytes(StandardCharsets.US_ASCII), 20);
        } else if (GattUuids.TEXT_1.equals(uuid)) {
            return textChunk(0);
        } else if (GattUuids.TEXT_2.equals(uuid)) {
            return textChunk(1);
        } else if (GattUuids.TEXT_3.equals(uuid)) {
            return textChunk(2);
        } else if (GattUuids.TEXT_4.equals(uuid)) {
            return textChunk(3);
        } else if (GattUuids.BEACON_1.equals(uuid)) {
            return Arrays.copyOfRange(beacon(), 0, 20);
        } else if (GattUuids.BEACON_2.equals(uuid)) {
            return Arrays.copyOfRange(beacon(), 20, 28);
        } else if (GattUuids.FIRMWARE_VERSION.equals(uuid)) {
            return firmware.getBytes(StandardCharsets.US_ASCII);
        } else if (GattUuids.HARDWARE_VERSION.equals(uuid)) {
            return hardware.getBytes(StandardCharsets.US_ASCII);
        } else if (GattUuids.SERIAL.equals(uuid)) {
            return serial.getBytes(StandardCharsets.US_ASCII);
        } else if (GattUuids.SYSTEM_ID.equals(uuid)) {
            return systemId.clone();
        } else if (GattUuids.STATUS.equals(uuid)) {
            return new byte[]{(byte) (statuses.isEmpty() ? 0 : statuses.get(statuses.size() - 1))};
        }
        return new byte[0];
    }

    private byte[] textChunk(int index) {
        return Arrays.copyOfRange(Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 80), index * 20, index * 20 + 20);
    }

    /** BEACON_1 + BEACON_2: the summary, the firmware version (17-19), logging start (20-23) and stop (24-27). */
    private byte[] beacon() {
        byte[] bytes = new byte[28];
        System.arraycopy(summary, 0, bytes, 0, summary.length);
        String[] parts = firmware.replaceAll("[^\\d.]", "").split("\\.");
        for (int i = 0; i < 3 && i < parts.length; i++) {
            bytes[17 + i] = (byte) (parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]));
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(20, (int) loggingStart);
        buffer.putInt(24, (int) loggingStop);
        return bytes;
    }

    /** The app wrote a characteristic (after the write was acknowledged). */
    void write(UUID uuid, byte[] value) {
        value = value == null ? new byte[0] : value.clone();
        writes.add(new Write(uuid, value));
        synchronized (this) {
            if (GattUuids.TIME.equals(uuid)) {
                time = ByteBuffer.wrap(Arrays.copyOf(value, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                configured = configured || time != 0;
            } else if (GattUuids.DEVICE_STATE.equals(uuid)) {
                writeState(value.length > 0 && value[0] == 1);
            } else if (GattUuids.CONTROL.equals(uuid)) {
                control(value.length > 0 ? value[0] : -1);
            } else if (GattUuids.PIN.equals(uuid)) {
                pin(new String(value, StandardCharsets.US_ASCII).trim());
            } else if (GattUuids.ADVERTISEMENT_1.equals(uuid) && configurable()) {
                adv1 = value;
            } else if (GattUuids.ADVERTISEMENT_2.equals(uuid) && configurable()) {
                adv2 = value;
            } else if (GattUuids.ADVERTISEMENT_3.equals(uuid) && configurable()) {
                adv3 = value;
            } else if (GattUuids.TITLE.equals(uuid) && configurable()) {
                title = ascii(value);
            } else if (uuid.equals(GattUuids.TEXT_1) || uuid.equals(GattUuids.TEXT_2) || uuid.equals(GattUuids.TEXT_3)
                    || uuid.equals(GattUuids.TEXT_4)) {
                if (configurable()) {
                    int index = uuid.equals(GattUuids.TEXT_1) ? 0 : uuid.equals(GattUuids.TEXT_2) ? 1 : uuid.equals(GattUuids.TEXT_3) ? 2 : 3;
                    byte[] all = Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 80);
                    System.arraycopy(Arrays.copyOf(value, 20), 0, all, index * 20, 20);
                    text = ascii(all);
                }
            } else if (GattUuids.DOWNLOAD_CONTROL.equals(uuid) && value.length > 0 && value[0] == 1) {
                download();
            } else if (GattUuids.FOTA_IDENTIFY.equals(uuid)) {
                imageHeader(value);
            } else if (GattUuids.FOTA_BLOCK.equals(uuid)) {
                imageBlock(value);
            }
        }
    }

    private static String ascii(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }

    /** Configuration may change only while not logging (status 1) and with no stored data (status 2). */
    private boolean configurable() {
        if (logging) {
            status(1);
            return false;
        }
        if (!records.isEmpty()) {
            status(2);
            return false;
        }
        return true;
    }

    private void writeState(boolean start) {
        long now = System.currentTimeMillis() / 1000;
        if (start && !logging) {
            if (!configured) {
                status(18);
                return;
            }
            logging = true;
            loggingStart = now;
            loggingStop = 0;
        } else if (!start && logging) {
            logging = false;
            loggingStop = now;
        }
    }

    private void control(int code) {
        switch (code) {
            case 0x01: // delete the log data
                // erasing keeps the logger busy: the result (33 / 34) comes before it answers the next read
                if (logging || memoryFault) {
                    eraseResult = 34;
                } else {
                    records.clear();
                    Arrays.fill(summary, (byte) 0);
                    loggingStart = 0;
                    loggingStop = 0;
                    eraseResult = 33;
                }
                break;
            case 0x02: // reboot / find me: the logger blinks
                pings++;
                break;
            case 0x03: // firmware update: the logger resets into its update mode as a new logger (clock unset)
                if (comfort) {
                    status(42);
                    break;
                }
                // fall through
            case 0x04: // reset to a new logger
                if (logging || !records.isEmpty()) {
                    status(16);
                } else {
                    configured = false;
                    time = 0;
                    pin = "0000";
                    adv1 = new byte[]{10, 0};
                    adv2 = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                    adv3 = new byte[]{0, 1, (byte) 0xFF, 2, (byte) 0xFF};
                    title = "";
                    text = "";
                }
                break;
            case 0x05: // PIN change: old PIN, new PIN, new PIN follow on PIN
                pinChangeStep = 1;
                break;
            case 0x06: // control mode: ready for the update image header
                controlMode = true;
                status(31);
                break;
            case 0x07: // prepare the download of all records
            case 0x08: // ... of the records with a violation (events: shock, tilt, light, status)
                prepared = new ArrayList<>();
                synchronized (records) {
                    for (byte[] record : records) {
                        if (code == 0x07 || (record.length > 4 && (record[4] & 0xFF) >> 2 != 0)) {
                            prepared.add(record);
                        }
                    }
                }
                status(code == 0x07 ? 37 : prepared.isEmpty() ? 39 : 38);
                break;
            case 0x09:
            case 0x0A:
                comfort = code == 0x0A;
                status(comfort ? 41 : 40);
                break;
            default:
                break;
        }
    }

    private void pin(String value) {
        switch (pinChangeStep) {
            case 1:
                pinChangeStep = value.equals(pin) ? 2 : 0;
                if (pinChangeStep == 0) {
                    status(23);
                }
                break;
            case 2:
                newPin = value;
                pinChangeStep = 3;
                break;
            case 3:
                pinChangeStep = 0;
                if (value.equals(newPin) && value.length() > 0) {
                    pin = value;
                    status(26);
                } else {
                    status(24);
                }
                break;
            default:
                if (value.equals(pin)) {
                    wrongPins = 0;
                    authenticated = true;
                    status(25);
                } else {
                    wrongPins++;
                    status(wrongPins >= 5 ? 30 : wrongPins >= 3 ? 29 : 22);
                }
                break;
        }
    }

    /** DOWNLOAD_DATA: block 0 = [0][N][16 data], blocks 1..N-1 = [i][18 data], block N = [N][CRC32 of the data]. */
    private void download() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[4], 0, 4);
        List<byte[]> send = prepared != null ? prepared : new ArrayList<>(records);
        prepared = null;
        for (byte[] record : send) {
            data.write(record, 0, record.length);
        }
        int length = Math.max(16, data.size());
        int blocks = 1 + (length - 16 + 17) / 18;
        byte[] bytes = Arrays.copyOf(data.toByteArray(), 16 + (blocks - 1) * 18);
        for (int position = 0; position < blocks; position++) {
            ByteBuffer block = ByteBuffer.allocate(20);
            block.putShort((short) position);
            if (position == 0) {
                block.putShort((short) blocks);
                block.put(bytes, 0, 16);
            } else {
                block.put(bytes, 16 + (position - 1) * 18, 18);
            }
            notify(GattUuids.DOWNLOAD_DATA, block.array());
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ByteBuffer last = ByteBuffer.allocate(20);
        last.putShort((short) blocks);
        last.putInt((int) crc.getValue() ^ (noisyLink ? 1 : 0));
        notify(GattUuids.DOWNLOAD_DATA, last.array());
    }

    /** FOTA_IDENTIFY header (image bytes 4-11: version, length in 4-byte words, id): asks for block 0. */
    private void imageHeader(byte[] header) {
        if (header.length < 4) {
            return;
        }
        int words = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
        imageBlocks = words * 4 / 16;
        image = new byte[imageBlocks * 16];
        int version = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF;
        newFirmware = (version >> 8) + "." + ((version >> 4) & 0x0F) + "." + (version & 0x0F);
        requestBlock(0);
    }

    private String newFirmware;

    private void requestBlock(int index) {
        notify(GattUuids.FOTA_BLOCK, new byte[]{(byte) index, (byte) (index >> 8)});
    }

    /** FOTA_BLOCK [index LE][16 bytes]: stores it, asks for the next; after the last, reports its image type (0x0005 = taken). */
    private void imageBlock(byte[] value) {
        if (image == null || value.length < 18) {
            return;
        }
        int index = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        if (index >= imageBlocks) {
            return;
        }
        System.arraycopy(value, 2, image, index * 16, 16);
        if (index + 1 < imageBlocks) {
            requestBlock(index + 1);
        } else {
            receivedImage = image;
            image = null;
            byte[] identify = new byte[10];
            identify[8] = (byte) imageType;
            identify[9] = (byte) (imageType >> 8);
            notify(GattUuids.FOTA_IDENTIFY, identify);
            if (imageType != 0x0005) {
                return;
            }
            firmware = newFirmware;
            // the logger reboots into the new firmware, once its answers are out
            radio.schedule(this::dropLink, 500, TimeUnit.MILLISECONDS);
        }
    }

    /** Sends a STATUS notification. */
    public void status(int code) {
        statuses.add(code);
        notify(GattUuids.STATUS, new byte[]{(byte) code});
    }

    /** True if the app has enabled notifications of the characteristic on the running link (CCC descriptor). */
    public synchronized boolean notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        BluetoothGattDescriptor ccc = characteristic != null ? characteristic.getDescriptor(CCC) : null;
        return gatt != null && ccc != null && Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Sends a packet to the phone. Packets go over the air one at a time, as over a real link (a few in each
     * connection interval), not all at one instant: each arrives RADIO_MS after the one before it has arrived, or
     * RADIO_MS after it was sent if the air was free.
     */
    void onAir(Runnable packet) {
        synchronized (air) {
            air.add(packet);
            if (air.size() == 1) {
                radio.schedule(this::transmit, RADIO_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Delivers the packet at the head of the air, then starts the next one on its way. */
    private void transmit() {
        Runnable packet;
        synchronized (air) {
            packet = air.peek();
        }
        try {
            // a packet still in the air when its test ended is lost
            if (running && app == RuntimeEnvironment.getApplication()) {
                packet.run();
            }
        } finally {
            synchronized (air) {
                air.remove();
                if (!air.isEmpty()) {
                    radio.schedule(this::transmit, RADIO_MS, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Sends a notification over the air: it arrives RADIO_MS later, in order, if the app enabled it on the
     * characteristic (CCC descriptor) by then.
     */
    public void notify(UUID uuid, byte[] value) {
        onAir(() -> {
            BluetoothGatt link;
            BluetoothGattCharacteristic characteristic;
            synchronized (this) {
                if (!notifying(uuid)) {
                    return;
                }
                link = gatt;
                characteristic = characteristics.get(uuid);
            }
            characteristic.setValue(value);
            ((ShadowBluetoothGatt) Shadow.extract(link)).getGattCallback().onCharacteristicChanged(link, characteristic, value);
        });
    }
}
