/*
 * Shows nearby loggers found by a Bluetooth scan as a filterable RecyclerView list, plus one
 * highlighted item for the closest logger, which the user taps to start a connection. Scan results
 * arrive through addDevice, which keeps the master devices list and pushes it to the adapter.
 * While scanning, the list is narrowed by the stored filter text and the header is hidden. Once
 * scanning is off, the header, device count and nearest-logger item are refreshed through
 * updateSelection. onClick and resetConnecting toggle the connecting flag on the selected device
 * and swap the item's connect icon for a loading bar and back.
 */
package com.dorravex.bosch.tdl.views.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.adapters.LoggerListAdapter;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.stickyheader.StickyHeaderDecoration;
import com.dorravex.bosch.tdl.views.activities.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoggerList extends LinearLayout implements View.OnClickListener {

    private LoggerListAdapter adapter;
    private RecyclerView loggerRecyclerView;
    /**
     * The strongest close-range device picked by updateSelection, and the one onClick connects to.
     */
    private BleDeviceInfo selectedDevice;
    private RelativeLayout itemViewContainer;
    private RelativeLayout noLoggerItemView;
    private RelativeLayout headerContainer;
    private RelativeLayout itemContainer;
    private RelativeLayout noItemFoundView;
    private ImageView batteryIcon;
    private TextView batteryWarningText;
    private ImageView deviceIcon;
    private TextView headerText;
    private TextView deviceNameText;
    private ImageView connectIcon;
    private ProgressBar loadingBar;
    /**
     * Master list of every device seen; the adapter contents and the filtered view are built from
     * it, and getDeviceList hands out this same object.
     */
    private List<BleDeviceInfo> devices;
    /**
     * Last text given to setFilter, applied again by addDevice when a new device arrives during a
     * scan; null means no filtering.
     */
    private String filterText;
    private View divider;


    public LoggerList(Context context) {
        this(context, null);
    }

    public LoggerList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoggerList(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public LoggerList(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.logger_list, this);
        adapter = new LoggerListAdapter(context);
        devices = new ArrayList<>();
        loggerRecyclerView = findViewById(R.id.logger_list);
        noItemFoundView = findViewById(R.id.noItemFoundView);
        divider = findViewById(R.id.divider);
        headerText = findViewById(R.id.logger_header);
        itemContainer = findViewById(R.id.item_container);
        headerContainer = findViewById(R.id.headerContainer);
        itemViewContainer = findViewById(R.id.item_view_container);
        noLoggerItemView = findViewById(R.id.no_logger_close_to_smartphone_item_view);
        deviceIcon = findViewById(R.id.logger_item_icon);
        deviceNameText = findViewById(R.id.logger_item_name);
        batteryIcon = findViewById(R.id.logger_item_battery);
        batteryWarningText = findViewById(R.id.logger_item_battery_warning);
        connectIcon = findViewById(R.id.logger_item_connect);
        loadingBar = findViewById(R.id.logger_item_loading);

        // Only the recycler setup is guarded; the other views found above are used later without
        // null checks, so the inflated layout must contain them.
        if (loggerRecyclerView != null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            loggerRecyclerView.setLayoutManager(layoutManager);
            loggerRecyclerView.setHasFixedSize(true);
            loggerRecyclerView.addItemDecoration(new StickyHeaderDecoration());
            loggerRecyclerView.setAdapter(adapter);
        }
        // The whole nearest-logger item acts as the connect button, handled by onClick.
        itemViewContainer.setOnClickListener(this);
    }

    /**
     * Disables the nearest-logger item while connecting so it can't be tapped again. The connect
     * icon becomes INVISIBLE rather than GONE, so it keeps its space while the loading bar takes
     * its place.
     */
    private void setConnecting(boolean isConnecting) {
        itemViewContainer.setEnabled(!isConnecting);
        itemViewContainer.setClickable(!isConnecting);
        connectIcon.setVisibility(isConnecting ? View.INVISIBLE : View.VISIBLE);
        loadingBar.setVisibility(isConnecting ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks the closest logger from all devices and fills the single item view with its icon,
     * name, battery state and freshness. With an empty device list nothing is touched; a non-empty
     * list with no device in range hides the item and shows the no-logger view.
     */
    private void updateSelection() {
        List<BleDeviceInfo> filteredList = new ArrayList<>();
        if (devices != null && devices.size() > 0) {
            // only loggers with a strong signal, i.e. close to the phone
            for (BleDeviceInfo d : devices) {
                // The range is inclusive: RSSI -35 and 0 pass, while -36 or any positive value is
                // dropped. Example: devices at -50, -30 and -20 leave -30 and -20.
                if (d.getRssi() >= -35 && d.getRssi() <= 0) {
                    filteredList.add(d);
                }
            }
            selectedDevice = findStrongest(filteredList);

            if (selectedDevice != null) {
                itemViewContainer.setVisibility(View.VISIBLE);
                noLoggerItemView.setVisibility(View.GONE);
                long now = new Date().getTime();
                long timestamp = selectedDevice.getTimestamp();
                // An advertising-flags value of 0 is shown as image level 1; any other value is
                // used as the level directly.
                deviceIcon.setImageLevel(selectedDevice.getAdvertisingFlags() == 0 ? 1 : selectedDevice.getAdvertisingFlags());
                deviceNameText.setText(selectedDevice.getDisplayName());
                batteryIcon.setImageLevel(selectedDevice.getBatteryLevelIndex());
                // Battery level index 0 is the only value that shows the warning text.
                if (selectedDevice.getBatteryLevelIndex() == 0) {
                    batteryWarningText.setVisibility(View.VISIBLE);
                } else {
                    batteryWarningText.setVisibility(View.GONE);
                }
                updateItemState(now, timestamp);
            } else {
                itemViewContainer.setVisibility(View.GONE);
                noLoggerItemView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the connecting flag on every device that has an address. For each such device still
     * held by the adapter (index != -1), its index is passed to notifyItemChanged. The item's
     * spinner then gives way to the connect icon again.
     */
    public void resetConnecting() {
        for (BleDeviceInfo device : devices) {
            if (!TextUtils.isEmpty(device.getAddress()) && device.isConnecting()) {
                device.setConnecting(false);
                final int index = adapter.indexOfItem(device);
                if (index != -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }
        // Also re-enables the nearest-logger item and restores its connect icon, even when no
        // device was flagged.
        setConnecting(false);
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes show up in the next refresh.
     */
    public List<BleDeviceInfo> getDeviceList() {
        return devices;
    }

    /**
     * Returns the device with the highest RSSI, or null for an empty list. The comparison is
     * strict, so on a tie the earliest entry wins: for -30, -20, -20 the first -20 is returned.
     */
    private BleDeviceInfo findStrongest(List<BleDeviceInfo> possibleList) {
        BleDeviceInfo selectedDevice = null;
        if (possibleList.size() > 0) {
            selectedDevice = possibleList.get(0);
            for (BleDeviceInfo d : possibleList) {
                if (d.getRssi() > selectedDevice.getRssi()) {
                    selectedDevice = d;
                }
            }
        }
        return selectedDevice;
    }

    /**
     * Tells the hosting MainActivity the scan state; in any other context the call does nothing.
     */
    private void setMainScanning(boolean isScanning) {
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).setScanState(isScanning);
        }
    }

    @Override
    public void onClick(View view) {
        // A second tap while connecting does nothing.
        if (selectedDevice != null && !selectedDevice.isConnecting()) {
            ((BoschApp) getContext().getApplicationContext()).getBus().post(new BluetoothEvent(7));
            // The flag is set before connect is called, so a repeat tap and resetConnecting both
            // see this device as connecting.
            selectedDevice.setConnecting(true);
            setConnecting(selectedDevice.isConnecting());
            FirmwareBleManager.getInstance().connect(selectedDevice);
        }
    }

    /**
     * Returns the devices whose display name contains the filter text, ignoring case, so the
     * filter "log" matches "Logger 12". A null or empty filter returns the devices list itself
     * rather than a copy.
     */
    private List<BleDeviceInfo> filterDevices(final String filterText) {
        if (!TextUtils.isEmpty(filterText)) {
            final List<BleDeviceInfo> filteredList = new ArrayList<>();
            for (BleDeviceInfo device : devices) {
                // Devices whose getName is null never match, whatever their display name.
                if (device.getName() != null && device.getDisplayName().toLowerCase().contains(filterText.toLowerCase())) {
                    filteredList.add(device);
                }
            }
            return filteredList;
        }
        return devices;
    }

    /**
     * Pushes the full, unfiltered device list to the adapter with addItems and shows the header,
     * or shows the empty view when no device is known.
     */
    public void refreshList() {
        if (devices.size() == 0) {
            loggerRecyclerView.setVisibility(GONE);
            noItemFoundView.setVisibility(VISIBLE);
        } else {
            loggerRecyclerView.setVisibility(VISIBLE);
            noItemFoundView.setVisibility(GONE);
            adapter.addItems(devices);
            setHeaderVisible(true);
        }
    }

    /**
     * Empties both the master list and the adapter; selectedDevice, the header and the empty
     * view's visibility are left as they were.
     */
    public void clearDevices() {
        devices.clear();
        adapter.clearItems();
    }

    /**
     * Called for each scan result. A device already present by equals only has its fields
     * refreshed, and the adapter is not told. A new device is appended and sent to the adapter,
     * filtered through the stored filterText while scanning.
     */
    public void addDevice(final BleDeviceInfo device, boolean isScanning) {
        if (devices.contains(device)) {
            for (BleDeviceInfo deviceInfo : devices) {
                // Only the first entry that has an address and the same display name is updated,
                // so an equal RSSI still refreshes the stored timestamp.
                if (!TextUtils.isEmpty(deviceInfo.getAddress())
                        && deviceInfo.getDisplayName().equals(device.getDisplayName())) {
                    deviceInfo.setName(device.getName());
                    deviceInfo.setLegacy(device.isLegacy());
                    deviceInfo.setRssi(device.getRssi());
                    deviceInfo.setTimestamp(device.getTimestamp());
                    break;
                }
            }
        } else {
            devices.add(device);
            if (!isScanning) {
                // A device added outside a scan passes the whole list to addItems and reports the
                // scan as stopped to MainActivity.
                adapter.addItems(devices);
                setMainScanning(false);
            } else {
                // During a scan the adapter first gets the full list, and updateAdapter then
                // replaces it with the filtered one when that is non-empty. An empty filter result
                // leaves the full list in the adapter and only shows the empty view.
                adapter.setItems(devices);
                updateAdapter(filterDevices(filterText));
            }
        }

        // The header, count and nearest-logger item are refreshed only when not scanning; during a
        // scan the header stays hidden.
        if (!isScanning) {
            setHeaderVisible(true);
            if (devices.size() == 0) {
                loggerRecyclerView.setVisibility(GONE);
                noItemFoundView.setVisibility(VISIBLE);
            } else {
                loggerRecyclerView.setVisibility(VISIBLE);
                noItemFoundView.setVisibility(GONE);
                updateSelection();
                // The header string is formatted with the total device count, not the filtered
                // count.
                headerText.setText(String.format(getContext().getString(R.string.logger_header_text), devices.size()));
            }
        } else {
            setHeaderVisible(false);
        }
    }

    /**
     * Shows or hides the item container, header container, divider and header text together.
     */
    private void setHeaderVisible(boolean isVisible) {

        if (isVisible) {
            itemContainer.setVisibility(VISIBLE);
            headerContainer.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            headerText.setVisibility(VISIBLE);
        } else {
            itemContainer.setVisibility(GONE);
            headerContainer.setVisibility(GONE);
            divider.setVisibility(GONE);
            headerText.setVisibility(GONE);
        }
    }

    /**
     * Both values are in milliseconds. Example: a timestamp 2500 ms before now keeps the item
     * black and clickable; 3500 ms before now tints it with the inactive color and disables it.
     * Exactly 3000 ms still counts as active.
     */
    private void updateItemState(long now, long timestamp) {
        // a device not seen for more than 3 seconds is shown as inactive
        if (now - timestamp > 3000) {
            deviceNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.inactive));
            deviceIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.inactive), PorterDuff.Mode.SRC_IN);
            batteryIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.inactive), PorterDuff.Mode.SRC_IN);
            connectIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.inactive), PorterDuff.Mode.SRC_IN);
            itemViewContainer.setEnabled(false);
            itemViewContainer.setClickable(false);
        } else {
            deviceNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            deviceIcon.clearColorFilter();
            batteryIcon.clearColorFilter();
            connectIcon.clearColorFilter();
            itemViewContainer.setEnabled(true);
            itemViewContainer.setClickable(true);
        }
    }

    /**
     * Stores the filter for later scan results and applies it to the adapter at once.
     */
    public void setFilter(String filter) {
        this.filterText = filter;
        updateAdapter(filterDevices(filter));
    }

    /**
     * Hands a non-empty list to the adapter and hides the header. An empty list only swaps in the
     * no-item view, so the adapter keeps its previous items behind it.
     */
    private void updateAdapter(final List<BleDeviceInfo> items) {
        if (items.size() == 0) {
            loggerRecyclerView.setVisibility(GONE);
            noItemFoundView.setVisibility(VISIBLE);
        } else {
            loggerRecyclerView.setVisibility(VISIBLE);
            noItemFoundView.setVisibility(GONE);
            adapter.setItems(items);
            setHeaderVisible(false);
        }
    }
}
