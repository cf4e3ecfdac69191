package com.dorravex.bosch.tdl.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.uuid.GattUuids;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.FirmwareActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.fragments.FirmwareAvailable;
import com.dorravex.bosch.tdl.views.views.LoggerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The logger link from the app's start (launcher intent, MainActivity, scan page) against a stand-in logger:
 * scan, its time-out and off states, connect to the right screen, connect failure, dropped link.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInLogger logger;
    private ActivityController<MainActivity> main;
    private LoggerList list;

    @Before
    public void setUp() {
        AndroidHost.freshProcess();
        logger = StandInLogger.install();
    }

    @After
    public void tearDown() {
        AndroidHost.endProcess();
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        list = main.get().findViewById(R.id.scan_results);
        return main.get();
    }

    /** Taps the search button; the app starts its LE scan a second later. */
    private void tapSearch() {
        View button = main.get().findViewById(R.id.search_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        StandInLogger.skip(1000);
    }

    /** Scans, taps the nearest logger and returns the screen the app opens. */
    private Intent connect() {
        tapSearch();
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        list.findViewById(R.id.item_view_container).performClick();
        StandInLogger.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void scanListsLoggerWithNameBatteryAndState() {
        logger.icon = 2;
        logger.battery = 3;
        logger.logging = true;
        start();
        tapSearch();
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        assertTrue(list.isShown());
        assertEquals("TDL 0001", ((TextView) list.findViewById(R.id.logger_item_name)).getText().toString());
        assertEquals(3, ((ImageView) list.findViewById(R.id.logger_item_battery)).getDrawable().getLevel());
        assertEquals(2, ((ImageView) list.findViewById(R.id.logger_item_icon)).getDrawable().getLevel());
        assertEquals(1, list.getDeviceList().get(0).getConnectionState());
    }

    @Test
    public void scanTimesOutWithoutLogger() {
        logger.inRange = false;
        MainActivity activity = start();
        tapSearch();
        TextView label = activity.findViewById(R.id.search_bluetooth_on);
        assertEquals(activity.getString(R.string.searching_button_text), label.getText().toString());
        StandInLogger.skip(60000);
        assertEquals(activity.getString(R.string.search_button_text), label.getText().toString());
        assertTrue(shown(activity, R.id.scan_button));
        assertFalse(list.isShown());
    }

    @Test
    public void searchButtonShowsBluetoothAndLocationOff() {
        MainActivity activity = start();
        StandInLogger.setBluetoothEnabled(false);
        StandInLogger.idleUntil(() -> shown(activity, R.id.search_bluetooth_off));
        assertFalse(shown(activity, R.id.search_button));
        StandInLogger.setBluetoothEnabled(true);
        StandInLogger.idleUntil(() -> shown(activity, R.id.search_button));

        StandInLogger.setLocationEnabled(false);
        StandInLogger.idleUntil(() -> shown(activity, R.id.search_location_off));
        assertFalse(shown(activity, R.id.search_button));
        StandInLogger.setLocationEnabled(true);
        StandInLogger.idleUntil(() -> shown(activity, R.id.search_button));
    }

    @Test
    public void scanThatFailedWithBluetoothOffRunsWhenADiscoveryEnds() {
        start();
        View button = main.get().findViewById(R.id.search_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        StandInLogger.setBluetoothEnabled(false);
        StandInLogger.skip(1000);                      // the LE scan starts with Bluetooth off and fails
        StandInLogger.setBluetoothEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
    }

    @Test
    public void connectBondsReadsAndOpensDashboard() {
        logger.configured = true;
        logger.serial = "2398765432";
        start();
        Intent screen = connect();
        assertEquals(ConnectedActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(logger.bonded);
        assertTrue(logger.isLinked());
        assertEquals("2398765432", FirmwareBleManager.getInstance().getDevice().getSerial());
        // the app listens to the logger's status codes
        StandInLogger.idleUntil(() -> logger.notifying(GattUuids.STATUS));
        logger.status(17);
        StandInLogger.idleUntil(() -> FirmwareBleManager.getInstance().getLastErrorCode() == 17);
    }

    @Test
    public void connectOpensSetupForNewLoggerAndUpdateForOlderFirmware() {
        start();
        Intent screen = connect();
        assertEquals(InitialSetupActivity.class.getName(), screen.getComponent().getClassName());

        // back on the scan page (the app leaves the logger), a new logger with older firmware
        FirmwareBleManager.getInstance().clearState();
        StandInLogger.idleUntil(() -> !logger.isLinked());
        logger.firmware = "1.3.9";
        screen = connect();
        assertEquals(FirmwareActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(FirmwareAvailable.class.getCanonicalName(), screen.getStringExtra("ARG_SUB_FRAGMENT"));
    }

    @Test
    public void connectFailureShowsMessageAndResetsScan() {
        MainActivity activity = start();
        tapSearch();
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        logger.inRange = false;
        list.findViewById(R.id.item_view_container).performClick();
        String message = activity.getString(R.string.connecting_error);
        StandInLogger.idleUntil(() -> hasText(activity.getWindow().getDecorView(), message));
        assertTrue(list.getDeviceList().isEmpty());
        assertTrue(shown(activity, R.id.scan_button));
        assertTrue(shown(activity, R.id.search_button));
    }

    @Test
    public void droppedLinkShowsConnectionLostDialog() {
        logger.configured = true;
        start();
        assertNotNull(connect());
        // the dashboard now covers the scan page
        main.pause().stop();
        logger.dropLink();
        StandInLogger.idleUntil(() -> FirmwareBleManager.getInstance().isDisconnected());
        main.restart().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), app.getString(R.string.connection_lost_message)));
        assertFalse(FirmwareBleManager.getInstance().isDisconnected());
    }
}
