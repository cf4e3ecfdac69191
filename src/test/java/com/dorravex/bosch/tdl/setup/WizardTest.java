/*
 * Drives the app's first-run setup of a new logger end to end under Robolectric, against a
 * StandInLogger installed afresh before each test. connect() starts the app from its launch
 * intent, taps search, waits for the one scan result and taps it, then returns the intent the app
 * started. The tests build InitialSetupActivity from that intent and go through the name and
 * e-mail step, the threshold or preset step and the PIN step, then check the next screen and what
 * reached the logger. The helpers find rows by visible text or hint and answer dialogs and
 * pickers. They wait with StandInLogger.idleUntil, because the Bluetooth side runs on real threads
 * that idling the main looper alone does not drive.
 */
package com.dorravex.bosch.tdl.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.database.PresetDao;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.views.activities.BatteryLifeTimeActivity;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.views.LoggerList;
import com.google.android.material.textfield.TextInputLayout;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The setup wizard of a new logger, from the app's start to the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class WizardTest {

    /**
     * The one logger in range; tests read back from it what the wizard wrote (pin, title, text,
     * adv1, adv2, configured, comfort).
     */
    private StandInLogger logger;

    @Before
    public void setUp() {
        AndroidHost.freshProcess();
        // install() runs second because it captures RuntimeEnvironment.getApplication() at that
        // moment, and StandInLogger.find, its advertiser and its radio serve only that
        // application; it also drops loggers kept for another application.
        logger = StandInLogger.install();
    }

    @After
    public void tearDown() {
        AndroidHost.endProcess();
    }

    /** Starts the app, finds the logger and connects: returns the screen the app opens. */
    static Intent connect() {
        // The intent a home screen would send, so MainActivity starts the way it does from the
        // launcher rather than from a bare component intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        View button = main.findViewById(R.id.search_button);
        // The tap goes in as raw down and up events rather than performClick, so a touch listener
        // on the button sees it too; on UP the view posts its click, which runs during the idle
        // below.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Moves the main looper clock one second on and runs what falls due: the posted click, and
        // the scan that the app starts a second after the tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LoggerList list = main.findViewById(R.id.scan_results);
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        list.findViewById(R.id.item_view_container).performClick();
        Intent next = nextStarted();
        // Paused as it would be behind the screen it started; the controller is then dropped, so
        // MainActivity is never stopped or destroyed here.
        controller.pause();
        return next;
    }

    static Intent nextStarted() {
        // Waits on peek because the start can come later from a Bluetooth callback;
        // getNextStartedActivity then takes the intent off the queue, so each start is returned
        // only once.
        StandInLogger.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs what the main looper has due (animations included); work of other threads is waited for by its state. */
    static void settle() {
        // Runs only what is due at the current looper clock; delayed posts stay queued until
        // StandInLogger.skip moves the clock.
        ShadowLooper.idleMainLooper();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view drops its whole subtree, so only text a user could read is listed;
        // empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the shown row that carries the text. */
    static void tap(View root, String text) {
        StandInLogger.idleUntil(() -> find(root, text) != null);   // rows may come from a loader
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            // Children are searched last to first, so where a text appears twice, the one drawn
            // last, on top, is found.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text field of the shown list row with this hint. */
    static TextView field(View root, String hint) {
        return input(root, hint).getEditText();
    }

    static TextInputLayout input(View view, String hint) {
        // String.valueOf turns a missing hint into "null"; unlike find, visibility is not checked
        // and the first match in tree order wins.
        if (view instanceof TextInputLayout && hint.equals(String.valueOf(((TextInputLayout) view).getHint()))) {
            return (TextInputLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextInputLayout found = input(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        // The newest dialog shown anywhere in the app, not only by the activity under test; the
        // cast fails for a dialog that is not an appcompat AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void scroll(NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue does not call the value change listener, which NumberPicker calls only for user
        // scrolls, so the listener is called by hand with the old and new values.
        picker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        if (listener != null) listener.onValueChange(picker, old, value);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle();
    }

    /** A preset as PresetEditor stores it: limits in °C, the minimum in upperLimit, tilt and shock in lowerLimit. */
    static void savePreset(String name, int hours, int minutes, double tMin, double tMax, double hMin, double hMax,
                           double tilt, double shock) {
        FrequencySetting frequency = new FrequencySetting();
        // Hours go in the frequency's name and minutes in its value, both as text:
        // savePreset("Dry", 0, 10, ...) stores name "0" and value "10".
        frequency.setName(String.valueOf(hours));
        frequency.setValue(String.valueOf(minutes));
        List<ConfigItem> items = new ArrayList<>();
        items.add(limit("TEMPERATURE", tMin, tMax));
        items.add(limit("HUMIDITY", hMin, hMax));
        // Tilt and shock have no minimum, so null goes to upperLimit and the limit to lowerLimit.
        items.add(limit("TILT_ANGLE", null, tilt));
        items.add(limit("SHOCK_MAX_ACCELERATION", null, shock));
        PresetDao.insertPreset(RuntimeEnvironment.getApplication(), new Preset(0, name,
                PresetDao.serializeFrequency(frequency), PresetDao.serializeConfigItems(items), 0, true));
    }

    /**
     * The arguments come as (min, max) while the setters are crossed; change both sides together
     * if the stored layout changes.
     */
    private static ConfigItem limit(String name, Double min, double max) {
        ConfigItem item = new ConfigItem();
        item.setName(name);
        item.setUpperLimit(min);
        item.setLowerLimit(max);
        return item;
    }

    /**
     * Types the same PIN into both fields and presses Continue without settling; the caller either
     * settles to see an error or waits with nextStarted.
     */
    private static void enterPin(Activity activity, String pin) {
        ((TextView) activity.findViewById(R.id.pin_01)).setText(pin);
        ((TextView) activity.findViewById(R.id.pin_02)).setText(pin);
        activity.findViewById(R.id.button_continue).performClick();
    }

    @Test
    public void dashboardAfterWizardShowsTheWholeMail() {
        String mail = "cold.room.north@example-co.org";   // 30 characters: two of the logger's four text parts
        savePreset("Dry", 0, 10, 255, 255, 0, 40, 255, 255);
        InitialSetupActivity activity = Robolectric.buildActivity(InitialSetupActivity.class, connect()).setup().get();
        View root = activity.getWindow().getDecorView();
        ((TextView) activity.findViewById(R.id.device_name)).setText("Cold room");
        ((TextView) activity.findViewById(R.id.device_mail)).setText(mail);
        activity.findViewById(R.id.button_continue).performClick();
        StandInLogger.idleUntil(() -> find(root, "Dry") != null);
        tap(root, "Dry");
        activity.findViewById(R.id.button_continue).performClick();
        settle();
        enterPin(activity, "2468");
        ConnectedActivity dashboard = Robolectric.buildActivity(ConnectedActivity.class, nextStarted()).setup().get();
        // If the mail were cut at one 20-byte text part, this would read "Model:
        // cold.room.north@exam".
        assertEquals("Model: " + mail, ((TextView) dashboard.findViewById(R.id.device_model)).getText().toString());
    }

    @Test
    public void wizardRestoredAfterItsProcessEndedStillLogsIn() {
        savePreset("Dry", 0, 10, 255, 255, 0, 40, 255, 255);
        Intent open = connect();
        ActivityController<InitialSetupActivity> gone = Robolectric.buildActivity(InitialSetupActivity.class, open).setup();
        // Android keeps the screen's state as a parcel while its process is gone.
        Bundle state = new Bundle();
        // The state is saved first, then the activity is torn down fully, before the process is
        // treated as gone.
        gone.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle out and reading it back makes every saved value really go through a
        // parcel, so a value that only works in memory fails here or comes back changed.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        // The app's own Parcelables in the state can be read back only with the app's class
        // loader.
        state.setClassLoader(InitialSetupActivity.class.getClassLoader());
        // The same intent plus the restored state; the logger from setUp is still the one found.
        InitialSetupActivity activity = Robolectric.buildActivity(InitialSetupActivity.class, open).setup(state).get();
        ((TextView) activity.findViewById(R.id.device_name)).setText("Cold room");
        ((TextView) activity.findViewById(R.id.device_mail)).setText("cold@example.org");
        activity.findViewById(R.id.button_continue).performClick();
        tap(activity.getWindow().getDecorView(), "Dry");
        activity.findViewById(R.id.button_continue).performClick();
        settle();
        enterPin(activity, "2468");
        assertEquals(ConnectedActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("2468", logger.pin);
    }

    @Test
    public void wizardWritesSetupAndOpensDashboard() {
        Intent open = connect();
        assertEquals(InitialSetupActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<InitialSetupActivity> wizard = Robolectric.buildActivity(InitialSetupActivity.class, open).setup();
        InitialSetupActivity activity = wizard.get();
        View root = activity.getWindow().getDecorView();
        View next = activity.findViewById(R.id.button_continue);

        // step 1: name and e-mail
        next.performClick();
        settle();
        assertEquals("Invalid name", ((TextInputLayout) activity.findViewById(R.id.device_name_layout)).getError());
        ((TextView) activity.findViewById(R.id.device_name)).setText("Truck 7");
        ((TextView) activity.findViewById(R.id.device_mail)).setText("fleet@example");
        next.performClick();
        settle();
        assertNull(((TextInputLayout) activity.findViewById(R.id.device_name_layout)).getError());
        assertEquals("Invalid e-mail address", ((TextInputLayout) activity.findViewById(R.id.device_mail_layout)).getError());
        ((TextView) activity.findViewById(R.id.device_mail)).setText("fleet@example.com");
        next.performClick();
        settle();

        // step 2: thresholds and interval
        StandInLogger.idleUntil(() -> find(root, "Temperature") != null);
        next.performClick();
        settle();
        // With no threshold set, Continue stays on this step and shows a message instead.
        assertTrue(texts(root).contains("Please set at least one threshold."));
        StandInLogger.skip(4000);   // the message times out: a next one waiting behind it is held weakly only
        tap(root, "Temperature");
        AlertDialog picker = dialog();
        // The pickers hold raw ADV_2 values, (degrees + 40) * 2, which reach adv2 below unchanged:
        // 70 is −5 °C and 110 is 15 °C.
        scroll(picker.findViewById(R.id.picker_min), 70);
        scroll(picker.findViewById(R.id.picker_max), 110);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        tap(root, "Off");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        tap(root, "10 min");
        // The interval dialog's neutral button opens the battery life guide instead of choosing a
        // value.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent guide = nextStarted();
        assertEquals(BatteryLifeTimeActivity.class.getName(), guide.getComponent().getClassName());
        wizard.pause();
        ActivityController<BatteryLifeTimeActivity> lifeTimes = Robolectric.buildActivity(BatteryLifeTimeActivity.class, guide).setup();
        RecyclerView rows = lifeTimes.get().findViewById(R.id.recylcerView);
        // The guide's rows fill in on another thread, so all 240 are waited for before scrolling.
        StandInLogger.idleUntil(() -> rows.getAdapter().getItemCount() == 240);
        // RecyclerView creates views only for rows on screen, and find sees only existing views,
        // so the list is scrolled to position 89 first, the 90th row.
        rows.scrollToPosition(89);
        settle();
        tap(rows, "90 min");
        assertTrue(lifeTimes.get().isFinishing());
        AndroidHost.back(lifeTimes, wizard, null);
        // The 90 minutes picked show as "1 h 30 min"; the same 90 reaches the logger in adv1
        // below.
        StandInLogger.idleUntil(() -> find(root, "1 h 30 min") != null);
        // The list reloaded on resume holds one swipe and one touch-guard listener.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(activity.findViewById(R.id.threshold_limits), "mOnItemTouchListeners")).size());
        next.performClick();
        settle();

        // step 3: PIN, then transmitting
        ((TextView) activity.findViewById(R.id.pin_01)).setText("1243");
        ((TextView) activity.findViewById(R.id.pin_02)).setText("1234");
        next.performClick();
        settle();
        assertEquals("The PINs do not match.", ((TextInputLayout) activity.findViewById(R.id.pin_02_layout)).getError());
        // The two PINs now match but have three digits; this message shows as text in the window,
        // not as a field error.
        enterPin(activity, "123");
        settle();
        assertTrue(texts(root).contains("The PIN must have 4 digits."));
        enterPin(activity, "1234");
        Intent dashboard = nextStarted();
        assertEquals(ConnectedActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("1234", logger.pin);
        // configured turns true when the app writes a non-zero TIME, and comfort turns true when
        // it sends CONTROL 0x0A.
        assertTrue(logger.configured);
        assertTrue(logger.comfort);
        assertEquals("Truck 7", logger.title);
        assertEquals("fleet@example.com", logger.text);
        // ADV_1 is [interval minutes, offset]: the 90 minutes from the guide, with offset 0.
        assertArrayEquals(new byte[]{90, 0}, logger.adv1);
        // Only the two temperature limits were set; the humidity limits and the last two bytes
        // stay 255, which means off.
        assertArrayEquals(new byte[]{70, 110, (byte) 255, (byte) 255, (byte) 255, (byte) 255}, logger.adv2);
    }
}
