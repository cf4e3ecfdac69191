/*
 * Singleton that drives one Bluetooth LE link to a logger device through RxAndroidBle. It scans
 * and runs classic discovery, connects and bonds, reads the device's characteristics into a
 * BleDeviceInfo, and writes configuration, control values, PIN and time. It also downloads the log
 * data and serves firmware image blocks on request. Results are never returned: they are posted as
 * events on the app's main-thread bus. Every Rx subscription is kept in a list for its concern, so
 * unsubscribeAll can cancel a concern as a group. create(Context) must run before getInstance, and
 * connect must have delivered a connection before any method that reads or writes a
 * characteristic.
 */
package com.dorravex.bosch.tdl.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.uuid.GattUuids;
import com.dorravex.bosch.tdl.model.AdvertisementParser;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.model.EventRecord;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.events.DownloadEvent;
import com.dorravex.bosch.tdl.events.ErrorEvent;
import com.dorravex.bosch.tdl.export.CsvExportTask;
import com.dorravex.bosch.tdl.receiver.BluetoothDeviceReceiver;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.settings.presetedit.PresetEditor;
import com.dorravex.bosch.tdl.util.ByteUtils;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.util.MainThreadBus;
import com.dorravex.bosch.tdl.util.StatusCodes;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.FirmwareActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.dorravex.bosch.tdl.views.fragments.FirmwareAvailable;
import com.dorravex.bosch.tdl.views.fragments.FirmwareTransmitting;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.MultipleAssignmentSubscription;

public class FirmwareBleManager {
    private static final String TAG = "l1";
    @SuppressLint("StaticFieldLeak")
    private static FirmwareBleManager instance;
    private BleDeviceInfo device;
    private Context appContext;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDeviceReceiver bluetoothReceiver;
    private Handler handler;
    /**
     * Each list holds the live subscriptions of one concern. unsubscribeAll cancels and empties a
     * list, and a list is emptied that way before a replacing subscription of the same kind is
     * added.
     */
    private List<Subscription>  connectionStateSubs, scanSubs, connectSubs, statusSubs, downloadSubs,
                                imageBlockSubs, identifySubs;
    private RxBleClient bleClient;
    private MainThreadBus eventBus;
    private RxBleConnection connection;
    private String targetDeviceId;
    /**
     * connected turns true once openScreen's read of the device finishes. disconnected marks a
     * drop of a link that had reached that point. updating follows status codes 25 and 22.
     * transmitting is set by startFirmwareUpdate and used up by the next openScreen.
     * receiverRegistered lets unregisterReceiver run more than once.
     */
    private boolean connected, disconnected, updating, transmitting, receiverRegistered;
    /**
     * Firmware image bytes, read lazily by sendHeader and served in 16-byte blocks; set back to
     * null on connect and when the identify notification reports image type 0x5.
     */
    private byte[] firmwareImage;
    /**
     * Download blocks keyed by position, created anew when block 0 arrives.
     */
    private SparseArray<List<Byte>> receivedBlocks;
    /**
     * Position of the last download block, the one that carries the CRC.
     */
    private int blockCount;
    /**
     * Set of status codes seen since the last clear. Most commands clear it before they write, so
     * afterwards it holds only the codes that answered that command.
     */
    private SparseBooleanArray seenErrorCodes;

    /**
     * Only stored and read back for callers; nothing in this class computes it.
     */
    private int progress;
    private FrequencySetting configuration;
    private List<ChangeSetupAdapter.SetupItem> presetRows;
    /**
     * Pending result emitters for a login or PIN change. The status listener completes one on its
     * matching codes and then drops it.
     */
    private ResultEmitter loginRequest, pinChangeRequest;
    private PresetEditor presetEditor;

    /**
     * Collects the Bluetooth adapter, the app's event bus and an RxBleClient, and starts with
     * empty subscription lists. The handler binds to the looper of the creating thread.
     */
    private FirmwareBleManager(Context context) {
        BluetoothManager bluetoothManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
        bluetoothAdapter = bluetoothManager.getAdapter();
        handler = new MessageHandler();
        connectionStateSubs = new LinkedList<>();
        scanSubs = new LinkedList<>();
        connectSubs = new LinkedList<>();
        statusSubs = new LinkedList<>();
        downloadSubs = new LinkedList<>();
        imageBlockSubs = new LinkedList<>();
        identifySubs = new LinkedList<>();
        // Only the application context is kept in appContext, so the static instance outlives the
        // screens and is used to start activities and register the receiver.
        appContext = context.getApplicationContext();
        bluetoothReceiver = new BluetoothDeviceReceiver();
        eventBus = (MainThreadBus) ((BoschApp) context.getApplicationContext()).getBus();
        bleClient = RxBleClient.create(context);
        seenErrorCodes = new SparseBooleanArray();
        progress = 0;
        configuration = null;
        presetRows = new ArrayList<>();
        presetEditor = null;
    }

    /**
     * Synchronized lazy creation: only the first call's context is used, and later calls return
     * the same instance.
     */
    public static synchronized FirmwareBleManager create(Context context) {
        if (null == instance) {
            instance = new FirmwareBleManager(context);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until create(Context) has run once.
     */
    public static synchronized FirmwareBleManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You need to call getInstance(Context) first...");
        }
        return instance;
    }


    /**
     * Listens for the start and end of classic discovery and for bond state changes, and sets the
     * flag that unregisterReceiver checks.
     */
    private void registerReceiver () {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        appContext.registerReceiver(bluetoothReceiver, intentFilter);
        receiverRegistered = true;
    }

    /**
     * True only when the image file's version equals the connected device's version; device must
     * not be null.
     */
    private boolean isFirmwareCurrent() {
        long deviceVersion = device.getVersionCode();
        long fileVersion = FileUtils.getFirmwareVersion(appContext);

        return fileVersion == deviceVersion;
    }

    private void unregisterReceiver () {
        // openScreen has already unregistered it when the link drops later
        if (receiverRegistered) {
            receiverRegistered = false;
            appContext.unregisterReceiver(bluetoothReceiver);
        }
    }

