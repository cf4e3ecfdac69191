/*
 * Robolectric tests that drive the preset screens the way a user would, starting from the launcher
 * intent. Each test seeds presets with store() before openPresets() so that the first load already
 * sees them. It then acts on list rows, dialogs, menus or swipes, and checks both the stored data
 * (through the provider URI and PresetLoader) and the rows on screen (through assertRows).
 * openDetails follows the intent MainActivity started into PresetDetailsActivity and stops
 * MainActivity; backTo must then be called to resume MainActivity before its list is checked
 * again. Loaders and dialog clicks post work to the main looper, so nearly every step idles it or
 * polls it with waitFor, and layout() forces a fixed size so that view holders exist.
 */
package com.dorravex.bosch.tdl.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.database.PresetDao;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.PresetDetailsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Preset jobs from the app's start: MainActivity from the launcher intent, then its Presets section.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetJobsTest {

    /**
     * Provider URI that count() queries, so the row count is read straight from storage and not
     * through the loader.
     */
    static final Uri DATA = Uri.parse("content://com.bosch_connectivity.tdl.provider.presets/data");

    @Test
    public void listIsSortedAtoZUnderStickyLetterHeaders() throws Exception {
        // The names are stored out of order and in mixed case; the expected rows put "Alpha"
        // before "avocado" and "beta" before "Charlie", so sorting and grouping ignore case.
        for (String name : new String[]{"beta", "Charlie", "Alpha", "avocado"}) {
            store(name);
        }
        ActivityController<MainActivity> main = openPresets();
        RecyclerView list = main.get().findViewById(R.id.presetRecyclerView);
        // Each first letter appears once, as a header row directly before the names it groups.
        assertRows(list, "A", "Alpha", "avocado", "B", "beta", "C", "Charlie");

        // Scrolled past the "A" row, the list top shows the sticky header drawn by
        // StickyHeaderDecoration. A device applies the app's targetSdkVersion to Canvas.
        layout(main.get(), 300);
        // A 45-pixel scroll moves the first row off the top, and the layout call that follows
        // rebinds the children at their new positions.
        list.scrollBy(0, 45);
        layout(main.get(), 300);
        // The view under (20, 5) is now a preset row, not a header, so any header colour at that
        // pixel can only come from drawing done over the rows.
        assertNotNull(list.findChildViewUnder(20, 5).findViewById(R.id.preset_item_name));
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // The compatibility version is reset to 0 in the finally block so that later tests in the
        // same process draw as Robolectric normally does.
        setCanvasTargetSdk(main.get().getApplicationInfo().targetSdkVersion);
        try {
            list.draw(new Canvas(bitmap));
        } finally {
            setCanvasTargetSdk(0);
        }
        // The pixel matching app_background shows the sticky header was painted over the preset
        // row under it.
        assertEquals(ContextCompat.getColor(main.get(), R.color.app_background), bitmap.getPixel(20, 5));
    }

    @Test
    public void addPresetStoresNameIntervalAndThreshold() throws Exception {
        ActivityController<MainActivity> main = openPresets();
        // The click only starts an intent; openDetails picks that intent up and builds the details
        // activity from it.
        main.get().findViewById(R.id.addPresetViewContainer).performClick();
        PresetDetailsActivity details = openDetails(main);
        assertEquals(details.getString(R.string.new_preset_title), details.getTitle().toString());

        nameField(details).setText("Cold chain");
        // Row 6 opens the dialog holding picker_max; the assertions below expect picker value 33
        // to be stored as a TILT_ANGLE lower limit of 90.0.
        AlertDialog tilt = tapRow(details, 6);
        ((NumberPicker) tilt.findViewById(R.id.picker_max)).setValue(33);
        press(tilt, DialogInterface.BUTTON_POSITIVE);
        details.findViewById(R.id.continueButton).performClick();

        assertTrue(details.isFinishing());
        Preset stored = loadAll().get(0);
        assertEquals("Cold chain", stored.getPresetName());
        // The interval "10" and the TEMPERATURE upper limit of 255 are left untouched by the test,
        // so they are the values a new preset starts with.
        assertEquals("10", stored.getFrequencySetting().getValue());
        assertEquals(90.0, find(stored, "TILT_ANGLE").getLowerLimit(), 0);
        assertEquals(255.0, find(stored, "TEMPERATURE").getUpperLimit(), 0);
        // Resuming MainActivity lets its loader reload, so the new preset shows under its own "C"
        // header.
        backTo(main);
        assertRows(main.get().findViewById(R.id.presetRecyclerView), "C", "Cold chain");
    }

    /**
     * The German locale writes decimals with a comma; the same steps as the add test must still
     * store 90.0 exactly.
     */
    @Test
    @Config(qualifiers = "de")
    public void limitConfirmedOnADecimalCommaPhoneIsStored() throws Exception {
        ActivityController<MainActivity> main = openPresets();
        main.get().findViewById(R.id.addPresetViewContainer).performClick();
        PresetDetailsActivity details = openDetails(main);
        nameField(details).setText("Kalt");
        AlertDialog tilt = tapRow(details, 6);
        ((NumberPicker) tilt.findViewById(R.id.picker_max)).setValue(33);
        press(tilt, DialogInterface.BUTTON_POSITIVE);
        details.findViewById(R.id.continueButton).performClick();

        assertEquals(90.0, find(loadAll().get(0), "TILT_ANGLE").getLowerLimit(), 0);
    }

    @Test
    public void tappingPresetEditsIt() throws Exception {
        store("Alpha");
        ActivityController<MainActivity> main = openPresets();
        RecyclerView list = main.get().findViewById(R.id.presetRecyclerView);
        // Position 0 is the "A" header, so position 1 is the Alpha row.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        PresetDetailsActivity details = openDetails(main);
        assertEquals("Alpha", details.getTitle().toString());
        assertEquals("Alpha", nameField(details).getText().toString());

        nameField(details).setText("Frozen");
        details.findViewById(R.id.continueButton).performClick();

        assertTrue(details.isFinishing());
        List<Preset> stored = loadAll();
        // Exactly one row after saving shows that editing updated the preset rather than inserting
        // a second one.
        assertEquals(1, stored.size());
        assertEquals("Frozen", stored.get(0).getPresetName());
        // The -10 set by preset() survives the rename, so saving an edit keeps thresholds the user
        // did not touch.
        assertEquals(-10.0, find(stored.get(0), "TEMPERATURE").getLowerLimit(), 0);
        backTo(main);
        assertRows(list, "F", "Frozen");
    }

    @Test
    public void deleteFromDetailsMenu() throws Exception {
        store("Alpha");
        store("Beta");
        ActivityController<MainActivity> main = openPresets();
        ((RecyclerView) main.get().findViewById(R.id.presetRecyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        PresetDetailsActivity details = openDetails(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(details, new Bundle()); // once in the background

        // The delete must still go through with the activity's instance state already saved.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_delete));
        confirm(true);

        assertTrue(details.isFinishing());
        // The delete is checked by polling the provider, because the row disappears only after the
        // work posted by the confirmation has run.
        waitFor(() -> count() == 1);
        assertEquals("Beta", loadAll().get(0).getPresetName());

        // the next preset opened shows its own rows
        backTo(main);
        RecyclerView list = main.get().findViewById(R.id.presetRecyclerView);
        assertRows(list, "B", "Beta");
        // With Alpha gone, position 1 is Beta; the name check proves the details screen loads the
        // tapped preset and not rows left over from the last one.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Beta", nameField(openDetails(main)).getText().toString());
    }

    @Test
    public void editModeDeletesSelectedPresets() throws Exception {
        for (String name : new String[]{"Alpha", "Beta", "Gamma"}) {
            store(name);
        }
        ActivityController<MainActivity> main = openPresets();
        RecyclerView list = main.get().findViewById(R.id.presetRecyclerView);
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_edit));
        assertTrue(main.get().isEditMode());
        assertEquals(main.get().getString(R.string.edit_menu_title), main.get().getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, main.get().findViewById(R.id.addPresetViewContainer).getVisibility());
        // A height of 800 binds all six rows (three headers, three names), so positions 1 and 5
        // are Alpha and Gamma.
        layout(main.get(), 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Turned, the screen keeps the mode and the selection once the list has loaded again.
        main.recreate();
        // recreate() builds a new activity with new views, so the old list reference would be
        // detached.
        list = main.get().findViewById(R.id.presetRecyclerView);
        assertRows(list, "A", "Alpha", "B", "Beta", "G", "Gamma");
        assertTrue(main.get().isEditMode());

        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_delete));
        confirm(true);

        waitFor(() -> count() == 1);
        // Only Beta remaining proves the Alpha and Gamma selection survived the recreate.
        assertEquals("Beta", loadAll().get(0).getPresetName());
        // A finished delete leaves edit mode and brings back the add button that edit mode hid.
        assertFalse(main.get().isEditMode());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.addPresetViewContainer).getVisibility());
        assertRows(list, "B", "Beta");
    }

    @Test
    public void swipeDeletesPresetAndUndoBringsItBack() throws Exception {
        store("Alpha");
        store("Beta");
        ActivityController<MainActivity> main = openPresets();
        RecyclerView list = main.get().findViewById(R.id.presetRecyclerView);

        // Child 3 is Beta's row (after A, Alpha, B); it is kept so that its now-stale view can be
        // tapped during the reload.
        View beta = list.getChildAt(3);
        // Child 1 is Alpha, the row being swiped away.
        swipeLeft(list, list.getChildAt(1));
        layout(main.get(), 800);
        // A tap on a row while the list takes in its reload finds no position and is dropped.
        waitFor(list::hasPendingAdapterUpdates);
        beta.performClick();
        waitFor(() -> count() == 1);
        assertRows(list, "B", "Beta");

        // Undo re-inserts the swiped preset, so both the rows and the provider count return to
        // two.
        undo(main.get());
        assertRows(list, "A", "Alpha", "B", "Beta");
        assertEquals(2, count());
    }

    // ---- shared steps --------------------------------------------------------------------------

    static Preset preset(String name) {
        // The Preset takes its interval and thresholds as PresetDao's serialized strings, so the
        // seeded rows have the same stored form the app writes.
        FrequencySetting interval = new FrequencySetting();
        interval.setName("0");
        interval.setValue("10");
        List<ConfigItem> items = new ArrayList<>();
        items.add(item("TEMPERATURE", -10, 30d));
        items.add(item("HUMIDITY", 255, 255d));
        items.add(item("TILT_ANGLE", 255, null));
        items.add(item("SHOCK_MAX_ACCELERATION", 255, null));
        return new Preset(0, name, PresetDao.serializeFrequency(interval), PresetDao.serializeConfigItems(items), 0, false);
    }

    /**
     * The upper limit is a boxed Double so that a threshold can have none, as TILT_ANGLE and
     * SHOCK_MAX_ACCELERATION do here.
     */
    static ConfigItem item(String name, double low, Double high) {
        ConfigItem item = new ConfigItem();
        item.setName(name);
        item.setLowerLimit(low);
        item.setUpperLimit(high);
        return item;
    }

    static void store(String name) {
        // Inserts through the application context, so presets can exist before any activity is
        // built.
        PresetDao.insertPreset(RuntimeEnvironment.getApplication(), preset(name));
    }

    static ConfigItem find(Preset preset, String name) {
        for (ConfigItem item : preset.getConfigItems()) {
            // Returns the first item with the name, or null when there is none; a caller reading a
            // limit then throws, failing the test.
            if (item.getName().equals(name)) return item;
        }
        return null;
    }

    static int count() {
        // No selection is passed, so the count covers every stored preset; try-with-resources
        // closes the cursor even if getCount throws.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DATA, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** The stored presets as the app's PresetLoader reads them. */
    static List<Preset> loadAll() {
        // loadInBackground runs synchronously here on the test thread, giving the same parsing the
        // screens use.
        return new com.dorravex.bosch.tdl.loader.PresetLoader(RuntimeEnvironment.getApplication()).loadInBackground();
    }

    /** Starts the app as StartTest does and opens its Presets section. */
    static ActivityController<MainActivity> openPresets() throws Exception {
        AndroidHost.freshProcess();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> cls = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(cls, launch).setup();
        ((TabLayout) main.get().findViewById(R.id.main_tabs)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.get().findViewById(R.id.presetRecyclerView);
        // Relational operators bind before ==, so this compares (adapter not empty) with (provider
        // not empty); with two stored presets it waits for a non-empty adapter, with none for an
        // empty one.
        waitFor(() -> !main.get().getSupportLoaderManager().hasRunningLoaders()
                && list.getAdapter().getItemCount() > 0 == count() > 0);
        // Without an explicit measure and layout the RecyclerView has no children, and view holder
        // lookups return null.
        layout(main.get(), 800);
        return main;
    }

    /** Follows the intent MainActivity started to the preset details, with MainActivity stopped. */
    static PresetDetailsActivity openDetails(ActivityController<MainActivity> main) throws Exception {
        // getNextStartedActivity consumes the intent, so each click's intent can be followed only
        // once.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PresetDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Pausing and stopping MainActivity mirrors a device covering it; backTo later depends on
        // it being stopped.
        main.pause().stop();
        PresetDetailsActivity details = Robolectric.buildActivity(PresetDetailsActivity.class, next).setup().get();
        RecyclerView rows = details.findViewById(R.id.recylcerView);
        // The loader must finish before the rows hold the preset's values that the tests read and
        // edit.
        waitFor(() -> rows.getAdapter() != null && !details.getSupportLoaderManager().hasRunningLoaders());
        layout(details, 800);
        return details;
    }

    static void backTo(ActivityController<MainActivity> main) {
        // Reverses the pause and stop done in openDetails; onRestart requires the activity to be
        // stopped first.
        main.restart().start().resume();
    }

    static EditText nameField(Activity details) {
        RecyclerView rows = details.findViewById(R.id.recylcerView);
        layout(details, 800);
        // The preset name's editable row is at adapter position 1.
        return rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content);
    }

    /** Taps a threshold row of the preset details and returns the dialog it opened. */
    static AlertDialog tapRow(Activity details, int position) {
        RecyclerView rows = details.findViewById(R.id.recylcerView);
        layout(details, 800);
        // The click goes to swipe_container inside the row, not to the row's itemView.
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.swipe_container).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(boolean yes) {
        ShadowLooper.idleMainLooper();
        // yes presses the positive button and no presses the negative one, on whichever dialog was
        // shown last.
        press((AlertDialog) ShadowDialog.getLatestDialog(), yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }

    /** Dialog buttons hand their click to the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The button's click handling is posted, so idling runs it before the caller checks
        // results.
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Times out after 30 seconds without failing; the caller's assertion then reports the
        // actual state.
        long end = System.currentTimeMillis() + 30000;   // a busy machine is slow
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            // The 10 ms sleep gives background loader threads real time to finish and post their
            // results between idles.
            Thread.sleep(10);
        }
        // A last idle flushes the work posted just as the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    static void layout(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs make the root exactly 480 pixels wide and the given height, whatever the
        // content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    /** Waits for the list (reloaded by its loader) to show these letter headers and names. */
    static void assertRows(RecyclerView list, String... expected) throws InterruptedException {
        waitFor(() -> rows(list).equals(Arrays.asList(expected)));
        // waitFor never fails on its own, so this repeat gives the failure message with the rows
        // actually shown.
        assertEquals(Arrays.asList(expected), rows(list));
    }

    /** Texts of the shown list rows: letter headers and preset names. */
    static List<String> rows(RecyclerView list) {
        // Laying out first makes the children reflect the latest adapter data before their texts
        // are read.
        layout((Activity) list.getContext(), 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows carry pinned_header; any other row is read through preset_item_name.
            TextView text = row.findViewById(R.id.pinned_header);
            texts.add(String.valueOf((text != null ? text : (TextView) row.findViewById(R.id.preset_item_name)).getText()));
        }
        return texts;
    }

    static void swipeLeft(RecyclerView list, View row) {
        // The gesture runs along the row's vertical middle so every event stays inside that row.
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // Seven points from x=400 to x=20 sent 10 ms apart (0 to 60 ms), then ACTION_UP at 80 ms,
        // give a fast leftward drag.
        float[] xs = {400, 390, 370, 300, 200, 100, 20};
        for (int i = 0; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 20, y, 0));
    }

    /** Presses Undo on the snackbar, once an earlier snackbar has made way for it. */
    static void undo(Activity activity) {
        // Advances the paused looper's clock by one second instead of waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // findText returns null when no Undo label is shown, so the test then fails with an
        // exception here.
        findText(activity.getWindow().getDecorView(), activity.getString(R.string.undo)).performClick();
    }

    static TextView findText(View view, String text) {
        // contentEquals compares the CharSequence directly, so styled text matches too; the search
        // is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** What ActivityThread does on a device when it binds the app (Robolectric leaves it at 0). */
    static void setCanvasTargetSdk(int targetSdk) {
        // Reflection is needed because setCompatibilityVersion is not public API; passing 0
        // restores the value Robolectric starts with.
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ClassParameter.from(int.class, targetSdk));
    }
}
