package com.dorravex.bosch.tdl.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.views.activities.BatteryLifeTimeActivity;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.views.LoggerList;
import com.google.android.material.textfield.TextInputLayout;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The setup wizard of a new logger, from the app's start to the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class WizardTest {

    private StandInLogger logger;

    @Before
    public void setUp() {
        logger = StandInLogger.install();
    }

    /** Starts the app, finds the logger and connects: returns the screen the app opens. */
    static Intent connect() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View button = main.findViewById(R.id.search_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LoggerList list = main.findViewById(R.id.scan_results);
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        list.findViewById(R.id.item_view_container).performClick();
        return nextStarted();
    }

    static Intent nextStarted() {
        StandInLogger.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the shown row that carries the text. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void scroll(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        if (listener != null) listener.onValueChange(picker, old, value);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle();
    }

    @Test
    public void wizardWritesSetupAndOpensDashboard() {
        long T0=System.currentTimeMillis();
        Intent open = connect();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " Intent open = connect();");
        assertEquals(InitialSetupActivity.class.getName(), open.getComponent().getClassName());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals(InitialSetupActivity.class.getName(),");
        ActivityController<InitialSetupActivity> wizard = Robolectric.buildActivity(InitialSetupActivity.class, open).setup();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " ActivityController<InitialSetupActivity> wizard = ");
        InitialSetupActivity activity = wizard.get();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " InitialSetupActivity activity = wizard.get();");
        View root = activity.getWindow().getDecorView();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " View root = activity.getWindow().getDecorView();");
        View next = activity.findViewById(R.id.button_continue);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " View next = activity.findViewById(R.id.button_cont");

        // step 1: name and e-mail
        next.performClick();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " next.performClick();");
        settle();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " settle();");
        assertEquals("Invalid name", ((TextInputLayout) activity.findViewById(R.id.device_name_layout)).getError());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals('Invalid name', ((TextInputLayout) ac");
        ((TextView) activity.findViewById(R.id.device_name)).setText("Truck 7");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " ((TextView) activity.findViewById(R.id.device_name");
        ((TextView) activity.findViewById(R.id.device_mail)).setText("fleet@example");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " ((TextView) activity.findViewById(R.id.device_mail");
        next.performClick();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " next.performClick();");
        settle();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " settle();");
        assertEquals(null, ((TextInputLayout) activity.findViewById(R.id.device_name_layout)).getError());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals(null, ((TextInputLayout) activity.fin");
        assertEquals("Invalid e-mail address", ((TextInputLayout) activity.findViewById(R.id.device_mail_layout)).getError());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals('Invalid e-mail address', ((TextInput");
        ((TextView) activity.findViewById(R.id.device_mail)).setText("fleet@example.com");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " ((TextView) activity.findViewById(R.id.device_mail");
        next.performClick();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " next.performClick();");
        settle();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " settle();");

        // step 2: thresholds and interval
        StandInLogger.idleUntil(() -> find(root, "Temperature") != null);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " StandInLogger.idleUntil(() -> find(root, 'Temperat");
        next.performClick();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " next.performClick();");
        settle();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " settle();");
        assertTrue(texts(root).contains("Please set at least one threshold."));
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertTrue(texts(root).contains('Please set at lea");
        tap(root, "Temperature");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " tap(root, 'Temperature');");
        AlertDialog picker = dialog();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " AlertDialog picker = dialog();");
        scroll(picker.findViewById(R.id.picker_min), 70);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " scroll(picker.findViewById(R.id.picker_min), 70);");
        scroll(picker.findViewById(R.id.picker_max), 110);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " scroll(picker.findViewById(R.id.picker_max), 110);");
        press(picker, AlertDialog.BUTTON_POSITIVE);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " press(picker, AlertDialog.BUTTON_POSITIVE);");
        tap(root, "10 min");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " tap(root, '10 min');");
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " press(dialog(), AlertDialog.BUTTON_NEUTRAL);");
        Intent guide = nextStarted();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " Intent guide = nextStarted();");
        assertEquals(BatteryLifeTimeActivity.class.getName(), guide.getComponent().getClassName());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals(BatteryLifeTimeActivity.class.getName");
        wizard.pause();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " wizard.pause();");
        BatteryLifeTimeActivity lifeTimes = Robolectric.buildActivity(BatteryLifeTimeActivity.class, guide).setup().get();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " BatteryLifeTimeActivity lifeTimes = Robolectric.bu");
        RecyclerView rows = lifeTimes.findViewById(R.id.recylcerView);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " RecyclerView rows = lifeTimes.findViewById(R.id.re");
        StandInLogger.idleUntil(() -> rows.getAdapter().getItemCount() == 240);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " StandInLogger.idleUntil(() -> rows.getAdapter().ge");
        rows.scrollToPosition(89);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " rows.scrollToPosition(89);");
        settle();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " settle();");
        tap(rows, "90 min");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " tap(rows, '90 min');");
        assertTrue(lifeTimes.isFinishing());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertTrue(lifeTimes.isFinishing());");
        wizard.resume();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " wizard.resume();");
        settle();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " settle();");
        System.out.println("STEP2b " + texts(root));
        System.out.println("T " + (System.currentTimeMillis()-T0) + " System.out.println('STEP2b ' + texts(root));");
        next.performClick();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " next.performClick();");
        settle();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " settle();");

        // step 3: PIN, then transmitting
        ((TextView) activity.findViewById(R.id.pin_01)).setText("1234");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " ((TextView) activity.findViewById(R.id.pin_01)).se");
        ((TextView) activity.findViewById(R.id.pin_02)).setText("1234");
        System.out.println("T " + (System.currentTimeMillis()-T0) + " ((TextView) activity.findViewById(R.id.pin_02)).se");
        next.performClick();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " next.performClick();");
        Intent dashboard = nextStarted();
        System.out.println("T " + (System.currentTimeMillis()-T0) + " Intent dashboard = nextStarted();");
        assertEquals(ConnectedActivity.class.getName(), dashboard.getComponent().getClassName());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals(ConnectedActivity.class.getName(), da");
        assertTrue(activity.isFinishing());
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertTrue(activity.isFinishing());");
        System.out.println("WRITES " + logger.writes);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " System.out.println('WRITES ' + logger.writes);");
        assertEquals("1234", logger.pin);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals('1234', logger.pin);");
        assertTrue(logger.configured);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertTrue(logger.configured);");
        assertEquals("Truck 7", logger.title);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals('Truck 7', logger.title);");
        assertEquals("fleet@example.com", logger.text);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertEquals('fleet@example.com', logger.text);");
        assertArrayEquals(new byte[]{90, 0}, logger.adv1);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertArrayEquals(new byte[]{90, 0}, logger.adv1);");
        assertArrayEquals(new byte[]{70, 110, (byte) 255, (byte) 255, (byte) 255, (byte) 255}, logger.adv2);
        System.out.println("T " + (System.currentTimeMillis()-T0) + " assertArrayEquals(new byte[]{70, 110, (byte) 255, ");
    }
}
