/*
 * Drives the scan screen for nearby loggers: a SearchButton whose animation start begins
 * discovery, a LoggerList that collects found devices, and a no-logger view. Bus events for
 * Bluetooth, location and errors add or remove button states, feed devices into the list and reset
 * the scan. A ConnectHandler message 0 limits each scan to SCAN_TIMEOUT_MS. onPause and onStop
 * stop discovery, while onResume re-enables the ScanController and posts bus events when Bluetooth
 * or location is off. A hosting MainActivity, when present, hears about scan state, pauses,
 * resumes and disconnects.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.animation.Animator;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.handlers.ConnectHandler;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.events.ErrorEvent;
import com.dorravex.bosch.tdl.events.LocationEvent;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.util.ScanController;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.views.LoggerList;
import com.dorravex.bosch.tdl.views.views.SearchButton;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

public class ConnectFragment extends BusFragment implements Animator.AnimatorListener {

    private static final String TAG = ConnectFragment.class.getSimpleName();
    /**
     * 60 seconds, that is 60 000 ms.
     */
    private static final long SCAN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(60);
    private LoggerList loggerList;
    private SearchButton scanButton;
    /**
     * Created in onCreate, before the view exists, so every later lifecycle method can use it;
     * message 0 is the scan timeout.
     */
    private Handler timeoutHandler;
    /**
     * Set by showLoggerResults and cleared by resetScan and clearSearching; it chooses the visible
     * view in updateViewVisibility and is passed on with each new device.
     */
    private boolean searching;
    private RelativeLayout noLoggerView;

    /**
     * Does nothing when the fragment is hosted by another activity.
     */
    private void setMainScanning(boolean state) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setScanState(state);
        }
    }

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }

    private void resetMainActivity() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onDisconnected();
        }
    }

    public static String getFragmentTag() {
        return TAG;
    }

    /**
     * When not searching only the scan button is visible; when searching only the no-logger view
     * is. The list is hidden in both cases.
     */
    private void updateViewVisibility() {
        if (!searching) {
            noLoggerView.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
            loggerList.setVisibility(View.GONE);
        } else {
            noLoggerView.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
            loggerList.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // scanButton and loggerList must be assigned before resetScan, which uses both. A device
        // that is still connecting adds STATE_CONNECTING to the button.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_connect, container, false);
        scanButton = rootView.findViewById(R.id.scan_button);
        noLoggerView = rootView.findViewById(R.id.noLoggerFoundView);

        if (scanButton != null) {
            scanButton.setListener(this);
        }
        loggerList = rootView.findViewById(R.id.scan_results);
        resetScan();
        setMainScanning(true);

        BleDeviceInfo info = FirmwareBleManager.getInstance().getDevice();
        if (info != null && info.isConnecting()) {
            scanButton.addState(SearchButton.STATE_CONNECTING);
        }

        return rootView;
    }

    /**
     * The button listener is detached so animation callbacks cannot start discovery while paused;
     * onResume attaches it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onConnectPaused(true);
        }
        scanButton.reset();
        scanButton.setListener(null);

        FirmwareBleManager.getInstance().stopDiscovery();

    }

    /**
     * Also switches the ScanController off and drops a pending timeout, so no timeout fires for a
     * scan that was stopped here.
     */
    @Override
    public void onStop() {
        super.onStop();
        scanButton.reset();
        FirmwareBleManager.getInstance().stopDiscovery();
        ScanController controllerInstance = ScanController.getInstance(getActivity());
        controllerInstance.setEnabled(false);
        controllerInstance.setForeground(false);
        timeoutHandler.removeMessages(0);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeoutHandler = new ConnectHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        scanButton.setListener(this);

        ScanController controllerInstance = ScanController.getInstance(getActivity());
        controllerInstance.setEnabled(true);
        controllerInstance.setForeground(true);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // Posts the type 1 event that onEvent(BluetoothEvent) answers by marking the button
            // STATE_BLE_OFF and resetting the scan.
            bus.post(new BluetoothEvent(1));
        }

        // LOCATION_MODE is read only on API 23 and later; a missing setting is just logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
                    bus.post(new LocationEvent(1));
                }

            } catch (Settings.SettingNotFoundException e) {
                LogUtils.logDebug(TAG, e.toString());
            }
        }

        // A scan still running is stopped and the list cleared, so the screen returns to the scan
        // button.
        if (FirmwareBleManager.getInstance().isScanning()) {
            resetScan();
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onConnectResumed(true);
        }

    }

    /**
     * An empty list shows the no-logger view in place of the button and list; otherwise the list
     * is filtered to deviceId.
     */
    public void showLoggerResults(String deviceId) {
        searching = true;

        if (loggerList.getDeviceList().size() == 0) {
            noLoggerView.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
            loggerList.setVisibility(View.GONE);
        } else {
            loggerList.setFilter(deviceId);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The timeout is scheduled before discovery starts, so every scan started here has a
        // limit; the timeout of an earlier scan is dropped.
        timeoutHandler.removeMessages(0);
        timeoutHandler.sendEmptyMessageDelayed(0, SCAN_TIMEOUT_MS);
        FirmwareBleManager.getInstance().startDiscovery();
    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Ignored until the view exists. Types 4 and 5 add the event's device and show the list; 7
     * cancels the timeout and marks the button connecting; 3 stops discovery and resets the
     * button; 1 marks Bluetooth off and resets the scan; 0 clears that mark; 8 clears connecting,
     * resets the scan and reports the disconnect to MainActivity. Any other type is ignored.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        if (scanButton != null) {
            switch (event.type) {
                case 8: {
                    scanButton.removeState(SearchButton.STATE_CONNECTING);
                    resetScan();
                    resetMainActivity();
                    break;
                }
                case 4:
                case 5: {
                    scanButton.setVisibility(View.GONE);
                    loggerList.addDevice(event.device, searching);
                    loggerList.setVisibility(View.VISIBLE);
                    break;
                }
                case 7: {
                    timeoutHandler.removeMessages(0);
                    scanButton.addState(SearchButton.STATE_CONNECTING);
                    break;
                }
                case 3: {
                    FirmwareBleManager.getInstance().stopDiscovery();
                    scanButton.reset();
                    break;
                }
                case 1: {
                    scanButton.addState(SearchButton.STATE_BLE_OFF);
                    scanButton.removeState(SearchButton.STATE_CONNECTING);
                    scanButton.reset();
                    resetScan();
                    break;
                }
                // Last case of the switch, so the missing break changes nothing.
                case 0: {
                    scanButton.removeState(SearchButton.STATE_BLE_OFF);
                }
            }
        }
    }

    /**
     * Stops discovery and empties the list, leaving the scan button as the only visible view.
     */
    public void resetScan() {
        searching = false;
        FirmwareBleManager.getInstance().stopDiscovery();
        loggerList.resetConnecting();
        loggerList.clearDevices();
        loggerList.setVisibility(View.GONE);
        scanButton.reset();
        updateViewVisibility();
        if (!searching) {
            setMainScanning(true);
        }

    }

    /**
     * An empty list brings back the scan button and tells MainActivity scanning is on; a non-empty
     * list is shown alone. The list refreshes its rows in both cases.
     */
    public void refreshList() {
        if (loggerList.getDeviceList().size() == 0) {
            noLoggerView.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
            loggerList.setVisibility(View.GONE);
            setMainScanning(true);
        } else {
            noLoggerView.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            loggerList.setVisibility(View.VISIBLE);
        }
        loggerList.refreshList();
    }

    public void clearSearching() {
        searching = false;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(LocationEvent event) {
        if (scanButton != null) {
            switch (event.type) {
                case 1: {
                    scanButton.removeState(SearchButton.STATE_CONNECTING);
                    scanButton.addState(SearchButton.STATE_LOCATION_OFF);
                    break;
                }
                case 0: {
                    scanButton.removeState(SearchButton.STATE_LOCATION_OFF);
                }
            }
        }
    }


    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(ErrorEvent event) {
        switch (event.state) {
            case CONNECT_ERROR:
                scanButton.removeState(SearchButton.STATE_CONNECTING);
                if (loggerList != null) {
                    showMessage(getString(R.string.connecting_error));
                    FirmwareBleManager.getInstance().stopDiscovery();
                    FirmwareBleManager.getInstance().clearState();
                    resetScan();
                }
                break;
        }
    }

}