    /**
     * Flags transmitting so the next openScreen, after the device reconnects, opens the
     * transmitting screen, then writes control value 3.
     */
    public void startFirmwareUpdate(int controlId) {
        transmitting = true;
        writeControlValue(controlId, (byte)3);
    }

    public void setControlMode(int controlId) {
        writeControlValue(controlId, (byte) 6);
    }

    /**
     * Cancels every subscription group except scanning and resets the link flags and device. The
     * connection field, targetDeviceId and transmitting are left as they are.
     */
    public void clearState() {
        unsubscribeAll(imageBlockSubs);
        unsubscribeAll(identifySubs);
        unsubscribeAll(downloadSubs);
        unsubscribeAll(statusSubs);
        unsubscribeAll(connectionStateSubs);
        unsubscribeAll(connectSubs);
        connected = false;
        disconnected = false;
        updating = false;
        device = null;

    }

    /**
     * Handles only message 0, which startDiscovery posts one second later to start a BLE scan.
     * startScan removes any pending 0 message, so a scan started directly is not followed by a
     * second one.
     */
    private static class MessageHandler extends Handler {
        /**
         * The no-argument Handler constructor binds to the calling thread's Looper and throws if
         * that thread has none.
         */
        MessageHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    instance.startScan();

                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }


    public BleDeviceInfo getDevice() {
        return device;
    }

    public FrequencySetting getConfiguration() {
        return configuration;
    }

