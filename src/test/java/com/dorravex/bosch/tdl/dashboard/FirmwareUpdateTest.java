/*
 * Drives the firmware update through real activity lifecycles against a StandInLogger whose fields
 * each test presets and later inspects. The first test starts from the dashboard offer, confirms
 * it and enters the PIN. It then follows each FirmwareActivity step handed on by intent (after
 * reset, transmitting, finalize), moving time on with StandInLogger.skip, and ends at
 * InitialSetupActivity with updateSuccess set and the logger at 1.4.0. The second test enters at
 * the available step, has the logger refuse the image with code 0x0003, and checks the error text
 * and that the firmware stays 1.3.0. AndroidHost calls frame every test so that static state does
 * not cross between them.
 */
package com.dorravex.bosch.tdl.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.FirmwareActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.dorravex.bosch.tdl.views.fragments.FirmwareAfterReset;
import com.dorravex.bosch.tdl.views.fragments.FirmwareAvailable;
import com.dorravex.bosch.tdl.views.fragments.FirmwareFinalize;
import com.dorravex.bosch.tdl.views.fragments.FirmwareTransmitting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** Updating a logger with the firmware image the app ships (1.4.0), from the dashboard and from connect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class FirmwareUpdateTest {

    private StandInLogger logger;

    @Before
    public void setUp() {
        // Runs before StandInLogger.install, so the new logger goes into a fresh process state
        // instead of one left over by an earlier test.
        AndroidHost.freshProcess();
        logger = StandInLogger.install();
        // Dash's static helpers share this same logger, so it must be assigned before any of them
        // runs.
        Dash.logger = logger;
        // Below the shipped 1.4.0 image, so the app sees an update as available.
        logger.firmware = "1.3.0";
    }

    @After
    public void tearDown() {
        AndroidHost.endProcess();
    }

    /**
     * Asserts that the intent leads to FirmwareActivity and names the expected step by canonical
     * class name in ARG_SUB_FRAGMENT. It then builds the activity from that very intent, so the
     * test moves on the way the app hands over. The controller is returned so the caller can
     * pause, stop and destroy the old screen in Android's order.
     */
    private static ActivityController<FirmwareActivity> firmwareScreen(Intent intent, Class<?> step) {
        assertEquals(FirmwareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(step.getCanonicalName(), intent.getStringExtra("ARG_SUB_FRAGMENT"));
        return Robolectric.buildActivity(FirmwareActivity.class, intent).setup();
    }

    /**
     * The fragment currently in the container tells which update step is showing.
     */
    private static Object step(ActivityController<FirmwareActivity> screen) {
        return screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void updateFromDashboardResetsTransmitsAndReconnects() {
        logger.configured = true;
        logger.loggingStart = 1700000000L;
        logger.records.add(StandInLogger.record(1700000000L, 0x01, 0x80, 0x28, 0x78, 0x7C));
        ActivityController<ConnectedActivity> dash = Dash.dashboard();
        assertFalse(dash.get().findViewById(R.id.tdl_switch_ble).isEnabled());   // comfort mode needs 1.4.0
        View offer = dash.get().findViewById(R.id.fota_available);
        assertEquals(View.VISIBLE, offer.getVisibility());
        offer.performClick();
        // Confirms the update dialog. The PIN is entered next, and only after that does the
        // dashboard hand over to the firmware screen.
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        Dash.pin(dash, logger);
        Intent next = Dash.next();
        assertTrue(dash.get().isFinishing());
        dash.pause();                                  // as on Android: paused, the next screen resumes, then stopped
        ActivityController<FirmwareActivity> afterReset = firmwareScreen(next, FirmwareAfterReset.class);
        dash.stop().destroy();
        // Resetting into update mode empties the records stored on the logger.
        assertTrue(logger.records.isEmpty());
        assertFalse(logger.configured);                // reset into its update mode

        StandInLogger.skip(3000);                      // waits 3 s, then discovery starts the scan 1 s later
        StandInLogger.skip(1000);
        // Once the scan has started, the after-reset step finishes and hands on to the
        // transmitting step.
        next = Dash.next();
        assertTrue(afterReset.get().isFinishing());
        afterReset.pause();
        ActivityController<FirmwareActivity> transmitting = firmwareScreen(next, FirmwareTransmitting.class);
        afterReset.stop().destroy();
        ProgressBar progress = transmitting.get().findViewById(R.id.firmware_transmitting_progress);
        // Polls on the step, not on the bar, because the image is sent asynchronously; the
        // finalize step appears only after the last chunk.
        Dash.until(() -> step(transmitting) instanceof FirmwareFinalize);
        // The bar is expected to end at 256 once the whole image has been sent.
        assertEquals(256, progress.getProgress());
        // The logger must hold the image byte for byte as FileUtils.readFirmware reads it from the
        // app.
        assertArrayEquals(FileUtils.readFirmware(RuntimeEnvironment.getApplication()), logger.receivedImage);

        String waiting = transmitting.get().getString(R.string.toolbar_subtitle_waiting_reconnection);
        Dash.until(() -> Dash.text(transmitting.get(), R.id.toolBarSubTitle).equals(waiting)); // the logger restarts
        // One more second lets the restarted logger be found again, after which the app opens
        // InitialSetupActivity.
        StandInLogger.skip(1000);
        Intent setup = Dash.next();
        assertEquals(InitialSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("updateSuccess", false));
        assertEquals("1.4.0", logger.firmware);
    }

    @Test
    public void refusedImageShowsItsErrorCode() {
        // The logger answers with image type 0x0003, which the app's error message must show in
        // this hex form.
        logger.imageType = 0x0003;
        // Here the firmware screen comes from Dash.connect() at its FirmwareAvailable step, not
        // from the dashboard.
        ActivityController<FirmwareActivity> screen = firmwareScreen(Dash.connect(), FirmwareAvailable.class);
        screen.get().findViewById(R.id.firmware_update_now).performClick();
        // Lets the click's queued work run, so the transmitting step is in place before it is
        // checked.
        Dash.settle();
        assertTrue(step(screen) instanceof FirmwareTransmitting);
        ProgressBar progress = screen.get().findViewById(R.id.firmware_transmitting_progress);
        // The error dialog appears only after the transfer, so the test waits for it instead of
        // checking at once.
        Dash.until(() -> ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog error = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Full progress together with an error: the refusal comes after the whole image has been
        // sent.
        assertEquals(256, progress.getProgress());
        assertEquals(screen.get().getString(R.string.firmware_transmitting_error_message, "0x0003"),
                ((android.widget.TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Accepting the error finishes the firmware screen, and the logger keeps 1.3.0.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dash.settle();
        assertTrue(screen.get().isFinishing());
        assertEquals("1.3.0", logger.firmware);
    }
}
