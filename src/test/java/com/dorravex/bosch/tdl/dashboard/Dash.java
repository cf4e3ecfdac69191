/*
 * Drives the dashboard tests from the app's launcher intent, through scanning and tapping a
 * logger, into ConnectedActivity, across the PIN screen and back, with helpers to press dialog
 * buttons and to read or tap visible texts. Activity controllers are built by hand, so the helpers
 * also move lifecycles as the platform would: a caller pauses under a screen it starts, and home
 * restarts main. Static state ties the calls together. connect stores main, and auth stores the
 * PIN request that enter later hands back. until reads logger for its failure message, so a test
 * sets logger before any wait.
 */
package com.dorravex.bosch.tdl.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.views.activities.AuthenticateActivity;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.views.LoggerList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps shared by the dashboard tests: app start to dashboard, PIN screen, dialogs, texts. */
final class Dash {

    /**
     * Set by connect and used again by home to bring the main screen back after a dashboard
     * closes.
     */
    static ActivityController<MainActivity> main;
    /** The logger under test, whose exchanges a timeout reports. */
    static StandInLogger logger;
    /**
     * The last PIN request opened by auth; enter passes it to AndroidHost.back so the caller gets
     * its result, so auth must run before each enter that closes the screen.
     */
    private static Intent pinRequest;

    private Dash() {
    }

    /** Starts the app from its launcher intent, scans, taps the logger: the intent of the screen it opens. */
    static Intent connect() {
        // Uses the package's launcher intent, so the app starts through the same entry the
        // platform uses.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        View button = main.get().findViewById(R.id.search_button);
        // The button is pressed with a raw down and up touch pair at (10, 10), so whatever touch
        // handling it has runs as on a device.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Moves StandInLogger on by 1000 before waiting for the scan list to hold exactly one
        // device.
        StandInLogger.skip(1000);
        LoggerList list = main.get().findViewById(R.id.scan_results);
        until(() -> list.getDeviceList().size() == 1);
        // With one device listed, findViewById returns that row's container, and tapping it starts
        // the next screen.
        list.findViewById(R.id.item_view_container).performClick();
        return next();
    }

    /** Connects to the configured stand-in and opens its dashboard. */
    static ActivityController<ConnectedActivity> dashboard() {
        Intent open = connect();
        assertEquals(ConnectedActivity.class.getName(), open.getComponent().getClassName());
        // The main screen is paused and stopped by hand, as when the dashboard covers it; home
        // later restarts it.
        main.pause().stop();
        return Robolectric.buildActivity(ConnectedActivity.class, open).setup();
    }

    /** The next activity the app started. */
    static Intent next() {
        // peek waits without taking the intent, then get removes it, so each started activity is
        // returned only once.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the PIN screen the activity asked for (the activity pauses under it). */
    static ActivityController<AuthenticateActivity> auth(ActivityController<? extends Activity> caller) {
        // The request is taken from the caller's record, but the same intent is also queued on the
        // application; the next lines remove that copy so a later next() does not return it.
        ShadowActivity.IntentForResult request = shadowOf(caller.get()).getNextStartedActivityForResult();
        assertEquals(AuthenticateActivity.class.getName(), request.intent.getComponent().getClassName());
        pinRequest = request.intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        caller.pause();
        return Robolectric.buildActivity(AuthenticateActivity.class, request.intent).setup();
    }

    /** Types a PIN and waits for the logger's answer; a closed PIN screen hands its result to the caller. */
    static void enter(ActivityController<AuthenticateActivity> auth, ActivityController<? extends Activity> caller, String pin) {
        TextView field = auth.get().findViewById(R.id.pin);
        field.setText(pin);
        // a right PIN closes the screen, a wrong one is cleared from the field
        until(() -> auth.get().isFinishing() || field.length() == 0);
        // A finishing screen means the PIN was accepted: AndroidHost.back delivers its result with
        // the stored request, and settle lets the caller act on it.
        if (auth.get().isFinishing()) {
            AndroidHost.back(auth, caller, pinRequest);
            settle();
        }
    }

    /** The closed dashboard hands over to the stopped main screen (see AndroidHost.back). */
    static void home(ActivityController<ConnectedActivity> dash) {
        // The dashboard pauses first, main restarts and resumes, and only then does the dashboard
        // stop and get destroyed, matching the order when a top activity finishes.
        dash.pause();
        main.restart().resume();
        dash.stop().destroy();
    }

    /** The right PIN for the action the caller asked for. */
    static void pin(ActivityController<? extends Activity> caller, StandInLogger logger) {
        enter(auth(caller), caller, logger.pin);
    }

    /** Runs the main looper (clock unmoved) until the condition holds; fails after 30 s of a busy machine. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The looper runs once before the first check, so a condition met by already-pending work
        // returns without sleeping.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            // On timeout the message lists what the logger received and answered, which needs
            // Dash.logger to be set.
            assertTrue("timed out; logger got " + logger.writes + ", answered " + logger.statuses, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Lets the app and the logger exchange what is under way for a moment: before checks that nothing (more)
     * happened. A state the test expects is waited for with until.
     */
    static void settle() {
        // Twenty rounds of 5 ms give about 100 ms of wall time, with the looper run each round; no
        // condition is checked.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static android.app.AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog already dismissed, so it must still be showing; the
        // cast only fits platform dialogs, which is why the find-me test reaches its androidx
        // dialog directly.
        assertTrue(dialog.isShowing());
        return (android.app.AlertDialog) dialog;
    }

    /** Presses a button of the latest (platform) dialog. */
    static void press(int which) {
        // which is a platform button constant such as AlertDialog.BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        settle();
    }

    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view is skipped with all its children, so only texts a user could
        // see are collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, and the same text can appear more than once in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The activity shows the text (a view or a snackbar). */
    static boolean shows(Activity activity, int resId) {
        // The resource is resolved through the activity, so it is compared in that activity's
        // configuration.
        return texts(activity).contains(activity.getString(resId));
    }

    /** Taps the shown row that carries the text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue(text, view != null);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The loop above walks up from the matched TextView to the nearest ancestor with a click
        // listener, such as a list row, and that view gets the click.
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Searches depth first with children in order, so the first visible exact match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