    public PresetEditor getPresetEditor() {
        return presetEditor;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isBluetoothEnabled() {
        // False when the device has no Bluetooth adapter at all.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isScanning() {
        // a scan that failed has ended its subscription
        return scanSubs.size() != 0 && !scanSubs.get(0).isUnsubscribed();
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Stops the receiver and any scan, reads all device characteristics, and only then subscribes
     * to status notifications and picks the screen. Status listening therefore starts only after a
     * full read has succeeded.
     */
    public void openScreen() {
        unregisterReceiver();

        stopScan();
        readDeviceInfo(() -> {
            subscribeStatusNotifications();
            connected = true;
            disconnected = false;
            FileUtils.readFirmwareImage(appContext);
            Intent intent;
            // A configured device goes straight to ConnectedActivity, whatever the firmware
            // versions.
            if (device.isConfigured()) {
                intent = new Intent(appContext, ConnectedActivity.class);
            } else {
                intent = new Intent(appContext, FirmwareActivity.class);
                // The update offer appears only when no target device is set and the file is
                // strictly newer; file version 5 against device version 4 gives FirmwareAvailable.
                if (TextUtils.isEmpty(targetDeviceId) && isFirmwareNewer()) {
                    intent.putExtra("ARG_SUB_FRAGMENT", FirmwareAvailable.class.getCanonicalName());
                } else if (transmitting) {
                    intent.putExtra("ARG_SUB_FRAGMENT", FirmwareTransmitting.class.getCanonicalName());
                    // Cleared here so the transmitting screen opens only on the first reconnect
                    // after startFirmwareUpdate.
                    transmitting = false;
                } else {
                    // Otherwise initial setup opens. If a target device is set and its version
                    // still differs from the file, event 54 is posted and no screen is started.
                    intent = new Intent(appContext, InitialSetupActivity.class);
                    if (targetDeviceId != null) {
                        if (!isFirmwareCurrent()) {
                            eventBus.post(new BluetoothEvent(54));
                            return;
                        }
                        // Target set and versions equal: the update is reported as successful to
                        // the setup screen.
                        intent.putExtra("updateSuccess", true);
                    }
                }
            }
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK;
            // SINGLE_TOP reuses the screen when it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            eventBus.post(new BluetoothEvent(8));
            appContext.startActivity(intent);
        });
    }

    /**
     * Cancels a pending delayed scan, then starts a scan filtered to the device service unless one
     * is running. Each result becomes a BleDeviceInfo stamped with the current time and posted as
     * event 5.
     */
    public void startScan () {
        handler.removeMessages(0);
        if (!isScanning()) {
            // Removes an ended earlier subscription before adding the new one, so the list holds
            // at most one entry.
            stopScan();
            scanSubs.add(bleClient.scanBleDevices(GattUuids.SERVICE)
                    .subscribe(result -> {
                                BleDeviceInfo device = BleDeviceInfo.fromScanResult(result, AdvertisementParser.parse(result.getScanRecord()));
                                device.setTimestamp(new Date().getTime());
                                eventBus.post(new BluetoothEvent(5, device));
                            },
                            e -> {
                            }));
        }
    }

    /**
     * Runs on status 31. It works only while firmwareImage is null, so the header goes out once
     * until connect or an identify of type 0x5 clears the image.
     */
    public void sendHeader() {
        if(firmwareImage == null) {
            firmwareImage = FileUtils.readFirmwareImage(appContext);
            if(firmwareImage != null) {
                // copyOfRange with end 12 gives the eight bytes at offsets 4 to 11.
                byte[] imageHeader = Arrays.copyOfRange(firmwareImage, 4, 12);
                LogUtils.logDebug(TAG, "Header send: " + ByteUtils.toHex(imageHeader));
                // High connection priority is requested first, and the header write to the
                // identify characteristic starts only after that request completes.
                connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH, 1L, TimeUnit.MILLISECONDS).subscribe(() -> {
                    connection.writeCharacteristic(GattUuids.FOTA_IDENTIFY, imageHeader).subscribe();
                }, e -> {});
            }
        }

    }
    /**
     * Starts classic discovery with the receiver listening and schedules the BLE scan through
     * message 0 one second later.
     */
    public void startDiscovery() {
        registerReceiver();
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.startDiscovery();
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    public void stopScan() {
        unsubscribeAll(scanSubs);
    }

    /**
     * Writes only the current time. combineLatest over a single write emits once when it
     * completes; event 43 means success and 44 means failure.
     */
    public void writeDeviceInfo () {
        seenErrorCodes.clear();
        List<Observable<byte[]>> writeList = new ArrayList<>();
        writeList.add(connection.writeCharacteristic(GattUuids.TIME, ByteUtils.timeBytes()));

        Observable.combineLatest(writeList, results -> null)
                .subscribe(result -> eventBus.post(new BluetoothEvent(43)),
                        e -> eventBus.post(new BluetoothEvent(44)));
    }

    /**
     * The download listener is set up before control byte 1 is written, so the first data block
     * cannot arrive before there is a subscriber. A failed write posts DownloadEvent 3.
     */
    public void startDownload() {
        seenErrorCodes.clear();
        subscribeDownloadNotifications();
        connection.writeCharacteristic(GattUuids.DOWNLOAD_CONTROL, new byte[] {(byte) 1})
                .subscribe(readBytes -> {
                }, e -> {
                    eventBus.post(new DownloadEvent(3, 0));
                    LogUtils.logDebug(TAG, "Error while download start", e);
                });
    }


    public int getProgress() {
        return progress;
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so this returns the highest code seen,
     * not the latest. With 9 and 34 seen it returns 34; with none seen it returns 0.
     */
    public int getLastErrorCode() {
        int code = 0;
        if(seenErrorCodes != null && seenErrorCodes.size() > 0) {
            code = seenErrorCodes.keyAt(seenErrorCodes.size()-1);
        }
        return code;
    }

    public List<ChangeSetupAdapter.SetupItem> getPresetRows() {
        return presetRows;
    }

    /**
     * Strictly greater: equal versions give false. device must not be null.
     */
    public boolean isFirmwareNewer() {
        long deviceVersion = device.getVersionCode();
        long fileVersion = FileUtils.getFirmwareVersion(appContext);


        return fileVersion > deviceVersion;
    }


    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.cancelDiscovery();
    }

    /**
     * Also clears transmitting, so a later openScreen does not show the transmitting screen.
     */
    public void clearTarget() {
        targetDeviceId = null;
        transmitting = false;
    }

    /**
     * Replaces any earlier connection attempt and connection-state listener for the given device.
     * When the link comes up it either starts bonding or, if the device is already bonded, calls
     * openScreen.
     */
    public void connect(BleDeviceInfo device) {
        // Above API 25 scanning stops before connecting; on older versions it stops only once the
        // link is up or has failed.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            stopScan();
        }
        // Dropped so sendHeader reads the image afresh on this connection.
        firmwareImage = null;
        this.device = device;
        final RxBleDevice bleDevice = bleClient.getBleDevice(this.device.getAddress());
        // On API 23 and lower any existing bond is removed first, so bonding starts over after the
        // link is up.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            removeBond(bleDevice.getBluetoothDevice());
        }

        unsubscribeAll(connectionStateSubs);
        connectionStateSubs.add(bleDevice.observeConnectionStateChanges()
                .doOnUnsubscribe(() -> LogUtils.logDebug(TAG, "Connection disconnected"))
                .doOnSubscribe(() -> LogUtils.logDebug(TAG, "Activate Connection Change Listener"))
                .subscribe(rxBleConnectionState -> {
                    // A DISCONNECTED state counts as a drop only after openScreen has finished; it
                    // then clears updating and posts event 9.
                    if (connected && rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                        updating = false;
                        disconnected = true;
                        unregisterReceiver();
                        eventBus.post(new BluetoothEvent(9));
                    }
                    // Every state change, not only a disconnect, cancels the status listener;
                    // openScreen sets it up again.
                    unsubscribeAll(statusSubs);
                    LogUtils.logDebug(TAG, rxBleConnectionState.toString());
                }, throwable -> {
                    if (connected) {
                        disconnected = true;
                        eventBus.post(new BluetoothEvent(9));
                    }
                    LogUtils.logDebug(TAG, throwable.getMessage());
                }));


        // autoConnect false asks for a direct connection attempt.
        Observable<RxBleConnection> observableConnection = bleDevice.establishConnection(false);

        // Cancelling the earlier establishConnection subscription closes that link in
        // RxAndroidBle, so only one link is kept.
        unsubscribeAll(connectSubs);

        connectSubs.add(observableConnection
                .doOnSubscribe(() -> LogUtils.logDebug(TAG, "Start connection"))
                .subscribe(rxBleConnection -> {
                            stopScan();
                            LogUtils.logDebug(TAG, "Connection established");
                            // Stored for every later read and write; the methods below use it
                            // without a null check.
                            connection = rxBleConnection;

                            // If the device is not bonded, bonding starts and openScreen is not
                            // called here.
                            if (bleDevice.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                                LogUtils.logDebug(TAG, "not bonded");
                                bleDevice.getBluetoothDevice().createBond();
                            } else {
                                LogUtils.logDebug(TAG, "bonded");

                                openScreen();
                            }
                        }
                        , throwable -> {
                            // A failed or dropped connection attempt stops the scan and posts
                            // CONNECT_ERROR.
                            stopScan();
                            eventBus.post(new ErrorEvent(ErrorEvent.ErrorState.CONNECT_ERROR));
                        }));

    }

    public void setControlValue(int controlId) {
        writeControlValue(controlId, (byte) 1);
    }

    /**
     * Second step of the reset (801) and update (901) handshakes, after logging was stopped and
     * the log data deleted: 901 starts the firmware update, any other id resets the device.
     */
    public void confirmControlValue(int controlId) {
        // The update id goes through startFirmwareUpdate, which writes 3 and sets transmitting;
        // every other id writes 4.
        if (901 == controlId) {
            startFirmwareUpdate(controlId);
        } else {
            writeControlValue(controlId, (byte) 4);
        }
    }

