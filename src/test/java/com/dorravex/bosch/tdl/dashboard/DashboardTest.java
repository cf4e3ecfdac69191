/*
 * Runs each dashboard action end to end against StandInLogger: Dash launches the app, scans,
 * connects and opens ConnectedActivity, and each test then taps, answers dialogs and PIN screens,
 * and checks both the screen and what the logger recorded. setUp gives every test a fresh process
 * and a configured logger whose logging start is 1700000000 seconds, and points Dash at that
 * logger for timeout messages. tearDown ends the process. Tests set logger fields before open(),
 * because the dashboard reads the logger while it connects.
 */
package com.dorravex.bosch.tdl.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.uuid.GattUuids;
import com.dorravex.bosch.tdl.views.activities.AuthenticateActivity;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.PinChangeActivity;
import com.dorravex.bosch.tdl.views.activities.SetupChangeActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The dashboard of a connected, configured logger and its actions, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class DashboardTest {

    private StandInLogger logger;
    /**
     * Set by open, so only tests that call open can use dash and activity.
     */
    private ActivityController<ConnectedActivity> dash;
    private ConnectedActivity activity;

    @Before
    public void setUp() {
        AndroidHost.freshProcess();
        logger = StandInLogger.install();
        Dash.logger = logger;
        logger.configured = true;
        // Seconds since the epoch; the date check below turns it into 1700000000000 ms.
        logger.loggingStart = 1700000000L;
    }

    @After
    public void tearDown() {
        AndroidHost.endProcess();
    }

    private void open() {
        // Dash.dashboard leaves the main screen stopped under the dashboard, which Dash.home later
        // relies on.
        dash = Dash.dashboard();
        activity = dash.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Taps are followed by a short settle only; tests wait for the states they expect with
        // Dash.until.
        Dash.settle();
    }

    private static int state(ConnectedActivity activity, int sensor) {
        // The sensor's state is read as the level of the sensor_state image's drawable inside that
        // sensor's view.
        return ((ImageView) activity.findViewById(sensor).findViewById(R.id.sensor_state)).getDrawable().getLevel();
    }

    @Test
    public void dashboardShowsLoggerAndBackDisconnects() {
        logger.logging = true;
        logger.battery = 4;
        logger.serial = "2300000042";
        logger.text = "Cold chain";
        logger.adv2 = new byte[]{84, 96, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}; // 2..8 °C
        logger.adv3 = new byte[]{0, 1, 20, 2, (byte) 0xFF};                                   // shock 2 g
        logger.summary[0] = 0x0F;
        logger.summary[3] = 80;                                                                // 0 °C measured
        logger.summary[4] = 90;
        open();

        // The battery alert opens with the dashboard here, so it is checked and closed before the
        // fields are read.
        assertEquals(activity.getString(R.string.battery_alert_title), shadowOf(Dash.dialog()).getTitle().toString());
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("TDL 0001", activity.getTitle().toString());
        assertEquals("Logging", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals("Model: Cold chain", Dash.text(activity, R.id.device_model));
        assertEquals("Firmware: 1.4.0", Dash.text(activity, R.id.device_firmware));
        assertEquals("Battery: 50%", Dash.text(activity, R.id.device_battery));
        assertEquals("Produced: 2023", Dash.text(activity, R.id.device_manufactured));
        assertEquals(2, state(activity, R.id.sensor_temperature));
        assertEquals(0, state(activity, R.id.sensor_humidity));
        assertEquals(0, state(activity, R.id.sensor_tilt));
        assertEquals(1, state(activity, R.id.sensor_shock));
        // Both sides use the default locale's long date format, so the expected text matches on
        // any machine locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(1700000000000L)),
                Dash.text(activity, R.id.from_date));
        assertEquals(View.GONE, activity.findViewById(R.id.fota_available).getVisibility());

        // Back asks for confirmation; once confirmed, the activity finishes, FirmwareBleManager
        // drops its device, and the logger sees the link end.
        activity.onBackPressed();
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(FirmwareBleManager.getInstance().getDevice());
        Dash.until(() -> !logger.isLinked());
    }

    @Test
    public void wrongPinsLockOutThenRightPinStopsLogging() {
        logger.logging = true;
        open();
        // While logging, this control stops logging, which takes a confirmation and then a PIN.
        tap(R.id.device_logging);
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        ActivityController<AuthenticateActivity> auth = Dash.auth(dash);
        View field = auth.get().findViewById(R.id.pin);
        TextView wait = auth.get().findViewById(R.id.pin_wait_time);

        // Two wrong PINs only set the error text, and the field stays usable.
        Dash.enter(auth, dash, "1111");
        Dash.enter(auth, dash, "1112");
        assertEquals("Wrong PIN", ((TextInputLayout) auth.get().findViewById(R.id.pin_layout)).getError().toString());
        assertEquals(View.GONE, wait.getVisibility());
        assertTrue(field.isEnabled());
        // The third wrong PIN disables the field and shows a 5 s wait.
        Dash.enter(auth, dash, "1113");
        assertFalse(field.isEnabled());
        assertEquals("Too many wrong PINs. Wait 5 s.", wait.getText().toString());
        StandInLogger.skip(5000);
        assertTrue(field.isEnabled());
        assertEquals(View.GONE, wait.getVisibility());
        Dash.enter(auth, dash, "1114");
        // Another 5000 passes after the fourth wrong PIN before the fifth is typed.
        StandInLogger.skip(5000);
        Dash.enter(auth, dash, "1115");
        assertEquals("Too many wrong PINs. Wait 60 s.", wait.getText().toString());
        // 59000 leaves the 60 s wait 1000 short, so the field is still disabled; the next 1000
        // ends it.
        StandInLogger.skip(59000);
        assertFalse(field.isEnabled());
        StandInLogger.skip(1000);
        assertTrue(field.isEnabled());
        // One answer per wrong PIN, in order: 22 for the first two, 29 for the third and fourth,
        // 30 for the fifth; logging is untouched.
        assertEquals(Arrays.asList(22, 22, 29, 29, 30), logger.statuses);
        assertTrue(logger.logging);

        // 0000 matches logger.pin, which this test leaves as StandInLogger set it, so the screen
        // closes and the stop goes ahead.
        Dash.enter(auth, dash, "0000");
        Dash.until(() -> Dash.shows(activity, R.string.device_stop_logging_snackbar));
        assertFalse(logger.logging);
        assertEquals("Not logging", activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void startLoggingClosesDashboard() {
        open();
        // Not logging, so the same control starts logging after a confirmation, with no PIN
        // screen.
        tap(R.id.device_logging);
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.until(() -> logger.logging);
        // The wait dialog carries its own message view, so the test waits until that view exists
        // in the latest showing dialog.
        Dash.until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals(activity.getString(R.string.start_logging_wait_msg),
                ((TextView) Dash.dialog().findViewById(R.id.message)).getText().toString());
        // After 6000 more the dashboard finishes on its own and FirmwareBleManager holds no
        // device.
        StandInLogger.skip(6000);
        Dash.until(activity::isFinishing);
        assertNull(FirmwareBleManager.getInstance().getDevice());
        // The start snackbar is shown on the main screen once it is back in front.
        Dash.home(dash);
        Dash.settle();
        assertTrue(Dash.shows(Dash.main.get(), R.string.device_start_logging_snackbar));
    }

    @Test
    public void downloadAllDataExportsLog() {
        logger.logging = true;
        for (int i = 0; i < 6; i++) {
            // Six records 600 s apart from the logging start, plus one record with different bytes
            // at 1700004000.
            logger.records.add(StandInLogger.record(1700000000L + i * 600, 0x01, 0x80, 0x28, 0x78, 0x7C));
        }
        logger.records.add(StandInLogger.record(1700004000L, 0x04, 0x34, 0x12, 0x05, 0x00, 0x00));
        open();
        tap(R.id.download_details);
        Dash.press(AlertDialog.BUTTON_POSITIVE);       // all data, continue logging
        // The second confirmation leads to the PIN screen, since this logger is logging.
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.pin(dash, logger);
        Dash.until(() -> Dash.text(activity, R.id.download_or_details).equals(activity.getString(R.string.show_details)));
        assertTrue(Dash.shows(activity, R.string.status_analyzing_complete));
        // This choice ends with 0x07 as the last control write; the violations-only test expects
        // 0x08.
        assertArrayEquals(new byte[]{0x07}, logger.lastWrite(GattUuids.CONTROL));
        Dash.until(() -> logger.logging);  // logging goes on after the download
        // Exactly two writes reach DEVICE_STATE during the download, and logging is on again
        // afterwards.
        assertEquals(2, logger.writesTo(GattUuids.DEVICE_STATE).size());
        assertEquals(4, ((android.widget.ProgressBar) activity.findViewById(R.id.download_bar)).getMax());
        // The history provider holds exactly one row after this download.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.bosch_connectivity.tdl.provider.history/data"), null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void largeLogDownloadsIntoItsCsv() throws Exception {
        // 400 records 600 s apart, so the CSV below holds 401 lines, one per record and one more.
        for (int i = 0; i < 400; i++) {
            logger.records.add(StandInLogger.record(1700000000L + i * 600, 0x01, 0x80, 0x28, 0x78, 0x7C));
        }
        open();
        tap(R.id.download_details);                   // not logging: no options, no PIN
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.until(() -> Dash.shows(activity, R.string.status_analyzing_complete));
        // Takes the first folder listed under log_files, which assumes this download made the only
        // one.
        File[] exports = new File(activity.getExternalFilesDir(null), "log_files").listFiles(File::isDirectory);
        assertEquals(401, Files.readAllLines(new File(exports[0], "TDL 0001.csv").toPath()).size());
    }

    @Test
    public void violationsOnlyWithoutViolationsThenCrcMismatch() {
        logger.logging = true;
        logger.records.add(StandInLogger.record(1700000000L, 0x01, 0x80, 0x28, 0x78, 0x7C));
        open();
        // Picks only violations and stop logging in the options dialog before confirming.
        tap(R.id.download_details);
        ((RadioButton) Dash.dialog().findViewById(R.id.rdOnlyViolations)).setChecked(true);
        ((RadioButton) Dash.dialog().findViewById(R.id.rdStopLogging)).setChecked(true);
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.pin(dash, logger);
        Dash.until(() -> Dash.shows(activity, R.string.no_violations));
        // With one ordinary record there are no violations; the logger answered 39 and the last
        // control write is 0x08.
        assertTrue(logger.statuses.contains(39));
        assertArrayEquals(new byte[]{0x08}, logger.lastWrite(GattUuids.CONTROL));

        // noisyLink damages the next download, per the test's name a CRC mismatch, so analysis
        // fails and the button goes back to download_details.
        logger.noisyLink = true;
        tap(R.id.download_details);                   // not logging: no options, no PIN
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.until(() -> Dash.shows(activity, R.string.status_analyzing_failed));
        assertEquals(activity.getString(R.string.download_details), Dash.text(activity, R.id.download_or_details));
    }

    @Test
    public void clearDataFailsOnStatus34ThenSucceeds() {
        logger.records.add(StandInLogger.record(1700000000L, 0x01, 0x80, 0x28, 0x78, 0x7C));
        // memoryFault makes the clear fail; the dialog shows the status in hex, 34 as 0x22.
        logger.memoryFault = true;
        open();
        tap(R.id.clear_data);
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.pin(dash, logger);
        Dash.until(() -> Dash.shows(activity, R.string.data_deleted_failed));
        assertEquals("Failed to delete Log Data\n \nCode (0x22)", shadowOf(Dash.dialog()).getMessage().toString());
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        // The failed clear kept the record.
        assertEquals(1, logger.records.size());
        StandInLogger.skip(4000);                     // the message times out: a next one waiting behind it is held weakly only

        logger.memoryFault = false;
        tap(R.id.clear_data);
        Dash.press(AlertDialog.BUTTON_POSITIVE);      // the logger is unlocked for this link: no PIN
        Dash.until(() -> Dash.shows(activity, R.string.data_deleted_successful));
        assertTrue(logger.records.isEmpty());
        // With the log empty, the summary section is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.summary_data).getVisibility());
    }

    @Test
    public void resetDeviceClearsPresetsAndReturnsToMain() {
        // A PIN other than 0000, so the later check shows that the reset restored 0000.
        logger.pin = "4711";
        // An entry in PrefKey lets the test see the reset empty that store.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrefKey", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        open();
        tap(R.id.reset_device);
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.pin(dash, logger);
        // The reset finishes the dashboard on its own, leaving the logger unconfigured with its
        // PIN back to 0000.
        Dash.until(activity::isFinishing);
        assertFalse(logger.configured);
        assertEquals("0000", logger.pin);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PrefKey", Context.MODE_PRIVATE).getAll().isEmpty());
        Dash.home(dash);
        Dash.settle();
        assertTrue(Dash.shows(Dash.main.get(), R.string.reset_device_snackbar));
    }

    @Test
    public void comfortSwitchTurnsOnAndOff() {
        open();
        Switch comfort = activity.findViewById(R.id.tdl_switch_ble);
        assertFalse(comfort.isChecked());
        tap(R.id.switch_container);
        Dash.press(AlertDialog.BUTTON_POSITIVE);       // the always-visible warning
        Dash.pin(dash, logger);
        // The switch becomes checked only once the change has gone through, so the test waits for
        // it.
        Dash.until(comfort::isChecked);
        assertTrue(logger.comfort);
        assertTrue(Dash.shows(activity, R.string.comfort_mode_enabled_msg));
        tap(R.id.switch_container);                   // the logger is unlocked for this link: no PIN
        Dash.until(() -> !comfort.isChecked());
        assertFalse(logger.comfort);
    }

    @Test
    public void findMePingsEverySecondUntilStopAndImageTapPingsOnce() {
        open();
        // Find me needs a PIN first; after that, each 1000 of logger time gives one ping, three in
        // all.
        tap(R.id.find_me);
        Dash.pin(dash, logger);
        for (int i = 0; i < 3; i++) {
            StandInLogger.skip(1000);
            Dash.settle();
        }
        // The find-me dialog is an androidx AlertDialog, which Dash.dialog cannot cast, so its
        // Stop button is pressed directly below.
        Dash.until(() -> logger.pings == 3);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dash.settle();                                // Stop
        // 3000 more after Stop adds no ping, which shows the repeat ended.
        StandInLogger.skip(3000);
        Dash.settle();
        assertEquals(3, logger.pings);

        tap(R.id.img_tdl_device);                     // the logger is unlocked for this link: no PIN
        // A tap on the image pings once: the count reaches 4 and stays there over the next 3000.
        Dash.until(() -> logger.pings == 4);
        StandInLogger.skip(3000);
        Dash.settle();
        assertEquals(4, logger.pings);
    }

    @Test
    public void changePinRefusesMismatchAndWritesNewPin() {
        // Opening the setup screen asks for this PIN, 4321.
        logger.pin = "4321";
        open();
        tap(R.id.change_setup);
        Dash.pin(dash, logger);
        Intent setup = Dash.next();
        assertEquals(SetupChangeActivity.class.getName(), setup.getComponent().getClassName());
        dash.pause();
        ActivityController<SetupChangeActivity> change = Robolectric.buildActivity(SetupChangeActivity.class, setup).setup();
        RecyclerView rows = change.get().findViewById(R.id.change_setup_list);
        Dash.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // The change-PIN row is last, so the list is scrolled to it; the text search only finds
        // laid-out, visible views.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        Dash.settle();
        Dash.tap(change.get(), activity.getString(R.string.change_pin));
        Dash.press(AlertDialog.BUTTON_POSITIVE);       // a logger not logging asks first
        // PinChangeActivity is opened for a result, so the change screen pauses under it, like the
        // caller in Dash.auth.
        ShadowActivity.IntentForResult request = shadowOf(change.get()).getNextStartedActivityForResult();
        assertEquals(PinChangeActivity.class.getName(), request.intent.getComponent().getClassName());
        change.pause();
        PinChangeActivity pinChange = Robolectric.buildActivity(PinChangeActivity.class, request.intent).setup().get();
        TextView first = pinChange.findViewById(R.id.pin_01);
        TextView second = pinChange.findViewById(R.id.pin_02);

        // The mismatch is caught in the form: the second field shows the error, and no control
        // write reaches the logger.
        first.setText("1234");
        second.setText("1243");
        pinChange.findViewById(R.id.change_setup).performClick();
        Dash.settle();
        assertEquals("The PINs do not match.", ((TextInputLayout) pinChange.findViewById(R.id.pin_02_layout)).getError().toString());
        assertNull(logger.lastWrite(GattUuids.CONTROL));

        second.setText("1234");
        pinChange.findViewById(R.id.change_setup).performClick();
        // With matching PINs, the new PIN is written and the screen finishes with RESULT_OK; the
        // logger answered 25, 33 and 26 over this flow, in that order.
        Dash.until(pinChange::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pinChange).getResultCode());
        assertEquals("1234", logger.pin);
        assertEquals(Arrays.asList(25, 33, 26), logger.statuses);
    }

    @Test
    public void statusCodesShowOneErrorDialogAtATime() {
        open();
        List<Object> reported = new ArrayList<>();      // status codes the app took in, in order
        ((BoschApp) RuntimeEnvironment.getApplication()).getBus().register(new Object() {
            @Subscribe
            public void on(BluetoothEvent event) {
                // Type 60 events carry the status code first in args; events without args are
                // ignored.
                if (event.type == 60 && event.args != null) reported.add(event.args[0]);
            }
        });
        logger.status(9);                               // the logger reports on its own
        Dash.until(() -> reported.contains(9));
        AlertDialog error = Dash.dialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        // The message ends with the code in two hex digits, 9 as 0x09.
        assertEquals("Your device battery status is critical. Please,change the battery for maximum operating lifetime\n \nCode (0x09)",
                shadowOf(error).getMessage().toString());
        logger.status(3);                               // dropped while the dialog is up
        logger.status(27);                              // not reported
        // Once 3 is reported, the dialog for 9 must still be the latest, so 3 opened no second
        // dialog.
        Dash.until(() -> reported.contains(3));
        assertEquals(error, Dash.dialog());
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        logger.status(35);                              // after 27: a reported 27 would show first
        Dash.until(() -> reported.contains(35));
        // 35 shows as 0x23 under its own title.
        assertEquals("Firmware update in progress", shadowOf(Dash.dialog()).getTitle().toString());
        assertEquals("Device update in progress\n \nCode (0x23)", shadowOf(Dash.dialog()).getMessage().toString());
    }
}
