/*
 * Drives change setup on a logger that is already set up, from the dashboard down to what the
 * StandInLogger receives. openChangeSetup walks the whole path: connect, the dashboard, an
 * optional confirmation, the PIN screen, and the result delivered back through AndroidHost.back,
 * which opens SetupChangeActivity. Each test then edits fields and dialogs with WizardTest's
 * helpers. It asserts on the logger's fields (title, text, pin, the adv arrays and the write log),
 * which record what the app wrote. setUp and tearDown bracket each test with a fresh process and a
 * newly installed logger, so no state carries over.
 */
package com.dorravex.bosch.tdl.setup;

import static com.dorravex.bosch.tdl.setup.WizardTest.connect;
import static com.dorravex.bosch.tdl.setup.WizardTest.dialog;
import static com.dorravex.bosch.tdl.setup.WizardTest.field;
import static com.dorravex.bosch.tdl.setup.WizardTest.find;
import static com.dorravex.bosch.tdl.setup.WizardTest.input;
import static com.dorravex.bosch.tdl.setup.WizardTest.nextStarted;
import static com.dorravex.bosch.tdl.setup.WizardTest.press;
import static com.dorravex.bosch.tdl.setup.WizardTest.savePreset;
import static com.dorravex.bosch.tdl.setup.WizardTest.scroll;
import static com.dorravex.bosch.tdl.setup.WizardTest.settle;
import static com.dorravex.bosch.tdl.setup.WizardTest.tap;
import static com.dorravex.bosch.tdl.setup.WizardTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.uuid.GattUuids;
import com.dorravex.bosch.tdl.views.activities.AuthenticateActivity;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.PinChangeActivity;
import com.dorravex.bosch.tdl.views.activities.SetupChangeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import rx.plugins.RxJavaHooks;