    /**
     * Writes 0 to the device state characteristic and the value to the control characteristic.
     * combineLatest emits once both writes have completed, and event 10 then reports the control
     * id. Errors are only logged.
     */
    private void writeControlValue (final int controlId, final byte value) {
        List<Observable<byte[]>> writeList = new ArrayList<>();
        writeList.add(connection.writeCharacteristic(GattUuids.DEVICE_STATE, new byte[]{(byte) 0}));
        writeList.add(connection.writeCharacteristic(GattUuids.CONTROL, new byte[]{value}));

        Observable.combineLatest(writeList, results ->null)
                .subscribe(result -> {
                            // Only control id 1007 with value 1 waits and rereads the device, so
                            // it can report a failed log delete as event 11.
                            if(1007 == controlId && 1 == value) {
                                try {
                                    // The 500 ms sleep blocks whichever thread delivers the write
                                    // result.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    LogUtils.logError(TAG, "Error while waiting...", e);
                                }
                                // Status code 34 reports that deleting the log data failed; readDeviceInfo
                                // clears the codes seen, so one seen during the wait is taken first
                                boolean deleteFailed = seenErrorCodes.get(34);
                                readDeviceInfo(() -> {
                                    if(deleteFailed || seenErrorCodes.get(34)) {
                                        eventBus.post(new BluetoothEvent(11, controlId));
                                    } else {
                                        eventBus.post(new BluetoothEvent(10, controlId));
                                    }
                                    seenErrorCodes.clear();
                                    LogUtils.logDebug(TAG, "Control-Value successful set to " + value);
                                });
                            } else {
                                eventBus.post(new BluetoothEvent(10, controlId));
                                LogUtils.logDebug(TAG, "Control-Value successful set to " + value);
                            }

                        },
                        e -> LogUtils.logDebug(TAG, "Error while setting control value (" + value + ")..."));
    }

    /**
     * Cancels both firmware-update listeners; their unsubscribe hook restores balanced priority.
     * Also clears the target and the transmitting flag.
     */
    public void stopFirmwareUpdate() {
        unsubscribeAll(identifySubs);
        unsubscribeAll(imageBlockSubs);
        clearTarget();
    }

