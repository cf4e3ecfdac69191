/*
 * Launches MainActivity from the package's launcher intent under Robolectric and checks the
 * section tabs, edit mode, the history badge count, scanning with StandInLogger, and the
 * BaseActivity work on Bluetooth, location and a lost connection. setUp calls
 * AndroidHost.freshProcess and tearDown calls AndroidHost.endProcess around every test. Loaders
 * and the scan run off the main thread, so waitFor keeps idling the main looper until a condition
 * holds. ActivityController pause, stop and restart model another screen covering the main one.
 * BusLog records what the bus carries once a test registers it.
 */
package com.dorravex.bosch.tdl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.events.LocationEvent;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.views.activities.AuthenticateActivity;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.WebViewActivity;
import com.dorravex.bosch.tdl.views.fragments.ConnectFragment;
import com.dorravex.bosch.tdl.views.fragments.HistoryTabsFragment;
import com.dorravex.bosch.tdl.views.fragments.LoginFragment;
import com.dorravex.bosch.tdl.views.fragments.PresetListFragment;
import com.dorravex.bosch.tdl.views.views.LoggerList;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * MainActivity's own jobs, from the launcher intent: sections, edit mode, start-up work and the
 * jobs of BaseActivity (Bluetooth request, lost connection). The start of the push registration
 * service is tested with what it sends, in cloud/CloudJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set in setUp after freshProcess, so each test uses that process's application.
     */
    private Application app;

    /** Collects what the app posts on its bus. */
    public static class BusLog {
        /**
         * Both subscribers append to one list, so tests can check the order in which Bluetooth and
         * location events arrived.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(BluetoothEvent event) {
            events.add(event);
        }

        @Subscribe
        public void on(LocationEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() {
        AndroidHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Bluetooth starts enabled, so a launch asks for nothing unless a test switches it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        AndroidHost.endProcess();
    }

    @Test
    public void sectionsOpenAndComeBack() {
        grantLocation();
        MainActivity main = launch().get();
        TabLayout sections = main.findViewById(R.id.main_tabs);
        assertShown(main, ConnectFragment.class);

        // Tab positions: 0 Connect, 1 History, 2 Presets, 3 Login.
        sections.getTabAt(1).view.performClick();
        assertShown(main, HistoryTabsFragment.class);
        main.onBackPressed();
        assertShown(main, ConnectFragment.class);

        sections.getTabAt(2).view.performClick();
        assertShown(main, PresetListFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.addPresetViewContainer).getVisibility());
        // Outside edit mode, the toolbar's navigation button leaves Presets for Connect.
        clickNavigation(main);
        assertShown(main, ConnectFragment.class);

        sections.getTabAt(3).view.performClick();
        assertShown(main, LoginFragment.class);
        // Presets opened from the Login section returns to Login on back, and a second back
        // returns to Connect with tab 0 selected.
        main.findViewById(R.id.presetsButtonContainer).performClick();
        assertShown(main, PresetListFragment.class);
        main.onBackPressed();
        assertShown(main, LoginFragment.class);
        assertEquals(View.VISIBLE, sections.getVisibility());
        main.onBackPressed();
        assertShown(main, ConnectFragment.class);
        assertEquals(0, sections.getSelectedTabPosition());
    }

    @Test
    public void editFollowsTheLogsOfTheShownTab() {
        grantLocation();
        storeLog("Log 1");  // no violation: the Violations page lists nothing
        MainActivity main = launch().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).view.performClick();
        ShadowLooper.idleMainLooper();
        // Both pages have loaded: All lists the log, Violations nothing.
        FragmentManager pages = main.getSupportFragmentManager().findFragmentByTag(HistoryTabsFragment.getFragmentTag())
                .getChildFragmentManager();
        // Waits until both child pages, All and Violations, exist, are resumed and have no loader
        // running, so the edit action reflects the finished loads.
        waitFor(() -> pages.getFragments().size() == 2 && pages.getFragments().stream()
                .allMatch(page -> page.isResumed() && !LoaderManager.getInstance(page).hasRunningLoaders()));
        // Edit shows because the All page lists the stored log.
        assertTrue(actionVisible(main, R.id.action_edit));

        // The Violations tab has nothing to edit.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(actionVisible(main, R.id.action_edit));
    }

    @Test
    public void closingEditModeInPresetsKeepsThem() {
        grantLocation();
        // One preset is inserted straight into the presets provider so the list has something to
        // edit.
        ContentValues preset = new ContentValues();
        preset.put("tdl_preset_name", "Cold chain");
        preset.put("frequency", "");
        preset.put("configuration_items", "[]");
        preset.put("timestamp_create", 1L);
        app.getContentResolver().insert(Uri.parse("content://com.bosch_connectivity.tdl.provider.presets/data"), preset);
        MainActivity main = launch().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).view.performClick();
        // The edit action appears only once the preset list has loaded.
        waitFor(() -> actionVisible(main, R.id.action_edit));
        // performIdentifierAction returns true only when the menu handled the action, which here
        // turns edit mode on.
        assertTrue(toolbar(main).getMenu().performIdentifierAction(R.id.action_edit, 0));
        ShadowLooper.idleMainLooper();

        // In edit mode the navigation button only ends edit mode and stays in Presets with its
        // title, add button and edit action.
        clickNavigation(main);
        assertFalse(main.isEditMode());
        assertShown(main, PresetListFragment.class);
        assertEquals(main.getString(R.string.preset_button_name), toolbar(main).getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.addPresetViewContainer).getVisibility());
        assertTrue(actionVisible(main, R.id.action_edit));
    }

    @Test
    public void searchWorksAgainAfterALoggersDashboard() {
        StandInLogger.install().configured = true;
        ActivityController<MainActivity> main = launch();
        LoggerList loggers = main.get().findViewById(R.id.scan_results);
        search(main.get());
        waitFor(() -> loggers.getDeviceList().size() == 1);
        // Tapping the logger starts the dashboard. The test then builds that activity itself from
        // the recorded intent, after stopping main as the real switch would.
        loggers.findViewById(R.id.item_view_container).performClick();
        // The dashboard opens and the scan page goes back to its search button.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && main.get().findViewById(R.id.search_button).isShown());
        main.pause().stop();
        ConnectedActivity dashboard = Robolectric.buildActivity(ConnectedActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        dashboard.onBackPressed();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dashboard.isFinishing());
        // Main comes back through restart and resume, as after the dashboard finishes.
        main.restart().resume();
        ShadowLooper.idleMainLooper();

        search(main.get());
        waitFor(() -> loggers.getDeviceList().size() == 1);
        // The logger's item offers its connect icon again, not the spinner of the first tap.
        assertTrue(loggers.findViewById(R.id.logger_item_connect).isShown());
        assertFalse(loggers.findViewById(R.id.logger_item_loading).isShown());
    }

    @Test
    public void nearestLoggerStaysActiveWhileItAdvertises() {
        StandInLogger.install().configured = true;
        MainActivity main = launch().get();
        LoggerList loggers = main.findViewById(R.id.scan_results);
        search(main);
        waitFor(() -> loggers.getDeviceList().size() == 1);
        // It goes on advertising at the same signal past the 3 s after which a silent logger greys out.
        long found = System.currentTimeMillis();
        // Waits on real time, and waitFor keeps the main looper running throughout, so any check
        // posted there gets to run.
        waitFor(() -> System.currentTimeMillis() > found + 3500);
        assertTrue(loggers.findViewById(R.id.item_view_container).isEnabled());
    }

    @Test
    public void scanAgainThenALoggerOpens() {
        StandInLogger.install().configured = true;
        MainActivity main = launch().get();
        LoggerList loggers = main.findViewById(R.id.scan_results);
        search(main);
        waitFor(() -> loggers.getDeviceList().size() == 1);
        // After a rescan the list must come back to exactly one entry, and tapping it must still
        // start an activity.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_rescan));
        search(main);
        waitFor(() -> loggers.getDeviceList().size() == 1);
        loggers.findViewById(R.id.item_view_container).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void sectionBarSwitchesFromHistory() {
        grantLocation();
        MainActivity main = launch().get();
        TabLayout sections = main.findViewById(R.id.main_tabs);
        sections.getTabAt(1).view.performClick();
        assertShown(main, HistoryTabsFragment.class);
        // The section bar stays visible while History is shown, so another section can be picked
        // directly.
        assertTrue(sections.getTabAt(2).view.isShown());
        sections.getTabAt(2).view.performClick();
        assertShown(main, PresetListFragment.class);
    }

    @Test
    public void historyCountsTheLogsNotOpenedYet() {
        grantLocation();
        ActivityController<MainActivity> main = launch();
        TabLayout.Tab history = ((TabLayout) main.get().findViewById(R.id.main_tabs)).getTabAt(1);
        // Two downloads, each stored while a logger's dashboard covers the main screen.
        main.pause().stop();
        storeLog("Alpha");
        storeLog("Bravo");
        main.restart().resume();
        // Both stored logs are new, hence the count of 2.
        waitFor(() -> history.getText().toString().equals("History (2)"));

        history.view.performClick();
        View decor = main.get().getWindow().getDecorView();
        waitFor(() -> row(decor, "Alpha") != null);
        // Opening a log starts WebViewActivity. Building that activity and backing out of it
        // lowers the count from 2 to 1.
        row(decor, "Alpha").performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        Robolectric.buildActivity(WebViewActivity.class, open).setup().get().onBackPressed();
        main.restart().resume();
        waitFor(() -> history.getText().toString().equals("History (1)"));
        // The closed screen's loaders hear no more changes.
        main.pause().stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so after
        // destroy nothing listens for "update_data".
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("update_data")));
    }

    @Test
    public void lostConnectionOnAnotherScreenReturnsToMainWithDialog() {
        grantLocation();
        ActivityController<MainActivity> mainController = launch();
        MainActivity main = mainController.get();
        mainController.pause().stop();
        // A screen of the connected logger, here its PIN prompt, is on top.
        ActivityController<AuthenticateActivity> other = Robolectric.buildActivity(AuthenticateActivity.class).setup();

        // The link drops: FirmwareBleManager marks itself disconnected and posts event 9.
        FirmwareBleManager manager = FirmwareBleManager.getInstance();
        // The manager's private flag is set by reflection, since the test has no real link to
        // drop.
        ReflectionHelpers.setField(manager, "disconnected", true);
        ((BoschApp) app).getBus().post(new BluetoothEvent(9));

        // The top screen reacts to the event by starting MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which takes it back over the screens above.
        Intent back = shadowOf(other.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        other.pause().stop().destroy();
        // The intent is delivered to the existing main activity, which then shows the
        // connection-lost dialog and clears the manager's disconnected flag.
        mainController.newIntent(back).restart().resume();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(main.getString(R.string.connection_lost_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(manager.isDisconnected());
    }

    @Test
    public void asksToEnableBluetoothWhenOff() {
        grantLocation();
        MainActivity main = launch().get();
        // With Bluetooth on, the first launch asks for nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main = launch().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request uses request code 2016.
        assertEquals(2016, request.requestCode);

        // The answer goes out on the bus: refused is 1 (off), allowed 0 (on).
        BusLog log = new BusLog();
        ((BoschApp) app).getBus().register(log);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(2, log.events.size());
        assertEquals(1, ((BluetoothEvent) log.events.get(0)).type);
        assertEquals(0, ((BluetoothEvent) log.events.get(1)).type);
    }

    @Test
    public void permissionsLoadedFromSavedPreference() {
        grantLocation();
        MainActivity main = launch().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).view.performClick();
        ShadowLooper.idleMainLooper();
        // Nothing saved: the default permissions, which do not include uploads.
        assertFalse(((CheckBox) main.findViewById(R.id.checkAutoUpload)).isEnabled());

        // commit writes the set before app.onCreate runs again, so the relaunched activity sees
        // it.
        app.getSharedPreferences("TDL", Context.MODE_PRIVATE).edit()
                .putStringSet("permissions", Collections.singleton("UPLOAD_DATA")).commit();
        app.onCreate();
        main = launch().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).view.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((CheckBox) main.findViewById(R.id.checkAutoUpload)).isEnabled());
    }

    @Test
    public void changeReceiversReportWhileAppRuns() {
        grantLocation();
        ActivityController<MainActivity> controller = launch();
        BusLog log = new BusLog();
        ((BoschApp) app).getBus().register(log);

        // A STATE_OFF broadcast gives BluetoothEvent type 1, and turning location off gives
        // LocationEvent type 1, in that order.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Switching location off makes the system send MODE_CHANGED_ACTION.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        ShadowLooper.idleMainLooper();
        assertEquals(2, log.events.size());
        assertEquals(1, ((BluetoothEvent) log.events.get(0)).type);
        assertEquals(1, ((LocationEvent) log.events.get(1)).type);

        // Once main is stopped, a Bluetooth broadcast adds no event, so these receivers only
        // report while main is running.
        controller.pause().stop();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(2, log.events.size());
    }

    @Test
    public void locationPermissionAskedBeforeScanning() {
        // Location is not granted here, so the launch shows an explaining dialog first, and its
        // positive button leads to the permission request with code 4711.
        MainActivity main = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(4711, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Once location is granted, a new launch shows no further dialog.
        grantLocation();
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private ActivityController<MainActivity> launch() {
        // The launcher intent lets the manifest's launcher entry decide what starts. setup takes
        // the activity through create to resume, and the idle runs the work it posted.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Stores the history row of a downloaded log as the export does. */
    private void storeLog(String name) {
        // The folder is the name itself. new_yn is true, so each stored log counts toward the
        // History badge.
        ContentValues log = new ContentValues();
        log.put("display_name", name);
        log.put("folder_name", name);
        log.put("timestamp_create", System.currentTimeMillis());
        log.put("has_violation", false);
        log.put("new_yn", true);
        log.put("delete_yn", false);
        log.put("data_uploaded", false);
        app.getContentResolver().insert(Uri.parse("content://com.bosch_connectivity.tdl.provider.history/data"), log);
    }

    /** Taps the search button; the app starts the scan 1 s later. */
    private static void search(MainActivity main) {
        View button = main.findViewById(R.id.search_button);
        assertTrue(button.isShown());
        // The tap is sent as raw down and up touch events at time 0, not as performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Skips the same 1000 ms the app waits before starting the scan.
        StandInLogger.skip(1000);
    }

    /** The shown row that carries the text, or null. */
    private static View row(View view, String text) {
        // Searches depth-first through visible views only. On a text match it climbs to the first
        // ancestor with a click listener, so callers click the row rather than its label.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        // The loop stops descending at any hidden view, which skips whole hidden subtrees.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void assertShown(MainActivity main, Class<? extends Fragment> type) {
        // Idles first so pending fragment transactions are committed. The class must match
        // exactly, so a subclass would fail.
        ShadowLooper.idleMainLooper();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(shown);
        assertEquals(type, shown.getClass());
    }

    private static Toolbar toolbar(MainActivity main) {
        return main.findViewById(R.id.toolbar);
    }

    private static boolean actionVisible(MainActivity main, int id) {
        return toolbar(main).getMenu().findItem(id).isVisible();
    }

    private static void clickNavigation(MainActivity main) {
        ViewGroup bar = toolbar(main);
        // The toolbar's navigation button is taken to be its first ImageButton child.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Loaders read on background threads; runs the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 20 s, idling the main looper between real 10 ms sleeps. The final assert
        // reports a timeout as a test failure, and an interrupt becomes an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