/** Change setup of a set-up logger, opened from the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class ChangeSetupTest {

    private StandInLogger logger;
    private ActivityController<ConnectedActivity> dashboard;
    private ActivityController<SetupChangeActivity> changeScreen;

    @Before
    public void setUp() {
        // The fresh process has to exist before the logger is installed into it.
        AndroidHost.freshProcess();
        logger = StandInLogger.install();
        // A configured logger makes connect lead to the dashboard instead of the setup wizard,
        // which openChangeSetup asserts.
        logger.configured = true;
        logger.name = "Truck 7";
        logger.title = "Truck 7";
        logger.text = "fleet@example.com";
        // This is the PIN that openChangeSetup types on the PIN screen; the screen finishes only
        // when the two match.
        logger.pin = "4711";
    }

    @After
    public void tearDown() {
        // Ends the process that setUp started, so the next test's fresh process does not see this
        // one's state.
        AndroidHost.endProcess();
    }

    /** Dashboard -> change setup -> PIN -> the change setup screen with its list loaded. */
    private SetupChangeActivity openChangeSetup() {
        Intent open = connect();
        assertEquals(ConnectedActivity.class.getName(), open.getComponent().getClassName());
        dashboard = Robolectric.buildActivity(ConnectedActivity.class, open).setup();
        dashboard.get().findViewById(R.id.change_setup).performClick();
        settle();
        // Some logger states ask for confirmation first; the dialog is accepted only when one is
        // showing.
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != null && confirm.isShowing()) {
            ((android.app.AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        Intent pinScreen = nextStarted();
        assertEquals(AuthenticateActivity.class.getName(), pinScreen.getComponent().getClassName());
        // Pausing the dashboard mirrors it going to the background while the PIN screen runs.
        dashboard.pause();
        ActivityController<AuthenticateActivity> pin = Robolectric.buildActivity(AuthenticateActivity.class, pinScreen).setup();
        ((TextView) pin.get().findViewById(R.id.pin)).setText("4711");
        // The PIN screen finishes itself once the PIN matches the logger's, and this waits for
        // that.
        StandInLogger.idleUntil(pin.get()::isFinishing);
        // The back step hands the PIN screen's result to the dashboard and brings it to the front
        // again.
        AndroidHost.back(pin, dashboard, pinScreen);
        Intent change = nextStarted();                 // asked for in onActivityResult
        assertEquals(SetupChangeActivity.class.getName(), change.getComponent().getClassName());
        dashboard.pause();
        changeScreen = Robolectric.buildActivity(SetupChangeActivity.class, change).setup();
        SetupChangeActivity activity = changeScreen.get();
        // The list is filled from the logger through posted work, so this waits until the
        // Temperature row shows.
        StandInLogger.idleUntil(() -> find(activity.getWindow().getDecorView(), "Temperature") != null);
        return activity;
    }

    private void change(SetupChangeActivity activity) {
        // The button has the same id as on the dashboard; settle runs the checks it posts.
        activity.findViewById(R.id.change_setup).performClick();
        settle();
    }

    /** Taps the PIN row of change setup: the screen started last. */
    private static Intent tapPinRow(SetupChangeActivity activity) {
        RecyclerView rows = activity.findViewById(R.id.change_setup_list);
        // The PIN row is the last row, and the list creates views only for visible rows, so it is
        // scrolled into view first.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        settle();
        tap(activity.getWindow().getDecorView(), activity.getString(R.string.change_pin));
        // The PIN change is started for a result, so the intent is taken from the for-result
        // queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pinRowOfALoggingLoggerStartsThePinChangeAtOnce() {
        logger.logging = true;
        logger.summary[0] = 0x01;                     // temperature measured
        Intent started = tapPinRow(openChangeSetup());
        // While the logger is logging, the PIN row goes straight to PinChangeActivity.
        assertEquals(PinChangeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pinChangeAnswerFindsTheAppListening() {
        logger.logging = true;
        PinChangeActivity pinChange = Robolectric.buildActivity(PinChangeActivity.class, tapPinRow(openChangeSetup())).setup().get();
        // a busy phone: the main thread stalls right after sending the PIN change on its way, until the logger's
        // answer (26) has been handled; a status 27 sent after it shows when that is
        RxJavaHooks.setOnObservableReturn(subscription -> {
            // The hook sees every Observable the app returns, so it stalls only the main-thread
            // call made from changePin.
            if (Looper.getMainLooper().isCurrentThread()
                    && Arrays.stream(new Throwable().getStackTrace()).anyMatch(e -> e.getMethodName().equals("changePin"))) {
                // Both waits stop after 20 seconds, so a missing answer fails the asserts instead
                // of hanging the run.
                long end = System.currentTimeMillis() + 20000;
                while (!logger.statuses.contains(26) && System.currentTimeMillis() < end) {
                    LockSupport.parkNanos(5000000);
                }
                logger.status(27);
                // Waiting until the manager reports 27 as the last error code shows that
                // everything queued before it, including 26, has been handled.
                while (FirmwareBleManager.getInstance().getLastErrorCode() != 27 && System.currentTimeMillis() < end) {
                    LockSupport.parkNanos(5000000);
                }
            }
            return subscription;
        });
        try {
            ((TextView) pinChange.findViewById(R.id.pin_01)).setText("1234");
            ((TextView) pinChange.findViewById(R.id.pin_02)).setText("1234");
            pinChange.findViewById(R.id.change_setup).performClick();
            StandInLogger.idleUntil(pinChange::isFinishing);
        } finally {
            // The hook is global, so it is cleared even when the test fails, which keeps it out of
            // other tests.
            RxJavaHooks.setOnObservableReturn(null);
        }
        // The new PIN reached the logger even though its answer arrived during the stall.
        assertEquals("1234", logger.pin);
    }

    @Test
    public void changeSetupWritesToLogger() {
        SetupChangeActivity activity = openChangeSetup();
        View root = activity.getWindow().getDecorView();
        // The name and text fields start from what the logger holds.
        assertEquals("Truck 7", field(root, "Device name").getText().toString());
        assertEquals("fleet@example.com", field(root, "E-mail").getText().toString());
        field(root, "Device name").setText("Truck 8");
        field(root, "E-mail").setText("ops@example.com");
        tap(root, "10 min");
        AlertDialog picker = dialog();
        // Minutes 20 at 0 hours becomes the interval written as adv1 {20, 0}.
        scroll(picker.findViewById(R.id.picker_minutes), 20);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        tap(root, "Humidity");
        picker = dialog();
        // Humidity 10 to 70 lands in bytes 2 and 3 of adv2; the temperature bytes stay 255.
        scroll(picker.findViewById(R.id.picker_min), 10);
        scroll(picker.findViewById(R.id.picker_max), 70);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        change(activity);
        StandInLogger.idleUntil(activity::isFinishing);
        assertEquals("Truck 8", logger.title);
        assertEquals("ops@example.com", logger.text);
        assertArrayEquals(new byte[]{20, 0}, logger.adv1);
        assertArrayEquals(new byte[]{(byte) 255, (byte) 255, 10, 70, (byte) 255, (byte) 255}, logger.adv2);
        AndroidHost.back(changeScreen, dashboard, null);
        settle();
        // Back on the dashboard, the change is reported with the text "Setup changed".
        assertTrue(texts(dashboard.get().getWindow().getDecorView()).contains("Setup changed"));
    }

    @Test
    public void changeSetupRefusesInvalidOrUnchanged() {
        // The logger starts with the raw temperature values 70 and 110, which EditorRulesTest maps
        // to -5.0 and 15.0 °C.
        logger.adv2 = new byte[]{70, 110, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        SetupChangeActivity activity = openChangeSetup();
        View root = activity.getWindow().getDecorView();
        // Writes made while the screen opened are counted here, so the last asserts see only
        // writes caused by the refused presses.
        int writes = logger.writes.size();

        change(activity);
        // Pressing change before any edit is refused with the threshold message.
        assertTrue(texts(root).contains("Please set at least one threshold."));
        field(root, "Device name").setText("");
        field(root, "E-mail").setText("ops@");
        change(activity);
        // An empty name and an incomplete address are flagged in the same press, each on its own
        // field.
        assertEquals("Please enter a name", String.valueOf(input(root, "Device name").getError()));
        assertEquals("Invalid e-mail address", String.valueOf(input(root, "E-mail").getError()));
        field(root, "Device name").setText("Kühlwagen");
        field(root, "E-mail").setText("ops@example.com");
        change(activity);
        // A name with a non-ASCII letter is refused as invalid, the same rule that preset names
        // follow.
        assertEquals("Invalid name", String.valueOf(input(root, "Device name").getError()));

        assertFalse(activity.isFinishing());
        // None of the refused presses wrote anything to the logger.
        assertEquals(writes, logger.writes.size());
        assertNull(logger.lastWrite(GattUuids.ADVERTISEMENT_1));
    }

    @Test
    public void presetAppliedInChangeSetup() {
        savePreset("Dry", 0, 10, 255, 255, 0, 40, 255, 255);
        // As the asserts show, Cold chain holds 15 min, 2.0 to 8.0 °C, no humidity, tilt 90 and
        // shock 2.5.
        savePreset("Cold chain", 0, 15, 2, 8, 255, 255, 90, 2.5);
        SetupChangeActivity activity = openChangeSetup();
        View root = activity.getWindow().getDecorView();

        // from the row of presets
        tap(root, "Dry");
        assertEquals("Dry", field(root, "Preset").getText().toString());
        // Applying Dry puts its humidity limits 0 and 40 on the screen.
        assertTrue(texts(root).containsAll(Arrays.asList("0", "40")));

        // from the full list
        tap(root, "See all");
        // See all opens the full list in the fragment container; this waits until it is visible
        // and holds Cold chain.
        StandInLogger.idleUntil(() -> activity.findViewById(R.id.fragment_container_layout).getVisibility() == View.VISIBLE
                && find(activity.findViewById(R.id.fragment_container_layout), "Cold chain") != null);
        tap(activity.findViewById(R.id.fragment_container_layout), "Cold chain");
        // Picking a preset closes the full list and shows the setup list again.
        StandInLogger.idleUntil(() -> activity.findViewById(R.id.change_setup_list).getVisibility() == View.VISIBLE);
        settle();
        assertEquals("Cold chain", field(root, "Preset").getText().toString());
        assertTrue(texts(root).containsAll(Arrays.asList("15 min", "2.0", "8.0", "90", "2.5")));
        change(activity);
        StandInLogger.idleUntil(activity::isFinishing);
        assertArrayEquals(new byte[]{15, 0}, logger.adv1);
        // 2 °C is table index (2 + 25) / 0.5 = 54, plus 30 gives 84; 8 °C gives 66 + 30 = 96.
        assertArrayEquals(new byte[]{84, 96, (byte) 255, (byte) 255, (byte) 255, (byte) 255}, logger.adv2);
        // The preset's shock of 2.5 is written as 25 tenths, next to the tilt of 90.
        assertArrayEquals(new byte[]{0, 1, 25, 2, 90}, logger.adv3);
        AndroidHost.back(changeScreen, dashboard, null);
    }
}