    /**
     * When enabled, stops the download listener and answers the device's image block requests and
     * identify reports. When disabled, cancels both of those listeners.
     */
    public void setFotaMode (boolean enable) {
        if(enable) {
            unsubscribeAll(downloadSubs);
            // One list is shared by every block request and cleared at the start of each.
            final List<Byte> imageBlock = new LinkedList<>();
            imageBlockSubs.add(connection.setupNotification(GattUuids.FOTA_BLOCK)
                    .doOnNext(notificationObservable -> LogUtils.logDebug(TAG, "FOTA Image Block subscription successful"))
                    .doOnUnsubscribe(() -> LogUtils.logDebug(TAG, "FOTA Image Block unsubscribe successful"))
                    .flatMap(notificationObservable -> notificationObservable)
                    .subscribe(bytes -> {
                        imageBlock.clear();
                        // A request needs at least two bytes and a loaded image, otherwise it is
                        // skipped without a reply.
                        if (bytes == null || bytes.length < 2 || firmwareImage == null) {
                            LogUtils.logDebug(TAG, "Image block request ignored");
                            return;
                        }
                        // The block number is read from the request bytes in little-endian order.
                        int blockNumber = ByteUtils.toInt(bytes, ByteOrder.LITTLE_ENDIAN);
                        // The product is taken as long to avoid int overflow. A 4096-byte image
                        // has blocks 0 to 255, so a request for 256 is rejected.
                        if (blockNumber < 0 || (long) blockNumber * 16 >= firmwareImage.length) {
                            LogUtils.logDebug(TAG, "Image block request out of range: " + blockNumber);
                            return;
                        }

                        // copyOfRange pads past the end with zeros. In a 4100-byte image, block
                        // 256 covers offsets 4096 to 4111: four image bytes followed by twelve
                        // zeros.
                        byte[] blockBytes = Arrays.copyOfRange(firmwareImage, (blockNumber * 16), ((blockNumber + 1) * 16));
                        // The reply echoes the first two request bytes and then the 16 image
                        // bytes, 18 bytes in all.
                        imageBlock.add(bytes[0]);
                        imageBlock.add(bytes[1]);
                        for (byte blockByte : blockBytes) {
                            imageBlock.add(blockByte);
                        }

                        byte[] toSend = ByteUtils.toByteArray(imageBlock, 0, imageBlock.size());
                        LogUtils.logDebug(TAG, "Image block send: " + ByteUtils.toHex(toSend));
                        connection.writeCharacteristic(GattUuids.FOTA_BLOCK, toSend)
                                .subscribe();

                        eventBus.post(new BluetoothEvent(51));
                    }, e -> LogUtils.logError(TAG, "Error in Image Block", e)));

            // doOnUnsubscribe sets balanced priority again whenever this listener is cancelled,
            // which undoes the high priority from sendHeader.
            identifySubs.add(connection.setupNotification(GattUuids.FOTA_IDENTIFY)
                    .doOnNext(notificationObservable -> LogUtils.logDebug(TAG, "FOTA Image Identify subscription successful"))
                    .doOnUnsubscribe(() -> {
                        LogUtils.logDebug(TAG, "FOTA Image Identify unsubscribe successful");
                        connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, 1L, TimeUnit.MILLISECONDS).subscribe(() -> {}, e -> {});
                    })
                    .flatMap(notificationObservable -> notificationObservable)
                    .subscribe(bytes -> {
                        LogUtils.logDebug(TAG, "Identify Request: " + ByteUtils.toHex(bytes));
                        // The first eight bytes are skipped, then an unsigned 16-bit little-endian
                        // image type is read.
                        ByteBuffer imageIdentification = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                        imageIdentification.getDouble();
                        int imageType = imageIdentification.getShort() & 0xFFFF;

                        if (imageType != 0x5) {
                            // Any other type is reported in hex, zero-padded to four digits; type
                            // 0x1A is posted as "0x001A".
                            String imageToUpdateType = Integer.toHexString(imageType).toUpperCase();
                            while (imageToUpdateType.length() < 4) {
                                imageToUpdateType = "0" + imageToUpdateType;
                            }
                            eventBus.post(new BluetoothEvent(52, "0x" + imageToUpdateType));
                        } else {
                            connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, 1L, TimeUnit.MILLISECONDS).subscribe(() -> {}, e -> {});
                            // Type 0x5 ends the transfer: priority is lowered, and the image is
                            // dropped so the next status 31 reads it again.
                            firmwareImage = null;
                            eventBus.post(new BluetoothEvent(53));
                        }

                    }, e -> LogUtils.logError(TAG, "Error in Image Identify", e)));
        } else {
            unsubscribeAll(imageBlockSubs);
            unsubscribeAll(identifySubs);
        }
    }

    /**
     * Writes control byte 0x05, then the current code, then the new PIN twice, each write starting
     * only after the one before it succeeds. Any failed step posts event 45. The outcome of the
     * change arrives as status code 23, 24 or 26, which completes the emitter.
     */
    public void changePin (DeviceSettings settings, int requestPin) {
        seenErrorCodes.clear();
        // The emitter is in place before the PIN change goes out, so a quick answer of the logger finds it.
        MultipleAssignmentSubscription changePinSubscription = new MultipleAssignmentSubscription();
        pinChangeRequest = new ResultEmitter(eventBus, requestPin, changePinSubscription);
        changePinSubscription.set(connection.writeCharacteristic(GattUuids.CONTROL, new byte[] {0x05})
                .subscribe(readBytes -> {
                    connection.writeCharacteristic(GattUuids.PIN, settings.getCodeBytes())
                            .subscribe(readBytes1 -> {
                                connection.writeCharacteristic(GattUuids.PIN, settings.getNewPinBytes())
                                        .subscribe(readBytes2 -> {
                                            connection.writeCharacteristic(GattUuids.PIN, settings.getNewPinBytes())
                                                    .subscribe(readBytes3 -> {
                                                    }, e -> {
                                                        LogUtils.logDebug(TAG, "Error while changing PIN (set new pin 2)");
                                                        eventBus.post(new BluetoothEvent(45));
                                                    });
                                        }, e -> {
                                            LogUtils.logDebug(TAG, "Error while changing PIN (set new pin 1)");
                                            eventBus.post(new BluetoothEvent(45));
                                        });
                            }, e -> {
                                LogUtils.logDebug(TAG, "Error while changing PIN (set old pin)");
                                eventBus.post(new BluetoothEvent(45));
                            });
                }, e -> {
                    LogUtils.logDebug(TAG, "Error while changing PIN (set control)");
                    eventBus.post(new BluetoothEvent(45));
                }));
    }

    public void setComfortModeEnabled(boolean enableComfortMode) {
        seenErrorCodes.clear();
        List<Observable<byte[]>> writeList = new ArrayList<>();
        // 0x0a enables comfort mode and 0x09 disables it; the result of the write is ignored.
        byte[] controlBytes = enableComfortMode ? new byte[] {0x0a} : new byte[] {0x09};
        writeList.add(connection.writeCharacteristic(GattUuids.CONTROL, controlBytes));

        Observable.combineLatest(writeList, results -> null).subscribe(result -> {
        }, e -> {
        });

    }

    /**
     * Calls the hidden BluetoothDevice.removeBond method through reflection. Any exception is
     * swallowed, and null is returned in that case.
     */
    private Object removeBond(BluetoothDevice bluetoothDevice) {
        Object result = null;
        try {
            Method removeBond = bluetoothDevice.getClass().getMethod("removeBond", null);
            result =  removeBond.invoke(bluetoothDevice, null);
        } catch(Exception e) {}
        return result;
    }

    public boolean isTargetDevice(BleDeviceInfo device) {
        // False when no target is set, since equals(null) is false; device must not be null.
        return device.getAddress().equals(this.targetDeviceId);

    }

    /**
     * Writes the three advertisement values, the title and the four text chunks when present, and
     * the time, all in parallel. On success it writes control value 2 and copies the new name and
     * model into the cached device, so screens match without a new read. Event 43 or 44 reports
     * the outcome.
     */
    public void writeConfiguration(final DeviceSettings settings) {
        seenErrorCodes.clear();
        List<Observable<byte[]>> writeList = new ArrayList<>();
        writeList.add(connection.writeCharacteristic(GattUuids.ADVERTISEMENT_1, settings.getTimeBytes()));
        writeList.add(connection.writeCharacteristic(GattUuids.ADVERTISEMENT_2, settings.getRangeBytes()));
        writeList.add(connection.writeCharacteristic(GattUuids.ADVERTISEMENT_3, settings.getLevelBytes()));
        if (settings.hasTitle()) {
            writeList.add(connection.writeCharacteristic(GattUuids.TITLE, settings.getTitleBytes()));
        }

        if (settings.hasText()) {
            // getTextChunks must return at least four chunks here and again below.
            List<byte[]> bytes = settings.getTextChunks();
            writeList.add(connection.writeCharacteristic(GattUuids.TEXT_1, bytes.get(0)));
            writeList.add(connection.writeCharacteristic(GattUuids.TEXT_2, bytes.get(1)));
            writeList.add(connection.writeCharacteristic(GattUuids.TEXT_3, bytes.get(2)));
            writeList.add(connection.writeCharacteristic(GattUuids.TEXT_4, bytes.get(3)));
        }

        writeList.add(connection.writeCharacteristic(GattUuids.TIME, ByteUtils.timeBytes()));

        Observable.combineLatest(writeList, results -> null)
                .subscribe(result -> {
                    writeControlValue(0, (byte) 2);
                    device.setName(settings.getTitle());
                    if (settings.hasText()) {
                        List<byte[]> bytes = settings.getTextChunks();
                        // Chunks land at fixed 20-byte offsets, the same layout readDeviceInfo
                        // uses; four 20-byte chunks make an 80-byte model.
                        byte[] model = new byte[bytes.get(0).length + bytes.get(1).length + bytes.get(2).length + bytes.get(3).length];
                        System.arraycopy(bytes.get(0), 0, model, 0, bytes.get(0).length);
                        System.arraycopy(bytes.get(1), 0, model, 20, bytes.get(1).length);
                        System.arraycopy(bytes.get(2), 0, model, 40, bytes.get(2).length);
                        System.arraycopy(bytes.get(3), 0, model, 60, bytes.get(3).length);
                        device.setModel(model);

                    }
                    eventBus.post(new BluetoothEvent(43));
                }, e -> eventBus.post(new BluetoothEvent(44)));
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFrequencySetting(FrequencySetting configuration) {
        this.configuration = configuration;
    }

    public void setPresetRows(List<ChangeSetupAdapter.SetupItem> presetRows, PresetEditor presetEditor) {
        this.presetRows = presetRows;
        this.presetEditor = presetEditor;
    }

    /**
     * Writes the code to the PIN characteristic. Success or failure arrives as status code 22, 25,
     * 29 or 30, which completes loginRequest; a write error is only logged.
     */
    public void login(DeviceSettings settings, int requestPin) {
        seenErrorCodes.clear();
        // The emitter is in place before the PIN goes out, so a quick answer of the logger finds it.
        MultipleAssignmentSubscription loginSubscription = new MultipleAssignmentSubscription();
        loginRequest = new ResultEmitter(eventBus, requestPin, loginSubscription);
        loginSubscription.set(connection.writeCharacteristic(GattUuids.PIN, settings.getCodeBytes())
                .subscribe(readBytes -> {
                }, e -> LogUtils.logDebug(TAG, "Error while login.")));
    }

    /**
     * Reads fifteen characteristics. combineLatest calls the combiner once every read has emitted,
     * and the combiner decodes results by index, so the order of the adds must match the indexes
     * below. It clears seenErrorCodes first, so codes seen before the call are lost.
     */
    public void readDeviceInfo(final Runnable afterEvent) {
        seenErrorCodes.clear();
        List<Observable<byte[]>> readList = new ArrayList<>();
        readList.add(connection.readCharacteristic(GattUuids.DEVICE_STATE));
        readList.add(connection.readCharacteristic(GattUuids.ADVERTISEMENT_1));
        readList.add(connection.readCharacteristic(GattUuids.BEACON_1));
        readList.add(connection.readCharacteristic(GattUuids.BEACON_2));
        readList.add(connection.readCharacteristic(GattUuids.ADVERTISEMENT_2));
        readList.add(connection.readCharacteristic(GattUuids.ADVERTISEMENT_3));
        readList.add(connection.readCharacteristic(GattUuids.TEXT_1));
        readList.add(connection.readCharacteristic(GattUuids.TEXT_2));
        readList.add(connection.readCharacteristic(GattUuids.TEXT_3));
        readList.add(connection.readCharacteristic(GattUuids.TEXT_4));
        readList.add(connection.readCharacteristic(GattUuids.TIME));
        readList.add(connection.readCharacteristic(GattUuids.FIRMWARE_VERSION));
        readList.add(connection.readCharacteristic(GattUuids.HARDWARE_VERSION));
        readList.add(connection.readCharacteristic(GattUuids.SERIAL));
        readList.add(connection.readCharacteristic(GattUuids.SYSTEM_ID));

        Observable.combineLatest(readList
                        , results -> {
                            byte[] state = ByteUtils.toBytes(results[0]);
                            byte[] advertisement1 = ByteUtils.toBytes(results[1]);
                            byte[] beacon1 = ByteUtils.toBytes(results[2]);
                            byte[] beacon2 = ByteUtils.toBytes(results[3]);
                            byte[] advertisement2 = ByteUtils.toBytes(results[4]);
                            byte[] advertisement3 = ByteUtils.toBytes(results[5]);
                            byte[] textPart1 = ByteUtils.toBytes(results[6]);
                            byte[] textPart2 = ByteUtils.toBytes(results[7]);
                            byte[] textPart3 = ByteUtils.toBytes(results[8]);
                            byte[] textPart4 = ByteUtils.toBytes(results[9]);
                            byte[] time = ByteUtils.toBytes(results[10]);
                            byte[] fwVersion = ByteUtils.toBytes(results[11]);
                            byte[] hwVersion = ByteUtils.toBytes(results[12]);
                            byte[] serial = ByteUtils.toBytes(results[13]);
                            byte[] systemId = ByteUtils.toBytes(results[14]);

                            // The first byte of the state characteristic, unsigned, is stored as
                            // the connection state.
                            device.setConnectionState(state[0] & 0xff);
                            device.setFirmwareVersion(fwVersion);
                            device.setHardwareVersion(hwVersion);
                            device.setSerial(serial);
                            device.setHexPayload(systemId);

                            // The two beacon values are joined in read order into one array.
                            byte[] beaconBytes = new byte[beacon1.length + beacon2.length];
                            System.arraycopy(beacon1, 0, beaconBytes, 0, beacon1.length);
                            System.arraycopy(beacon2, 0, beaconBytes, beacon1.length, beacon2.length);
                            device.setBeaconBytes(beaconBytes);

                            // The three advertisement values are joined end to end in read order.
                            byte[] advertisementBytes = new byte[advertisement1.length + advertisement2.length + advertisement3.length];
                            System.arraycopy(advertisement1, 0, advertisementBytes, 0, advertisement1.length);
                            System.arraycopy(advertisement2, 0, advertisementBytes, advertisement1.length, advertisement2.length);
                            System.arraycopy(advertisement3, 0, advertisementBytes, (advertisement1.length + advertisement2.length), advertisement3.length);
                            device.setAdvertisementBytes(advertisementBytes);

                            // The text parts are placed at offsets 0, 20, 40 and 60, as
                            // writeConfiguration does.
                            byte[] model = new byte[textPart1.length + textPart2.length + textPart3.length + textPart4.length];


                            System.arraycopy(textPart1, 0, model, 0, textPart1.length);
                            System.arraycopy(textPart2, 0, model, 20, textPart2.length);
                            System.arraycopy(textPart3, 0, model, 40, textPart3.length);
                            System.arraycopy(textPart4, 0, model, 60, textPart4.length);
                            device.setModel(model);
                            device.checkNonZero(time);
                            LogUtils.logDebug(TAG, "Fallback FW: " + device.getBeaconData().getVersion());


                            return null;
                        })
                .subscribe(result -> {
                            // A caller's follow-up runs instead of the generic event 13; a failed
                            // read posts CONNECT_ERROR.
                            if (afterEvent != null) {
                                afterEvent.run();
                            } else {
                                eventBus.post(new BluetoothEvent(13));
                            }
                        },
                        e -> eventBus.post(new ErrorEvent(ErrorEvent.ErrorState.CONNECT_ERROR)));
    }

    /**
     * Writes the command to the device state characteristic and then runs afterEvent. The current
     * time is also written when the cached device shows state 0 and a since-date of 0. These
     * values come from the last readDeviceInfo. Errors are ignored and afterEvent does not run on
     * an error.
     */
    public void sendCommand (final byte[] command, final Runnable afterEvent) {
        seenErrorCodes.clear();
        List<Observable<byte[]>> writeList = new ArrayList<>();
        if(device.getConnectionState() == 0 && device.getBeaconData().getSinceDate() == 0L) {
            writeList.add(connection.writeCharacteristic(GattUuids.TIME, ByteUtils.timeBytes()));
        }
        writeList.add(connection.writeCharacteristic(GattUuids.DEVICE_STATE, command));
        Observable.combineLatest(writeList, results -> null)
                .subscribe(result -> {
                            if (null != afterEvent) {
                                afterEvent.run();
                            }
                        },
                        e -> {
                        });
    }

    public void prepareDownload (boolean violationsOnly) {
        seenErrorCodes.clear();
        // 0x08 selects the violations-only download and 0x07 the full one.
        byte[] controlBytes = violationsOnly ? new byte[]{0x08} : new byte[]{0x07};
        connection.writeCharacteristic(GattUuids.CONTROL, controlBytes)
                .subscribe(readBytes -> {
                }, e -> LogUtils.logDebug(TAG, "Error while changing Download Mode : " + e.getMessage()));
    }

    /**
     * Writes control byte 0x02 and ignores the result.
     */
    public void reboot() {
        seenErrorCodes.clear();
        connection.writeCharacteristic(GattUuids.CONTROL, new byte[] {0x02}).subscribe(readBytes -> {}, e -> {});
    }

    public void setTargetDeviceId(String deviceId) {
        this.targetDeviceId = deviceId;
    }


    /**
     * Every notification's first byte, read as unsigned, is a status code. The first switch picks
     * a description, and the second decides whether the code completes an emitter, triggers
     * firmware steps, posts a specific event or falls through to the generic event 60.
     */
    private void subscribeStatusNotifications() {
        statusSubs.add(connection.setupNotification(GattUuids.STATUS)
                .doOnNext(notificationObservable -> LogUtils.logDebug(TAG, "Status Notification has been setup."))
                .flatMap(notificationObservable -> notificationObservable)
                .subscribe(value -> {
                    int status = value[0] & 0xFF;
                    String descr = "Unknown error code: " + status;
                    // Recorded before routing, so login, PIN and update codes also show up in
                    // seenErrorCodes.
                    seenErrorCodes.put(status, true);

                    switch (status) {
                        case 255: {
                            descr = "Unknown error";
                            break;
                        }
                        case 0: {
                            descr = "";
                            break;
                        }
                        case 1: {
                            descr = "Unexpectedly, the mobile app tried to change the configuration before stop logging";
                            break;
                        }
                        case 2: {
                            descr = "Unexpectedly, the mobile app tried to change the configuration before deleting the logged data";
                            break;
                        }
                        case 3: {
                            descr = "Device internal memory error";
                            break;
                        }
                        case 4: {
                            descr = "Device external memory error";
                            break;
                        }
                        case 5: {
                            descr = "Device accelerometer error";
                            break;
                        }
                        case 6: {
                            descr = "Device environmental sensor error";
                            break;
                        }
                        case 7: {
                            descr = "Device light sensor error";
                            break;
                        }
                        case 8: {
                            descr = "Device temperature sensor error";
                            break;
                        }
                        case 9: {
                            descr = "Your device battery status is critical. Please,change the battery for maximum operating lifetime";
                            break;
                        }
                        case 16: {
                            descr = "Unexpectedly, the mobile app tried to do a reset before stop logging and deleting the logged data";
                            break;
                        }
                        case 17: {
                            descr = "No logged data available on the device";
                            break;
                        }
                        case 18: {
                            descr = "Unexpectedly, the mobile app tried to start logging before synchronizing the local time";
                            break;
                        }
                        case 19: {
                            descr = "Unable to set the reference position due to movement or background noise";
                            break;
                        }
                        case 20: {
                            descr = "Invalid configuration data";
                            break;
                        }
                        case 21: {
                            descr = "Authentication required";
                            break;
                        }
                        case 22: {
                            // Besides completing a pending login below, 22 clears updating and 25
                            // sets it.
                            updating = false;
                            break;
                        }
                        case 25: {
                            updating = true;
                            break;
                        }
                        case 32: {
                            descr = "Device update timeout";
                            break;
                        }
                        case 33: {
                            descr = "Log Data deleted successfully";
                            break;
                        }
                        case 34: {
                            descr = "Failed to delete Log Data";
                            break;
                        }
                        case 35: {
                            descr = "Device update in progress";
                            break;
                        }
                        case 36: {
                            descr = "Device memory full";
                            break;
                        }
                        case 42: {
                            descr = "Device update not possible while \"Always visible\" mode is enabled";
                            break;
                        }
                        default: {
                            // unhandled status
                            break;
                        }
                    }

                    // Only used by the codes that fall through to event 60; StatusCodes formats
                    // the code for display.
                    String message = descr + "\n \n" + "Code (" + StatusCodes.format(status) + ")";
                    LogUtils.logDebug(TAG, descr + " (0x" + Integer.toHexString(status) + ")");
                    // The codes listed here break out to event 60 with their description. Every
                    // other code returns early, so 0, 33 and any unlisted code are never reported.
                    switch (status) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 34:
                        case 35:
                        case 36:
                        case 42:
                        case 255:
                            break;

                        case 22:
                        case 25:
                        case 29:
                        case 30: {
                            // The emitter is taken into a local and the field cleared, so a later
                            // status code cannot complete the same request twice.
                            ResultEmitter emitter = loginRequest;
                            if(emitter != null) {
                                emitter.complete(status);
                            }
                            loginRequest = null;
                            return;
                        }
                        case 23:
                        case 24:
                        case 26: {
                            ResultEmitter emitter = pinChangeRequest;
                            if(emitter != null) {
                                emitter.complete(status);
                            }
                            pinChangeRequest = null;
                            return;
                        }
                        case 27:
                        case 28:
                            return;
                        case 31:
                            // Status 31 sends the image header, which starts the block requests
                            // handled in setFotaMode.
                            sendHeader();
                            return;
                        case 32:
                            // Timeout 32 is posted as event 52 with the text "32", not through
                            // event 60.
                            eventBus.post(new BluetoothEvent(52, "32"));
                            return;
                        case 37:
                        case 38:
                        case 39:
                            eventBus.post(new BluetoothEvent(14, 7000, status));
                            return;
                        case 40:
                        case 41:
                            // 41 marks the device as legacy and 40 clears that mark.
                            device.setLegacy(status == 41);
                            eventBus.post(new BluetoothEvent(14, 7001, status));
                            return;
                        default:
                            // all other codes are not reported
                            return;
                    }
                    eventBus.post(new BluetoothEvent(60, message, status));
                }, throwable -> LogUtils.logDebug(TAG, "Error in Notification Listener", throwable)));


    }

    /**
     * Replaces any earlier download listener. Each packet starts with a two-byte big-endian
     * position; block 0 adds a two-byte big-endian last position. The remaining bytes are payload,
     * collected until the last position arrives and then checked against its CRC.
     */
    private void subscribeDownloadNotifications() {
        unsubscribeAll(downloadSubs);
        downloadSubs.add(connection.setupNotification(GattUuids.DOWNLOAD_DATA)
                .doOnSubscribe(() -> LogUtils.logDebug(TAG, "Download Notification activated"))
                .flatMap(notificationObservable -> notificationObservable)
                .subscribe(bytes -> {
                    LogUtils.logDebug(TAG, "Data: " + Arrays.toString(bytes));
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);


                    // ByteBuffer defaults to big-endian; the bytes 0x01 0x02 give position 258.
                    int position = ((buffer.get() & 0xff) << (8)) + (buffer.get() & 0xff);

                    // the first block also carries the position of the last (CRC) block
                    int lastPosition = 0;
                    if (position == 0) {
                        lastPosition = ((buffer.get() & 0xff) << (8)) + (buffer.get() & 0xff);
                        // A new map is made each time block 0 arrives, so a restarted download
                        // drops earlier blocks. DownloadEvent 0 announces the last position.
                        receivedBlocks = new SparseArray<>(lastPosition + 1);
                        blockCount = lastPosition;
                        eventBus.post(new DownloadEvent(0, lastPosition));
                    }

                    List<Byte> blockBytes = new LinkedList<>();
                    for (int i = 0, j = buffer.remaining(); i < j; i++) {
                        blockBytes.add(buffer.get());
                    }
                    try {
                        // Blocks are stored by position, and a repeated position overwrites the
                        // earlier payload.
                        receivedBlocks.put(position, blockBytes);
                        if (position == blockCount) {
                            LogUtils.logDebug(TAG, "Start CRC Check...");
                            CRC32 crc32 = new CRC32();
                            // Each data block carries 18 payload bytes, except block 0 which has
                            // 16 after its extra header. With last position 3 the map holds 4
                            // blocks, and 3 * 18 - 2 = 52 bytes, that is 16 + 18 + 18.
                            ByteBuffer raw = ByteBuffer.allocate(((receivedBlocks.size() - 1) * 18) - 2);
                            // Blocks 0 to size-2 are read by key; a gap makes get return null,
                            // which the catch below reports as a failed download.
                            for (int i = 0; i < receivedBlocks.size() - 1; i++) {
                                for (int j = 0; j < receivedBlocks.get(i).size(); j++) {
                                    raw.put(receivedBlocks.get(i).get(j));
                                }
                            }
                            crc32.update(raw.array());
                            byte[] crcBytes = new byte[4];
                            for (int i = 0; i < 4; i++) {
                                // The first four bytes of the last block hold the CRC.
                                crcBytes[i] = receivedBlocks.get(receivedBlocks.size() - 1).get(i);

                            }
                            // The value is read big-endian and masked to an unsigned long, so it
                            // compares directly with CRC32.getValue.
                            long actualValue = ByteBuffer.wrap(crcBytes).getInt() & 0xFFFFFFFFL;

                            if (crc32.getValue() != actualValue) {
                                LogUtils.logDebug(TAG, "CRC32 MISMATCH");
                                eventBus.post(new DownloadEvent(3, null));
                            } else {
                                List<EventRecord> records = new ArrayList<>();
                                try {
                                    GregorianCalendar start = (GregorianCalendar) Calendar.getInstance();
                                    LogUtils.logDebug(TAG, "Start converting... " + start.toString());
                                    // Only a matching CRC leads to parsing. The joined payload
                                    // becomes event records, which CsvExportTask exports on the
                                    // shared thread pool together with the device; any failure
                                    // posts DownloadEvent 3.
                                    records = EventRecord.parse(raw.array(), true);
                                    start.setTime(new Date());
                                    LogUtils.logDebug(TAG, "Finish converting... " + start.toString());

                                    CsvExportTask task = new CsvExportTask(appContext, eventBus, device);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            records.toArray(new EventRecord[records.size()]));
                                } catch (Exception e) {
                                    LogUtils.logError(TAG, "Error while export data", e);
                                    eventBus.post(new DownloadEvent(3, e));
                                }


                            }

                        } else {
                            LogUtils.logDebug(TAG, "Position " + position + " of " + blockCount);
                            // Every block other than the last posts its position as progress.
                            eventBus.post(new DownloadEvent(1, position));
                        }
                    } catch (NullPointerException e) {
                        eventBus.post(new DownloadEvent(3, null));
                    }

                }, throwable -> {
                    LogUtils.logDebug(TAG, "Error in Download listener");
                }));
    }
    /**
     * Cancels every subscription still live and removes every entry, ended ones included, so the
     * list is empty afterwards; a null list is ignored.
     */
    private void unsubscribeAll(List<Subscription> list) {
        if(list != null) {
            for (Iterator<Subscription> iterator = list.iterator(); iterator.hasNext(); ) {
                Subscription sub = iterator.next();
                if (!sub.isUnsubscribed()) {
                    sub.unsubscribe();
                }
                iterator.remove();
            }
        }
    }
}
