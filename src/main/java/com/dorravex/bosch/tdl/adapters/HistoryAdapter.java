/*
 * Drives the log history list: sortAndUpdate orders the loaded entries by name or newest first,
 * and updateItems rebuilds one shared list in which a header entry comes before each run of
 * entries sharing a month-year label or an initial letter. The holders, the swipe-delete action
 * and this adapter all read and change that same list object, so it is cleared and refilled rather
 * than replaced. Selection is kept twice: as each entry's selected flag and as a list of positions
 * that holders update and pass to MainActivity. An upload gzips a log folder's JSON in the
 * background and hands the HTTP result to UploadCallback, which uses the adapter's listener,
 * context and progress dialog.
 */
package com.dorravex.bosch.tdl.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import common.support.analytics.tracker.AnalyticsTracker;
import common.support.io.FileCompressor;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.model.UserPermissions;
import com.dorravex.bosch.tdl.database.model.HistoryEntry;
import com.dorravex.bosch.tdl.export.CompletionListener;
import com.dorravex.bosch.tdl.export.LogFolderDeleteTask;
import com.dorravex.bosch.tdl.settings.presetedit.ReportExporter;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.stickyheader.StickyHeaderDecoration;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.FeatureFlags;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.WebViewActivity;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * Besides the RecyclerView adapter role, it implements the swipe callbacks of the advrecyclerview
 * library and the sticky-header contract, and both key off the view types from getItemViewType.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>
    implements SwipeableItemAdapter<HistoryAdapter.HistoryViewHolder>,
        StickyHeaderDecoration.StickyAdapter {

    @Override
    public boolean isSticky(int viewType) {
        // Only the group header (view type 1) is sticky.
        return viewType == 1;
    }

    /**
     * Callbacks to the host screen: showMessage reports upload outcomes and file errors, and
     * UploadCallback calls refresh after a successful upload so the list can reload with the
     * uploaded flag set.
     */
    public interface HistoryAdapterListener {
        void showMessage(String message);
        void refresh();
    }

    /**
     * Package-private, like listener and progressDialog, because UploadCallback reads these three
     * fields directly.
     */
    Context context;
    private BaseActivity activity;
    private SimpleDateFormat monthYearFormat;
    private SimpleDateFormat fullDateFormat;
    private SimpleDateFormat hourMinFormat;
    /**
     * The one list instance shared with every holder and every swipe action; updateItems clears
     * and refills it in place so those references stay valid.
     */
    private List<HistoryEntry> items;
    HistoryAdapterListener listener;
    private boolean selectionMode;
    /**
     * Adapter positions of the selected rows, with header rows counted; holders add and remove
     * positions on tap, and each bind hands this reference to the holder.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Created by uploadLogFile and dismissed by whichever path ends the upload, and also by
     * updateItems when the list is reloaded.
     */
    ProgressDialog progressDialog;
    /**
     * The "TDL" preferences, passed to ApiClient when the upload service is built.
     */
    private SharedPreferences prefs;
    /**
     * Passed to each LogFolderDeleteTask started by a multi-select delete; swipe deletes pass null
     * instead.
     */
    private CompletionListener deleteListener;

    public HistoryAdapter(Context context, HistoryAdapterListener listener, Activity activity, CompletionListener deleteListener) {
        this.context = context;
        this.activity = (BaseActivity) activity;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.selectedPositions = new ArrayList<>();
        AnalyticsTracker.init(context);
        Locale locale = AppUtils.getLocale(context);
        monthYearFormat = new SimpleDateFormat(context.getString(R.string.format_month_year), locale);
        fullDateFormat = new SimpleDateFormat(context.getString(R.string.format_full_date), locale);
        hourMinFormat = new SimpleDateFormat(context.getString(R.string.format_hour_min), locale);
        prefs = this.context.getSharedPreferences("TDL", Context.MODE_PRIVATE);
        // Stable ids need getItemId to give each row its own value; see the id scheme there.
        setHasStableIds(true);
        selectionMode = false;
        this.deleteListener = deleteListener;
    }

    @Override
    public long getItemId(int position) {
        // Position items.size() gets id 0. Headers use getId negated, so they never meet the
        // record ids of file rows, which use the numeric last path segment of their uri.
        long result = 0;
        if (position == items.size()) {
            return result; // puste dla ostatniego elementu
        }
        HistoryEntry item = items.get(position);
        switch (getItemViewType(position)) {
            case 1:
                result = -item.getId();
                break;
            case 2:
                // Integer.parseInt throws NumberFormatException if the uri's last segment is not a
                // number, so file entries need uris that end in a numeric id.
                result = Integer.parseInt(item.getUri().getLastPathSegment());
                break;
            default:
                break;
        }
        return result;
    }

    // View types: 0 = empty, 1 = group header, 2 = log file
    @Override
    public int getItemViewType(int position) {
        // Position items.size() maps to type 0, as does any negative position such as
        // RecyclerView.NO_POSITION.
        if (position < 0 || items.size() == position) {
            return 0;
        } else {
            HistoryEntry item = items.get(position);
            // Entries with a timestamp are log files (type 2); entries without one are group
            // headers (type 1).
            if (item.hasTimestamp()) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    /**
     * Returns the live list, so callers see later taps and clearSelection.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Selection is read from each entry's flag, not from selectedPositions, so it matches what the
     * rows show.
     */
    private List<HistoryEntry> getSelectedItems() {
        List<HistoryEntry> selectedItems = new ArrayList<>();
        for (HistoryEntry item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Header insertion assumes newItems is already ordered so that equal labels sit next to each
     * other, which sortAndUpdate ensures; each change of label adds a header. Example by date:
     * labels A, A, B give [header A, e1, e2, header B, e3].
     */
    public void updateItems(List<HistoryEntry> newItems, List<Integer> selectedItems, boolean isSortByName) {
        items.clear();
        if (newItems != null) {
            if (!isSortByName) {
                // Starts as null, so the first entry always opens a group.
                Object lastGroupNameOrInitial = null;
                for (HistoryEntry entry : newItems) {
                    String groupNameOrInitial = monthYearFormat.format(entry.getTimestampCalendar().getTime());
                    if (!groupNameOrInitial.equals(lastGroupNameOrInitial)) {
                        int year = entry.getTimestampCalendar().get(Calendar.YEAR);
                        int month = entry.getTimestampCalendar().get(Calendar.MONTH);
                        // Example: zero-based month 2 of year Y gives Y*10000+2; months only run
                        // from 0 to 11, so each year-month pair yields a distinct number.
                        int yearMonth = year * 10000 + month;
                        Log.d("HistoryA", "id ::::" + yearMonth);
                        items.add(new HistoryEntry(yearMonth, groupNameOrInitial));
                        lastGroupNameOrInitial = groupNameOrInitial;
                    }
                    items.add(entry);
                }
            } else {
                Character lastGroupNameOrInitial = null;
                for (HistoryEntry entry : newItems) {
                    // charAt(0) throws StringIndexOutOfBoundsException for an empty display name,
                    // and lower-case initials fall into the same group as upper-case ones.
                    Character groupNameOrInitial = Character.toUpperCase(entry.getDisplayName().charAt(0));
                    if (!groupNameOrInitial.equals(lastGroupNameOrInitial)) {
                        items.add(new HistoryEntry(groupNameOrInitial, groupNameOrInitial.toString()));
                        lastGroupNameOrInitial = groupNameOrInitial;

                    }
                    items.add(entry);
                }
            }
        }

        // selectedItems must not be null; each value is an index into the rebuilt list with
        // headers included, and an index at or past its size throws IndexOutOfBoundsException.
        if (selectedItems.size() > 0 && items.size() > 0) {
            for (Integer selectedPosition : selectedItems) {
                items.get(selectedPosition).setSelected(true);
            }
        }
        // The data changed wholesale, so every row is rebound; any upload dialog still open is
        // then dismissed, so a list reload also closes it.
        notifyDataSetChanged();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Stores a copy; holders bound earlier keep the old list until their next bind hands them this
     * one.
     */
    public void setSelectedPositions(List<Integer> selectedPositions) {
        this.selectedPositions = new ArrayList<>(selectedPositions);
    }

    /**
     * Sorts newItems in place, so the caller's list is reordered too.
     */
    public void sortAndUpdate(boolean isSortByName, List<HistoryEntry> newItems, boolean isSelectionMode,
                              List<Integer> selectedItemPositions) {
        if (isSortByName) {
            // Case-insensitive A to Z, using the default locale's lower-casing.
            Collections.sort(newItems, (o1, o2) -> {
                String log_name1 = o1.getDisplayName().toLowerCase();
                String log_name2 = o2.getDisplayName().toLowerCase();
                return log_name1.compareTo(log_name2); // A-Z
            });
        } else {
            // Newest first: date2.compareTo(date1) puts later timestamps ahead.
            Collections.sort(newItems, (o1, o2) -> {
                Date date1 = o1.getTimestampCalendar().getTime();
                Date date2 = o2.getTimestampCalendar().getTime();
                return date2.compareTo(date1);
            });

        }
        // Set before updateItems so that its notifyDataSetChanged rebinds the rows in the new
        // mode.
        selectionMode = isSelectionMode;
        updateItems(newItems, selectedItemPositions, isSortByName);
    }

    /**
     * Nothing is removed until the user confirms in the dialog.
     */
    public void confirmDeleteSelected() {
        String message = activity.getString(R.string.delete_alert_confirmation_message_history);

        ThresholdPresetController.showConfirmDialog(activity,
                activity.getString(R.string.delete_alert_title_history),
                message, () -> {
                    if (context != null) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the loop runs; each removed entry is soft-deleted and its folder
                        // removal is started.
                        for (Iterator<HistoryEntry> iterator =
                             items.iterator(); iterator.hasNext(); ) {
                            HistoryEntry item = iterator.next();
                            if (item.isSelected()) {
                                iterator.remove();
                                deleteLogFile(item);
                            }
                        }
                    }
                    // No notify call is made here for the removed rows; when the host is a
                    // MainActivity, it is told about the deletion and that no selection remains.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).onItemsDeleted();
                        ((MainActivity) activity).setHasSelection(false);
                    }
                    // The selection positions are cleared whether or not the host is a
                    // MainActivity.
                    selectedPositions.clear();
                });
    }

    public void shareSelected() {
        ReportExporter.shareReports(activity, getSelectedItems(), null, null);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.history_list_item, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pinned_list_header, parent, false);
                break;
        }
        // The holder gets selectionMode and the selectedPositions reference here and again at
        // each bind, and shares the items list.
        return new HistoryViewHolder(v, items, this,activity, selectedPositions, selectionMode, activity);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder mainViewHolder, final int position) {
        if (position == items.size()) { // for bottom margin below last item
            return;
        }
        Context context = mainViewHolder.itemView.getContext();
        final HistoryEntry data = items.get(position);
        // Copies the adapter's current mode and selection list into the recycled holder, since
        // both may have changed since the holder was created.
        mainViewHolder.selectionMode = selectionMode;
        mainViewHolder.selectedPositions = selectedPositions;

        switch (getItemViewType(position)) {
            case 2:
                // Selection mode replaces the chevron and the upload button with a radio icon that
                // shows the entry's flag.
                if (selectionMode) {
                    mainViewHolder.radioButton.setVisibility(View.VISIBLE);
                    mainViewHolder.chevron.setVisibility(View.GONE);
                    mainViewHolder.uploadButton.setVisibility(View.GONE);

                    if (data.isSelected()) {
                        mainViewHolder.radioButton.setImageResource(R.drawable.ic_radiobutton_checked_blue);
                        // mutate() gives this view its own drawable state, so the blue filter does
                        // not tint other views that share the same drawable.
                        mainViewHolder.radioButton.getDrawable().mutate()
                                .setColorFilter(context.getResources().getColor(R.color.bosch_blue),
                                        PorterDuff.Mode.SRC_IN);
                    } else {
                        mainViewHolder.radioButton.setImageResource(R.drawable.ic_radiobutton_unchecked_grey);
                    }
                } else {
                    mainViewHolder.radioButton.setVisibility(View.GONE);
                    mainViewHolder.chevron.setVisibility(View.VISIBLE);
                    // The upload button is shown only when the upload feature flag is on and
                    // uploads are not restricted.
                    mainViewHolder.uploadButton.setVisibility( FeatureFlags.uploadEnabled && !AppUtils.isUploadRestricted() ?
                            View.VISIBLE : View.GONE);
                }
                Log.d("HistoryA", "data.getUri() : " + data.getUri());
                // Setting uri marks the holder as a file row for onClick.
                mainViewHolder.uri = data.getUri();
                mainViewHolder.nameText.setText(data.getDisplayName());

                String fullDate = fullDateFormat.format(data.getTimestampCalendar().getTime());
                String hourMin = hourMinFormat.format(data.getTimestampCalendar().getTime());
                mainViewHolder.dateText.setText(context.getString(R.string.history_date, fullDate, hourMin));

                // Level 2 for an entry with a violation and 1 otherwise selects the matching image
                // from the icon's level-based drawable.
                int iconLevel = data.isViolation() ? 2 : 1;
                mainViewHolder.icon.setImageLevel(iconLevel);
                mainViewHolder.newBadge.setVisibility(data.isNewFlag() ? View.VISIBLE : View.GONE);
                // Without upload permission the button is disabled and faded to 20% opacity.
                boolean canUploadData = UserPermissions.getInstance().canUploadData;
                mainViewHolder.uploadButton.setEnabled(canUploadData);
                // The activated state turns off once the entry has been uploaded.
                mainViewHolder.uploadButton.setActivated(!data.isUploaded());
                if (!canUploadData) {
                    mainViewHolder.uploadButton.setAlpha(0.2f);
                }
                // Hide the delimiter when the next row starts a new group
                mainViewHolder.delimiter.setVisibility(getItemViewType(position + 1) == 1 ? View.GONE : View.VISIBLE);

                // Offline, a blocking notice is shown and nothing is sent. An entry already
                // uploaded asks for confirmation before uploading again.
                mainViewHolder.uploadButton.setOnClickListener((view) -> {
                    Log.d("HistoryAdapter", "upload clikced");
                    if(!activity.isNetworkAvailable()) {
                        AlertDialog.Builder dialog =
                                new AlertDialog.Builder(activity);
                        dialog.setMessage(
                                "Network not available, Please connect to network");
                        dialog.setPositiveButton(R.string.connection_lost_positive, null);
                        dialog.setCancelable(false);
                        dialog.show();
                        return;
                    }
                    {
                        if (data.isUploaded())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.upload_again);
                            // Yes starts the upload again; No only closes the dialog.
                            builder.setPositiveButton(R.string.send_report_summary_violation_yes, (dialogInterface, i) -> uploadLogFile(data));
                            builder.setNegativeButton(R.string.send_report_summary_violation_no,null);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                        else
                        {
                            uploadLogFile(data);
                        }
                    }
                });
                break;
            // Header rows only show their group label.
            case 1:
                mainViewHolder.pinnedHeader.setText(data.getDisplayName());
                break;
        }
    }

    /**
     * Clears only the position list; the entries' selected flags are left as they are.
     */
    public void clearSelection() {
        this.selectedPositions.clear();
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then compresses and sends the entry's log
     * on a background thread. Each early exit posts its message and dismisses the dialog on the UI
     * thread, and once a request is sent the dismissal is left to UploadCallback.
     */
    private void uploadLogFile(HistoryEntry data) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Uploading data");
        progressDialog.setCancelable(false);
        progressDialog.show();
        AsyncTask.execute(() -> {
            new FileCompressor();
            try {
                // Reads log_files/<folder>/data_log.json under the app's external files directory
                // and writes the gzip next to it with a .gz suffix.
                String filePath = context.getExternalFilesDir(null) +"/log_files/" + data.getFolderName() + "/data_log.json";
                String compressedFilePath = context.getExternalFilesDir(null)+ "/log_files/" + data.getFolderName()+ "/data_log.json.gz";
                FileUtils.gzipFile(filePath, compressedFilePath);
                File file = new File(compressedFilePath);
                long fileSize = file.length();
                // A missing or empty result has length 0 and is reported as an empty file.
                if(fileSize<=0)
                {
                    activity.runOnUiThread(() -> {
                        listener.showMessage(context.getString(R.string.file_empty_error_message));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    });
                    return;
                }
                Log.d("Upload", "fileSize in Bytes: " + fileSize);
                // Integer division truncates twice, so the check refuses only files of at least 6
                // MiB: 6,291,455 bytes gives 6143 KB and then 5 MB, which passes, while 6,291,456
                // bytes gives 6 MB and is refused.
                long fileSizeInKb = fileSize / 1024;
                long fileSizeInMb = fileSizeInKb / 1024;
                Log.d("Upload", "fileSizeInMb : "+fileSizeInMb);
                if(fileSizeInMb>5)
                {
                    activity.runOnUiThread(() -> {
                        listener.showMessage(context.getString(R.string.file_size_error_message));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    });
                    return;
                }

                // Sent as a multipart form field named "file", with the compressed file's name and
                // the application/gzip type.
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/gzip"), file);
                MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
                Call<ResponseBody> uploadCall = ApiClient.getService(context,prefs).upload(filePart);
                // UploadCallback keeps this adapter and this entry, so its success path can mark
                // the entry's folder as uploaded.
                UploadCallback uploadCallback = new UploadCallback(this, data);
                ApiClient.enqueue(activity,uploadCall, uploadCallback);
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> {
                    listener.showMessage(context.getString(R.string.upload_failed));
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Soft-deletes the row by setting delete_yn on its uri, then removes the log folder
     * asynchronously on the thread pool and reports to deleteListener.
     */
    private void deleteLogFile(HistoryEntry item) {
        if (context != null) {
            Uri uri = item.getUri();
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("delete_yn", true);
            resolver.update(uri, values, null, null);
            LogFolderDeleteTask deleteTask = new LogFolderDeleteTask(context, deleteListener);
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // Only log file rows can be swiped
    @Override
    public int onGetSwipeReactionType(HistoryViewHolder holder, int position,
                                      int x, int y) {
        switch (getItemViewType(position)) {
            case 2:
                return SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT;
            default:
                return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;

        }
    }

    @Override
    public void onSwipeItemStarted(HistoryViewHolder holder, int position) {
    }

    // called when swipe the row with swipe action
    @Override
    public void onSetSwipeBackground(HistoryViewHolder holder, int position, int type) {
        // Only file rows get a swipe background: the delete drawable while swiping left and white
        // otherwise; header rows keep theirs.
        switch (getItemViewType(position)) {
            case 2:
                int bgRes = 0;
                switch (type) {

                    case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                        bgRes = R.drawable.swipe_left_delete;
                        break;
                    default:
                        bgRes = R.drawable.list_item_background_white;
                        break;
                }
                holder.itemView.setBackgroundResource(bgRes);
                break;
            case 1:
                break;

        }

    }

    @Override
    public SwipeResultAction onSwipeItem(HistoryViewHolder holder, int position, int result) {
        // A left swipe on a file row returns a DeleteSwipeAction for that position; any other row
        // type or result returns null, so no action runs.
        switch (getItemViewType(position)) {
            case 1:
                return null;
            case 2:
                switch (result) {
                    case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                        return new DeleteSwipeAction(context, this, items, position);
                    default:
                        return null;
                }
        }
        return null;
    }

    /**
     * One holder class serves both header rows and file rows; views absent from the inflated
     * layout come back null from findViewById.
     */
    static class HistoryViewHolder extends AbstractSwipeableItemViewHolder implements
            View.OnClickListener {
        /**
         * onCreateViewHolder passes the same activity as both context and activity.
         */
        BaseActivity context;
        BaseActivity activity;
        View delimiter;
        ViewGroup swipeContainer;
        ImageView radioButton;
        ImageButton uploadButton;
        TextView pinnedHeader;
        TextView nameText;
        TextView dateText;
        ImageView icon;
        ImageView chevron;
        ImageView newBadge;
        List<Integer> selectedPositions;
        HistoryAdapter adapter;
        List<HistoryEntry> items;
        boolean selectionMode;
        /**
         * Null until the holder is bound as a file row.
         */
        Uri uri;

        HistoryViewHolder(View itemView, List<HistoryEntry> items, HistoryAdapter adapter,
                          BaseActivity activity, List<Integer> selectedPositions, boolean selectionMode,  BaseActivity context) {
            super(itemView);
            this.context = context;
            this.items = items;
            this.adapter = adapter;
            this.activity = activity;
            this.selectedPositions = selectedPositions;
            this.selectionMode = selectionMode;
            swipeContainer = itemView.findViewById(R.id.swipe_container);
            radioButton = itemView.findViewById(R.id.history_item_radio_btn);
            chevron = itemView.findViewById(R.id.history_item_chevron);
            pinnedHeader = itemView.findViewById(R.id.pinned_header);
            nameText = itemView.findViewById(R.id.history_item_name);
            dateText = itemView.findViewById(R.id.history_item_date);
            icon = itemView.findViewById(R.id.history_item_icon);
            newBadge = itemView.findViewById(R.id.history_item_new);
            delimiter = itemView.findViewById(R.id.history_item_delimiter);
            uploadButton = itemView.findViewById(R.id.imgUpload);
            itemView.setOnClickListener(this);
        }

        @Override
        public View getSwipeableContainerView() {
            return swipeContainer;
        }

        @Override
        public void onClick(View v) {
            // uri is set only when a file row is bound, so header rows ignore clicks. A row being
            // removed or rebound has no position, and its tap is dropped.
            if (uri == null || getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            HistoryEntry data = items.get(getAdapterPosition());
            if (selectionMode) {
                // The position is stored before toggling so that the same index is added to, or
                // removed from, selectedPositions.
                int position = getAdapterPosition();
                if (items.get(getAdapterPosition()).isSelected()) {
                    items.get(getAdapterPosition()).setSelected(false);
                    // The Integer cast selects List.remove(Object), which removes that value and
                    // not the element at that index.
                    selectedPositions.remove((Integer) position);
                } else {
                    items.get(getAdapterPosition()).setSelected(true);
                    selectedPositions.add(position);
                }

                // Rebinds only this row so its radio icon shows the new state.
                adapter.notifyItemChanged(position);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setSelectedPositions(selectedPositions);
                    ((MainActivity) activity).setHasSelection(hasSelectedItems());
                }
            } else {
                // Outside selection mode a tap opens the file's uri in WebViewActivity, after
                // MainActivity receives the current positions.
                if(context instanceof MainActivity) {
                    ((MainActivity) context).setSelectedPositions(selectedPositions);
                }
                    Intent intent = new Intent(context, WebViewActivity.class);
                    Log.d("HistoryA", "holder.uri : " + uri + data.getId());
                    intent.putExtra("uri", uri);
                    context.startActivity(intent);
            }
        }

        /**
         * Scans the flags in the shared list, so it returns true if any entry is selected, whether
         * on screen or not.
         */
        private boolean hasSelectedItems() {
            if (items != null && items.size() > 0) {
                for (HistoryEntry item : items) {
                    if (item.isSelected()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Carries out the removal after a left swipe and offers undo through a Snackbar; the files are
     * deleted only after the Snackbar is dismissed without undo.
     */
    private static class DeleteSwipeAction extends SwipeResultActionMoveToSwipedDirection {
        /**
         * Weak references let the activity and the adapter be collected while the Snackbar or the
         * swipe code still holds this action; if the context has been cleared, the whole action is
         * skipped.
         */
        private WeakReference<Context> contextWeakReference;
        private WeakReference<HistoryAdapter> adapterWeakReference;
        private List<HistoryEntry> items;
        private int position;

        DeleteSwipeAction(Context context, HistoryAdapter adapter, List<HistoryEntry> items, int position) {
            this.contextWeakReference = new WeakReference<>(context);
            this.adapterWeakReference = new WeakReference<>(adapter);
            this.items = items;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            Context context = contextWeakReference.get();
            if (context != null) {
                // The context must be a BaseActivity; any other Context throws ClassCastException.
                BaseActivity activity = (BaseActivity) context;
                ContentResolver resolver = context.getContentResolver();
                // Removes the entry from the shared list and marks its row delete_yn; the
                // "update_data" local broadcast tells receivers that the data changed.
                final HistoryEntry item = items.remove(position);
                ContentValues values = new ContentValues();
                values.put("delete_yn", true);
                resolver.update(item.getUri(), values, null, null);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_data"));
                // The activity's layout must contain a view with the id fragment_container for the
                // Snackbar.
                Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.fragment_container),
                        R.string.delete_logfile_snackbar, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.undo, v -> {
                    values.clear();
                    values.put("delete_yn", false);
                    resolver.update(item.getUri(), values, null, null);
                    // If the list shrank while the Snackbar was shown, the entry is appended
                    // instead: position 7 with 5 items left becomes 5.
                    if (position > items.size()) {
                        position = items.size();
                    }
                    items.add(position, item);
                    // The swipe wrapper refreshes the list only after the swipe itself.
                    HistoryAdapter adapter = adapterWeakReference.get();
                    if (adapter != null) {
                        adapter.notifyItemInserted(position);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_data"));
                });
                snackbar.addCallback(new Snackbar.Callback() {
                    // Event 1 means the undo action was taken; otherwise the files are deleted
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (event != DISMISS_EVENT_ACTION) {
                            // The delete task gets a null listener, unlike deletes started from
                            // confirmDeleteSelected.
                            LogFolderDeleteTask deleteTask = new LogFolderDeleteTask(context, null);
                            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getUri());
                        }
                    }
                });
                snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.bosch_blue_light));
                snackbar.show();
            }
        }
    }
}
