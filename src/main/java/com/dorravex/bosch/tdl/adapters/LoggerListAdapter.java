/*
 * Shows scanned loggers as a RecyclerView list sorted by display name, and starts a connection
 * when a row is tapped. The list is replaced as a whole through addItems or setItems, which sort
 * with NameComparator and refresh all rows. bindItem then fills each row from its BleDeviceInfo
 * and greys out and disables rows whose last scan timestamp is more than 3000 ms old. A tap posts
 * a BluetoothEvent built with 7 on the app bus, marks the item connecting, rebinds the row and
 * hands the item to the FirmwareBleManager singleton. getItemViewType reports ITEM for every
 * position, so the header branches do nothing here.
 */
package com.dorravex.bosch.tdl.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.stickyheader.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter class for showing the scanned bluetooth devices.
 */
public class LoggerListAdapter extends RecyclerView.Adapter<LoggerListAdapter.LoggerViewHolder>
        implements StickyHeaderDecoration.StickyAdapter {


    /**
     * Backing list in display order. The constructor creates it, and addItems, setItems and
     * clearItems change it in place rather than replacing the reference.
     */
    private List<BleDeviceInfo> items;
    /**
     * Context given at construction. View holders use it for colours, and the click listener takes
     * its application context, cast to BoschApp, to reach the bus.
     */
    private Context context;


    public LoggerListAdapter(Context context) {

        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Recreates the list if it is null, so indexOfItem can call size() and indexOf on it.
     */
    private List<BleDeviceInfo> getItems() {

        if(items == null){
            items = new ArrayList<>();
        }
        return items;
    }

    @Override
    public int getItemCount() {

        return items != null ? items.size() : 0;
    }

    /**
     * Clears all items from the adapter.
     */
    public void clearItems() {

        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(LoggerViewHolder holder, final int position) {

        // A bind while the list is empty is ignored, since items.get would throw.
        if (items != null && items.size() > 0) {

            Context context = holder.itemView.getContext();
            final BleDeviceInfo item = items.get(position);

            switch (getItemViewType(position)) {
                case HEADER:
                     //NO-OP not needed in this context
                    break;
                case ITEM:
                    bindItem(holder, item, context, position);
                    break;
            }
        }
    }

    /**
     * Adds all items to the views sorted by display name.
     * @param bleDeviceInfos list which is to be added to adapter.
     */
    public void addItems(List<BleDeviceInfo> bleDeviceInfos) {

        // The list is cleared first, so the size check that follows passes. The new devices are
        // then copied in, and the sort runs only when two or more are present.
        items.clear();
        if (items != null && items.size() == 0) {
            items.addAll(bleDeviceInfos);
            if (items.size() > 1) {
                Collections.sort(items, new NameComparator());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * View type codes. getItemViewType returns ITEM for every position, so HEADER is only compared
     * against.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    @Override
    public LoggerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        switch (viewType) {
            case HEADER:
                //NO-OP not needed in this context
                break;
            case ITEM:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.logger_list_item, parent, false);
                break;
        }

        // Each holder keeps the adapter so its own click handler can call notifyItemChanged.
        return new LoggerViewHolder(view, context, this);
    }

    @Override
    public void onBindViewHolder(LoggerViewHolder holder, @SuppressLint("RecyclerView") int position, @NonNull List<Object> payloads) {

        // Payload binds update only part of a row: a first payload equal to the Integer 0 rewrites
        // just the name text, and other payloads change nothing. With no payloads, as after the
        // plain notifyItemChanged in the click handlers, super falls through to the full
        // onBindViewHolder above.
        if (!payloads.isEmpty()) {
            switch (getItemViewType(position)) {
                case HEADER:
                      //NO-OP not needed in this context
                    break;
                case ITEM:
                    BleDeviceInfo item = items.get(position);
                    if (payloads.get(0).equals(0)) {
                        holder.nameText.setText(item.getDisplayName());
                    }
                    break;
            }

        }
        else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    private void bindItem(final LoggerViewHolder holder, final BleDeviceInfo item, final Context context, final int position) {

        if(holder.itemContainer!=null) {
            // Current wall-clock time in milliseconds, compared with the item's scan timestamp in
            // updateAvailability.
            final long newTime = new Date().getTime();
            long lastScannedTime = item.getTimestamp();

            // This runs before updateAvailability. That method calls setEnabled last, so its
            // result decides whether the row ends up enabled.
            updateConnectState(holder, item.isConnecting());

            //Devices without advertising flags are shown with the icon of level 1.
            holder.icon.setImageLevel(item.getAdvertisingFlags() == 0 ? 1 : item.getAdvertisingFlags());


            holder.nameText.setText(item.getDisplayName());
            // A battery level index of 0 also shows the warning text, and any other index hides
            // it. Setting both cases matters because recycled rows keep the previous visibility.
            holder.batteryIcon.setImageLevel(item.getBatteryLevelIndex());
            if(item.getBatteryLevelIndex() == 0)
            {
                holder.batteryWarning.setVisibility(View.VISIBLE);
            }
            else{
                holder.batteryWarning.setVisibility(View.GONE);
            }
            // This listener replaces the one the holder set on the same view in its constructor.
            // After a bind, a tap runs this lambda with the bound item and position.
            holder.itemView.setOnClickListener(view -> {


                if (!item.isConnecting()) {

                    BoschApp app = (BoschApp) this.context.getApplicationContext();
                    app.getBus().post(new BluetoothEvent(7));
                    // The item is marked connecting before notifyItemChanged, so the rebind shows
                    // the loading bar and hides the connect icon. A second tap then does nothing
                    // because of the isConnecting check.
                    item.setConnecting(true);
                    notifyItemChanged(position);
                    FirmwareBleManager.getInstance().connect(item);
                }

            });

            // The holder keeps the item for its own onClick handler.
            holder.setItem(item);
            holder.updateAvailability(newTime, lastScannedTime);

        }

    }

    /**
     * A connecting item disables the row and shows the loading bar in place of the connect icon.
     * INVISIBLE keeps the icon's space, so the row layout does not shift.
     */
    private void updateConnectState(LoggerViewHolder holder, boolean isConnecting) {

        holder.itemView.setEnabled(!isConnecting);
        holder.connectIcon.setVisibility(isConnecting ? View.INVISIBLE : View.VISIBLE);
        holder.loadingBar.setVisibility(isConnecting ? View.VISIBLE : View.GONE);
    }

    /**
     * Searches for the index of an item.
     * @param item The item to find the index for.
     * @return Returns the index of an item, if the item does not exist, then it returns -1.
     */
    public int indexOfItem(BleDeviceInfo item) {

        // Relies on BleDeviceInfo.equals. It returns -1 both for an empty list and, through
        // indexOf, for an item that is not present.
        return getItems().size() > 0 ? getItems().indexOf(item) : -1;
    }

    /**
     * Sets the complete new list an shows all the items.
     * @param items List of items which shall be displayed
     */
    public void setItems(List<BleDeviceInfo> items) {

        // The given elements are copied into the existing list, so later changes to the caller's
        // list do not reach the adapter. Unlike addItems, the sort runs for any size.
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, new NameComparator());
        notifyDataSetChanged();
    }

    /**
     * Row holder that looks up its views once and keeps the adapter and the bound item so a tap
     * can start a connection.
     */
    static class LoggerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout itemContainer;
        ImageView icon;
        TextView nameText;
        ImageView batteryIcon;
        TextView batteryWarning;
        ImageView connectIcon;
        Context context;
        ProgressBar loadingBar;
        BleDeviceInfo item;
        LoggerListAdapter adapter;

        LoggerViewHolder(View view, Context context, LoggerListAdapter loggerListAdapter) {

            super(view);
            adapter = loggerListAdapter;

            this.context = context;
            this.itemContainer = view.findViewById(R.id.item_container);
            icon = view.findViewById(R.id.logger_item_icon);
            nameText = view.findViewById(R.id.logger_item_name);
            batteryIcon = view.findViewById(R.id.logger_item_battery);
            batteryWarning = view.findViewById(R.id.logger_item_battery_warning);
            connectIcon = view.findViewById(R.id.logger_item_connect);
            loadingBar = view.findViewById(R.id.logger_item_loading);
            view.setOnClickListener(this);
        }

        /**
         * Greys out the name and icons with an SRC_IN tint and disables the row when the gap
         * exceeds 3000 ms. For example, scanned at 10000 and bound at 13500 gives 3500, so the row
         * is inactive, while a gap of exactly 3000 keeps it active.
         */
        void updateAvailability(long newTimeStamp, long lastScanTimeStamp) {
            //If the logger did not answer  any advertising packets in the last 3 seconds.
            if (newTimeStamp - lastScanTimeStamp > 3000) {

                nameText.setTextColor(ContextCompat.getColor(context, R.color.inactive));
                icon.setColorFilter(ContextCompat.getColor(context, R.color.inactive), PorterDuff.Mode.SRC_IN);
            batteryIcon.setColorFilter(ContextCompat.getColor(context, R.color.inactive), PorterDuff.Mode.SRC_IN);
            connectIcon.setColorFilter(ContextCompat.getColor(context, R.color.inactive), PorterDuff.Mode.SRC_IN);
                itemView.setEnabled(false);

            } else {

                // Resets every colour and tint the inactive branch set, since a recycled view may
                // carry them from an earlier row.
                nameText.setTextColor(ContextCompat.getColor(context, R.color.black));
                icon.clearColorFilter();
                batteryIcon.clearColorFilter();
            connectIcon.clearColorFilter();
                itemView.setEnabled(true);
            }

        }

        @Override
        public void onClick(View v) {

            // Takes the same steps as the listener in bindItem. It handles taps only until
            // bindItem replaces the view's listener, and does nothing if no item has been set.
            final BleDeviceInfo item = this.item;
            if (item != null) {

                if (!item.isConnecting()) {
                    BoschApp app = (BoschApp) context.getApplicationContext();
                    app.getBus().post(new BluetoothEvent(7));
                    item.setConnecting(true);
                    // getAdapterPosition gives the row's position at click time, not at bind time.
                    adapter.notifyItemChanged(getAdapterPosition());
                    FirmwareBleManager.getInstance().connect(item);
                }
            }
        }

        void setItem(BleDeviceInfo item){
            this.item = item;
        }

    }


    public static class NameComparator implements Comparator<BleDeviceInfo> {

        @Override
        public int compare(BleDeviceInfo item1, BleDeviceInfo item2) {

            // Case-sensitive comparison by UTF-16 code units, so for example "Zeta" sorts before
            // "alpha". A null display name on the left side throws NullPointerException.
            return item1.getDisplayName().compareTo(item2.getDisplayName());
        }
    }

    @Override
    public boolean isSticky(int viewType) {

        return viewType == HEADER;
    }

    @Override
    public int getItemViewType(int position) {

        // Both branches return ITEM, so every row is inflated and bound as a logger item.
        if (position == ITEM) {
            return ITEM;

        } else {
            return ITEM;
        }
    }
}
