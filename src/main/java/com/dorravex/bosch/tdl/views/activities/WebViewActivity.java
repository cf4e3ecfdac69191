/*
 * Hosts a stack of WebViewFragment screens for one stored log record, given by the "uri"
 * Parcelable extra of the starting intent. onCreate reads that record through the ContentResolver
 * to fill the toolbar title, a formatted creation-date subtitle, the log id and folder name, marks
 * the record as no longer new, and adds the overview screen. Later screens come in through
 * showFragment, which records the screen name, uri and folder that the temperature-unit menu uses
 * to rebuild the current screen. Back and the toolbar arrow both run applyRename first, storing
 * any edited title and renaming the log's CSV file, before a screen is popped or the activity
 * finishes.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.database.model.HistoryEntry;
import com.dorravex.bosch.tdl.export.CompletionListener;
import com.dorravex.bosch.tdl.export.LogFolderDeleteTask;
import com.dorravex.bosch.tdl.provider.HistoryContract;
import com.dorravex.bosch.tdl.settings.presetedit.ReportExporter;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.fragments.WebViewFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class WebViewActivity extends BaseActivity implements CompletionListener {

    private String displayName;
    private String subtitle;
    /**
     * Row _id read in onCreate; loadHistory uses it to pick this record out of the rows behind the
     * intent's uri.
     */
    private int logId;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Title edited through setCustomTitle; applyRename stores it, trimmed, as the new display name
     * whenever it is not empty.
     */
    private String customTitle;
    /**
     * Tag of the last fragment added, compared case-insensitively with the overview screen name to
     * decide subtitle visibility and how a unit change rebuilds the screen.
     */
    private String screenName;
    private Uri logUri;
    private String folderName;
    /**
     * Selected temperature unit; onCreateOptionsMenu uses it to decide which of the two unit items
     * gets the tinted icon.
     */
    private boolean celsius;
    /**
     * When false, onCreateOptionsMenu inflates nothing, so no unit menu is shown.
     */
    private boolean hasTempMenu;

    /**
     * Acts only when the layout has a subtitle view; centring the title vertically fills the space
     * the hidden subtitle leaves.
     */
    private void hideSubtitle() {
        if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    private void showSubtitle() {
        if (subtitleView != null) {
            titleView.setGravity(Gravity.NO_GRAVITY);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds rather than replaces a WebViewFragment tagged with screenName, so earlier screens stay
     * beneath it; the back-stack entry is named after the folder when addToBackStack is true. The
     * subtitle is shown only for the overview screen, checked on the UI thread against the field
     * just set.
     */
    public void showFragment(String folderName, String customTitle, String uri, String screenName,
                             boolean addToBackStack, boolean isOverviewScreen) {
        this.screenName = screenName;
        logUri = Uri.parse(uri);
        this.folderName = folderName;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, WebViewFragment.newInstance(folderName, customTitle, isOverviewScreen, uri, screenName), this.screenName);

        if (addToBackStack) {
            transaction.addToBackStack(folderName);
        }

        transaction.commit();

        runOnUiThread(() -> {
            if (this.screenName.equalsIgnoreCase(getString(R.string.log_file_overview_screen_name))) {
                showSubtitle();
            } else {
                hideSubtitle();
            }
        });
    }

    /**
     * CompletionListener callback; confirmDelete passes this activity to LogFolderDeleteTask as
     * its listener, and completion closes the screen.
     */
    @Override
    public void onComplete() {
        finish();
    }

    @Override
    public void showMessageRes(int msgRes) {
        showMessage(getString(msgRes));
    }


    /**
     * The overview screen itself is a back-stack entry (onCreate adds it with addToBackStack), so
     * a count of 1 means only the overview is open and Back finishes. A count of 2 means popping
     * returns to the overview, so its subtitle is shown again first. applyRename runs on every
     * Back so a changed title is saved before any screen is left.
     */
    @Override
    public void onBackPressed() {
        applyRename();
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
                showSubtitle();
            }
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before any WebView is created, which is why it comes before
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_general);

        // Without the uri extra there is no record to load, so the activity fails at once instead
        // of showing an empty screen.
        if (getIntent() == null || getIntent().getParcelableExtra("uri") == null) {
            throw new IllegalArgumentException("You have to specify the URI for the data");
        }
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolBarTitle);
        subtitleView = findViewById(R.id.toolBarSubTitle);

        logUri = getIntent().getParcelableExtra("uri");
        ContentResolver contentResolver = getContentResolver();
        // Only the first row is read; with no cursor or no row, folderName, displayName and
        // subtitle stay null.
        Cursor cursor = contentResolver.query(logUri, null, null, null, null);
        folderName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                // Title data is read only when the layout has a toolbar to show it in.
                if (toolbar != null) {
                    displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    logId = cursor.getInt(cursor.getColumnIndex("_id"));
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("timestamp_create")));
                    Locale locale = AppUtils.getLocale(this);
                    SimpleDateFormat formatDate = new SimpleDateFormat(getString(R.string.format_full_date), locale);
                    SimpleDateFormat formatTime = new SimpleDateFormat(getString(R.string.format_hour_min), locale);
                    // Date and time are each formatted with the app locale and the
                    // format_full_date and format_hour_min patterns, then joined through the
                    // history_date template.
                    subtitle = getString(R.string.history_date, formatDate.format(calendar.getTime()), formatTime.format(calendar.getTime()));
                    customTitle = displayName;
                    // A null title makes setTitle fall back to displayName and also fills in the
                    // subtitle.
                    setTitle(null);
                }
            }
            cursor.close();
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_blue);
            // SRC_IN keeps the arrow's shape and replaces its colour with the app's blue colour
            // resource.
            upArrow.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(upArrow);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());

        }

        // Only on a fresh start: after recreation the fragment manager restores its own stack, so
        // adding the overview again would duplicate it. Clearing new_yn marks the log as seen.
        if (savedInstanceState == null) {
            ContentValues values = new ContentValues();
            values.put("new_yn", false);
            contentResolver.update(logUri, values, null, null);
            showFragment(folderName, displayName, logUri.toString(), getString(R.string.log_file_overview_screen_name), true, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Going by the icons set here, item 0 is the Celsius entry and item 1 the Fahrenheit
        // entry; the selected unit gets a tinted blue icon and the other a grey one.
        if (hasTempMenu) {
            getMenuInflater().inflate(R.menu.menu_celcius_farenheit, menu);
            if (celsius) {
                Drawable unitIcon = getResources().getDrawable(R.drawable.ic_celcius_blue);
                unitIcon.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                menu.getItem(0).setIcon(unitIcon);
                menu.getItem(1).setIcon(R.drawable.ic_farenheit_grey);
            } else {
                Drawable unitIcon = getResources().getDrawable(R.drawable.ic_farenheit_blue);
                unitIcon.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                menu.getItem(0).setIcon(R.drawable.ic_celcius_grey);
                menu.getItem(1).setIcon(unitIcon);
            }
        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting the unit already active only returns true. A change flips celsius, rebuilds
        // the menu, saves the unit and re-creates the current screen so it renders in the new
        // unit.
        boolean isOverviewScreen = screenName != null && screenName.equalsIgnoreCase(getString(R.string.log_file_overview_screen_name));
        switch (item.getItemId()) {
            case R.id.action_celcius: {
                String unit = getString(R.string.threshold_temperature_unit_celcius);
                if (!celsius) {
                    celsius = true;
                    invalidateOptionsMenu();
                    ThresholdPresetController.saveTempUnit(this, unit);
                    if (isOverviewScreen) {
                        // The rebuilt overview is added on top without a back-stack entry, and a
                        // rebuilt detail screen takes the back-stack entry of the one it replaces,
                        // so Back does not step through unit changes.
                        showFragment(folderName, customTitle, logUri.toString(), screenName, false, isOverviewScreen);
                    } else {
                        // screenName is also passed as the title argument, so a rebuilt detail
                        // screen is titled by its screen name.
                        getSupportFragmentManager().popBackStack();
                        showFragment(folderName, screenName, logUri.toString(), screenName, true, isOverviewScreen);
                    }
                }
                return true;
            }
            case R.id.action_farenheit: {
                String unit = getString(R.string.threshold_temperature_unit_farenheit);
                if (celsius) {
                    celsius = false;
                    invalidateOptionsMenu();
                    ThresholdPresetController.saveTempUnit(this, unit);
                    if (isOverviewScreen) {
                        showFragment(folderName, customTitle, logUri.toString(), screenName, false, isOverviewScreen);
                    } else {
                        getSupportFragmentManager().popBackStack();
                        showFragment(folderName, screenName, logUri.toString(), screenName, true, isOverviewScreen);
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The uri is read from the intent again rather than logUri, which showFragment and
     * restoreState reassign. After confirmation the record is flagged with delete_yn instead of
     * being removed, the update_data local broadcast lets listeners refresh, and
     * LogFolderDeleteTask is run on the thread pool with the entry's uri.
     */
    public void confirmDelete() {
        Uri uri = getIntent().getParcelableExtra("uri");
        String message = getString(R.string.delete_alert_confirmation_message_history);
        ThresholdPresetController.showConfirmDialog(this, getString(R.string.delete_alert_title_history), message, () -> {
            HistoryEntry entry = loadHistory(uri, logId).get(0);
            ContentResolver contentResolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("delete_yn", true);
            contentResolver.update(entry.getUri(), values, null, null);
            LocalBroadcastManager.getInstance(WebViewActivity.this).sendBroadcast(new Intent("update_data"));
            new LogFolderDeleteTask(WebViewActivity.this, WebViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getUri());
        });

    }

    /**
     * Writes into the toolbar's own TextViews; an empty or null title shows displayName instead,
     * and the subtitle text is set again on every call.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (toolbar != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            } else {
                titleView.setText(displayName);
            }

            subtitleView.setText(subtitle);
        }
    }

    public int getLogId() {
        return logId;
    }

    public String getCustomTitle() {
        return customTitle;
    }


    /**
     * The entry is loaded before any update, so entry.getDisplayName() still holds the old name.
     * With a custom title, the trimmed title is written as display_name to the log's row and to
     * the matching history data row, and the CSV is renamed from the old name to the new one.
     * Example: stored name "Run 1" and title " Run 2 " turn Run 1.csv into Run 2.csv. Without a
     * custom title, an export.csv left in the folder is renamed to the stored display name.
     */
    public void applyRename() {
        Uri uri = getIntent().getParcelableExtra("uri");
        HistoryEntry entry = loadHistory(uri, logId).get(0);
        if (!TextUtils.isEmpty(customTitle)) {
            displayName = customTitle.trim();
            final ContentResolver contentResolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("display_name", customTitle.trim());
            contentResolver.update(uri, values, null, null);
            Uri dataUri = HistoryContract.CONTENT_URI.buildUpon().appendPath("data").build();
            // The data row is matched by _id, with the entry's id written straight into the
            // selection string.
            contentResolver.update(dataUri, values, "_id=" + entry.getId(), null);
            // The log folder is the external files directory, then log_files, then the folder name
            // ReportExporter derives from the entry's uri.
            File directory = new File(getExternalFilesDir(null) + "/log_files/" + ReportExporter.getFolderName(entry.getUri(), this));
            File oldFile = new File(directory, entry.getDisplayName() + ".csv");
            File newFile = new File(directory, displayName + ".csv");
            ReportExporter.renameFile(oldFile, newFile);
        } else {
            File directory = new File(getExternalFilesDir(null) + "/log_files/" + ReportExporter.getFolderName(entry.getUri(), this));
            File oldFile = new File(directory, "export.csv");
            if (oldFile.exists()) {
                File newFile = new File(directory, entry.getDisplayName() + ".csv");
                ReportExporter.renameFile(oldFile, newFile);
            }
        }

    }

    /**
     * Changes only the field and the visible title; nothing is stored until applyRename runs on
     * Back.
     */
    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
        if (toolbar != null) {
            titleView.setText(customTitle);
        }
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again with the new flags.
     */
    public void setTemperatureState(boolean isCelcius, boolean isTempMenu) {
        celsius = isCelcius;
        hasTempMenu = isTempMenu;
        invalidateOptionsMenu();
    }

    @Override
    public void showMessage(String message) {
        // Messages go through the AppUtils queue, which is then shown on this activity.
        AppUtils.queueMessage(message);
        AppUtils.showQueuedMessage(this);
    }

    /**
     * Sets only the fields a unit change needs to rebuild the current screen; unlike
     * setTemperatureState it does not rebuild the menu.
     */
    public void restoreState(String screenName, String logFileUri, boolean isCelcius, String folderName) {
        this.screenName = screenName;
        logUri = Uri.parse(logFileUri);
        this.folderName = folderName;
        this.celsius = isCelcius;
    }

    /**
     * Reads every row behind the uri but keeps only rows whose _id equals logId, so the list holds
     * one entry per matching row. A null uri, a null cursor or no match gives an empty list.
     * Integer flag columns count as true when non-zero.
     */
    public List<HistoryEntry> loadHistory(Uri uriToLoad, int logId) {
        List<HistoryEntry> logHistory = new ArrayList<>();
        if (uriToLoad != null) {
            Cursor cursor = getContentResolver().query(uriToLoad, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String dispName = cursor.getString(cursor.getColumnIndex("display_name"));
                    boolean hasViolation = cursor.getInt(cursor.getColumnIndex("has_violation")) != 0;
                    long createTime = cursor.getLong(cursor.getColumnIndex("timestamp_create"));
                    String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                    boolean isNew = cursor.getInt(cursor.getColumnIndex("new_yn")) != 0;
                    boolean isUploadedToServer = cursor.getInt(cursor.getColumnIndex("data_uploaded")) != 0;
                    Log.d("HistoryLoader", "isUploaded :: " + isUploadedToServer);
                    if (id == logId) {
                        logHistory.add(new HistoryEntry(id, dispName, hasViolation, createTime, isNew, isUploadedToServer, folderName));
                    }
                }
                cursor.close();
            }
        }
        return logHistory;

    }
}
