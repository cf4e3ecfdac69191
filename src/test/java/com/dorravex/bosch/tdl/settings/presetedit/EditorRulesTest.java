/*
 * Checks the setup editor's rules through ThresholdPresetController and ChangeSetupAdapter,
 * without a live list. setUp builds the rows for an empty DeviceSettings inside
 * BatteryLifeTimeActivity. Each test then binds a row into a fresh holder, clicks it, changes the
 * dialog's pickers with scroll, and presses a button. The values the dialog stored are read back
 * from settings, and the row texts by binding again. The temperature unit lives in the TEMPUNIT
 * preferences, so setUp clears them first and every test starts from the default unit.
 */
package com.dorravex.bosch.tdl.settings.presetedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.BatteryLifeTimeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the setup editor applies: temperature tables and conversions, the pickers' ranges and
 * the interval bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /**
     * The host activity for inflation and dialogs; it is also the battery guide that the first
     * test reads.
     */
    private BaseActivity activity;
    /**
     * Holds whatever the dialogs store and provides the byte arrays that the asserts compare.
     */
    private DeviceSettings settings;
    private ChangeSetupAdapter adapter;

    @Before
    public void setUp() {
        // commit writes synchronously, so the unit saved by an earlier test is gone before the
        // controller reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("TEMPUNIT", Context.MODE_PRIVATE).edit().clear().commit();
        activity = Robolectric.buildActivity(BatteryLifeTimeActivity.class).setup().get();
        settings = new DeviceSettings();
        ThresholdPresetController controller = new ThresholdPresetController(activity, settings, "AA:BB");
        // rows: 0 interval, 1 header, 2 temperature, 3 humidity, 4 tilt, 5 shock
        List<ChangeSetupAdapter.SetupItem> rows = new ArrayList<>(controller.buildSetupItemsFor(activity, null));
        adapter = new ChangeSetupAdapter(activity, rows, null);
        // Giving the controller the adapter lets it refresh the rows after a dialog stores values,
        // which rowText then reads.
        controller.setAdapter(adapter);
    }

    @Test
    public void temperatureTablesAndConversions() {
        SensorConfigOptions options = new SensorConfigOptions();
        String[] c = options.getCelsiusValues();
        String[] f = options.getFahrenheitValues();
        // 211 entries run from -25.0 to 80.0 °C in 0.5 steps: (80 + 25) / 0.5 + 1 = 211. Index 50
        // is -25 + 50 × 0.5 = 0.0.
        assertEquals(211, c.length);
        assertEquals(211, f.length);
        assertEquals("-25.0", c[0]);
        assertEquals("-24.5", c[1]);
        assertEquals("0.0", c[50]);
        assertEquals("80.0", c[210]);
        assertEquals("-13.0", f[0]);
        assertEquals("32.0", f[50]);
        assertEquals("176.0", f[210]);
        for (int i = 0; i < c.length; i++) {
            // parallel tables: the same index is the same temperature
            assertEquals(Float.parseFloat(c[i]) * 9f / 5f + 32f, Float.parseFloat(f[i]), 0.05f);
            assertEquals(Float.parseFloat(c[i]), TemperatureConverter.fahrenheitToCelsius(Float.parseFloat(f[i])), 0.001f);
        }
        // The conversion rounds to one decimal: 20.3 × 9 / 5 + 32 = 68.54 gives 68.5. Back, (68.5
        // − 32) × 5 / 9 = 20.28 gives 20.3. At -40 both scales meet.
        assertEquals(68.5f, TemperatureConverter.celsiusToFahrenheit(20.3f), 0f);
        assertEquals(20.3f, TemperatureConverter.fahrenheitToCelsius(68.5f), 0f);
        assertEquals(-40f, TemperatureConverter.celsiusToFahrenheit(-40f), 0f);

        // a value not in the table falls back to the first or the last index
        assertEquals(0, SensorConfigOptions.indexOfValue(c, "255.0", false));
        assertEquals(210, SensorConfigOptions.indexOfValue(c, "255.0", true));
        // 25.0 °C is at index (25 + 25) / 0.5 = 100.
        assertEquals(100, SensorConfigOptions.indexOfValue(c, "25.0", true));
        // Index 211 is one past the end of the table, and it yields the unset value 255 written
        // with a comma.
        assertEquals("255,0", SensorConfigOptions.valueAt(c, 211));

        // the battery guide's rows: 240 intervals from 1 to 240 minutes
        options.buildTimeIntervals();
        assertEquals(240, options.getTimeIntervals().size());
        // Entry i of the list is i + 1 minutes, so the last entry, index 239, reads 240 min.
        assertEquals("240 min", options.getTimeIntervals().get(239).label);

        // the battery guide screen: 13 min and 15 min last 21 and 24 months with advertising on too
        RecyclerView.Adapter guide = ((RecyclerView) activity.findViewById(R.id.recylcerView)).getAdapter();
        // The guide fills its list through posted work, so this waits until all 240 rows are
        // there.
        StandInLogger.idleUntil(() -> guide.getItemCount() == 240);
        for (int minutes = 13; minutes <= 15; minutes += 2) {
            RecyclerView.ViewHolder row = guide.onCreateViewHolder(new FrameLayout(activity), 0);
            // Position minutes − 1 is the row for that many minutes; the loop visits only 13 and
            // 15.
            guide.onBindViewHolder(row, minutes - 1);
            TextView on = row.itemView.findViewById(R.id.visibleModeOn);
            assertEquals(minutes == 13 ? "21 months" : "24 months", on.getText().toString());
        }
    }

    @Test
    public void temperatureDialogInCelsiusAndFahrenheit() {
        // unset: the pickers start at both ends of the table
        clickRow(2);
        AlertDialog dialog = latestDialog();
        NumberPicker min = dialog.findViewById(R.id.picker_min);
        NumberPicker max = dialog.findViewById(R.id.picker_max);
        // A picker value is the table index plus 30: 30 is index 0 (-25.0) and 240 is index 210
        // (80.0).
        assertEquals(30, min.getValue());
        assertEquals(240, max.getValue());
        // Value 70 is index 40, and -25 + 40 × 0.5 = -5.0.
        scroll(min, 70);   // -5.0 °C
        scroll(max, 110);  // 15.0 °C
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(-5f, settings.getLowTemperature(), 0f);
        assertEquals(15f, settings.getHighTemperature(), 0f);
        // The first two range bytes are the raw picker values 70 and 110, not the temperatures.
        // The other four stay 255 because nothing else is set.
        assertArrayEquals(new byte[]{70, 110, (byte) 255, (byte) 255, (byte) 255, (byte) 255}, settings.getRangeBytes());
        assertEquals("-5.0", rowText(2, R.id.threshold_min_value));
        assertEquals("15.0", rowText(2, R.id.threshold_max_value));

        // switching to °F keeps the picked temperatures and saves the unit
        clickRow(2);
        dialog = latestDialog();
        min = dialog.findViewById(R.id.picker_min);
        max = dialog.findViewById(R.id.picker_max);
        // Reopening the dialog puts the picker back on the stored value 70.
        assertEquals(70, min.getValue());
        // Switching to °F swaps only the displayed strings; the picker values stay, so the same
        // index now reads f[40] = 23.0.
        dialog.findViewById(R.id.farenheitView).performClick();
        assertEquals("23.0", min.getDisplayedValues()[min.getValue() - 30]);
        assertEquals("59.0", max.getDisplayedValues()[max.getValue() - 30]);
        // Value 111 is index 81, which is 15.5 °C; shown in Fahrenheit that is 59.9.
        scroll(max, 111);  // 59.9 °F = 15.5 °C
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The unit is saved to preferences only when the dialog is confirmed.
        assertEquals("°F", ThresholdPresetController.getTempUnit(activity));
        assertEquals("°F", settings.getFooter());
        // The limits are stored in °C whatever unit is shown.
        assertEquals(15.5f, settings.getHighTemperature(), 0f);
        assertEquals("23.0", rowText(2, R.id.threshold_min_value));
        assertEquals("59.9", rowText(2, R.id.threshold_max_value));

        // deactivate sets both limits back to 255
        clickRow(2);
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(255f, settings.getLowTemperature(), 0f);
        assertEquals(255f, settings.getHighTemperature(), 0f);
        // With the only threshold removed, settings no longer report a change.
        assertFalse(settings.isModified());
    }

    @Test
    public void pickersKeepMinBelowMaxAndIntervalInBounds() {
        // humidity 0-100 %: moving one picker past the other drags it along
        clickRow(3);
        AlertDialog dialog = latestDialog();
        NumberPicker min = dialog.findViewById(R.id.picker_min);
        NumberPicker max = dialog.findViewById(R.id.picker_max);
        assertEquals(0, min.getMinValue());
        assertEquals(100, max.getMaxValue());
        scroll(max, 40);
        scroll(min, 60);
        // Moving min past max drags max with it: max was 40, min goes to 60, so max becomes 60.
        assertEquals(60, max.getValue());
        scroll(max, 20);
        // Moving max below min drags min down too. Equal limits are allowed, so 20 to 20 is
        // stored.
        assertEquals(20, min.getValue());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(20, settings.getMinValue());
        assertEquals(20, settings.getMaxValue());

        // interval: 0:01 to 4:00
        assertEquals("10 min", rowText(0, android.R.id.text1));
        clickRow(0);
        dialog = latestDialog();
        NumberPicker hours = dialog.findViewById(R.id.picker_hour);
        NumberPicker minutes = dialog.findViewById(R.id.picker_minutes);
        assertEquals(4, hours.getMaxValue());
        assertEquals(59, minutes.getMaxValue());
        TextView battery = dialog.findViewById(R.id.customSubTitle);
        assertEquals("15 months", battery.getText().toString());
        scroll(minutes, 0);
        // 0:00 is not allowed: at 0 hours, minute 0 is raised to 1, and the battery text follows
        // to 1 month.
        assertEquals(1, minutes.getValue());
        assertEquals("1 month", battery.getText().toString());
        scroll(minutes, 30);
        scroll(hours, 4);
        // 4 hours is the upper bound, so the minutes drop to 0 and their picker is disabled.
        assertEquals(0, minutes.getValue());
        assertFalse(minutes.isEnabled());
        scroll(minutes, 5);
        // Even while disabled the listener pushes a scroll back to 0, so 4:05 cannot be reached.
        assertEquals(0, minutes.getValue());
        scroll(hours, 0);
        assertTrue(minutes.isEnabled());
        // Back at 0 hours the minutes picker is enabled again, and its 0 is raised to 1 once more.
        assertEquals(1, minutes.getValue());
        scroll(hours, 2);
        scroll(minutes, 15);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // 2 × 60 + 15 = 135 minutes.
        assertEquals(135, settings.getTotalMinutesValue());
        assertEquals("2 h 15 min", rowText(0, android.R.id.text1));

        // tilt 0-150° in 30° steps, shock 1.0-8.0 g in tenths
        clickRow(4);
        dialog = latestDialog();
        NumberPicker tilt = dialog.findViewById(R.id.picker_max);
        assertArrayEquals(new String[]{"0", "30", "60", "90", "120", "150"}, tilt.getDisplayedValues());
        // Picker value 33 selects the entry 90, which is stored as the tilt level.
        scroll(tilt, 33);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(90, settings.getLevel());
        clickRow(5);
        dialog = latestDialog();
        NumberPicker shock = dialog.findViewById(R.id.picker_max);
        // The shock picker counts tenths of a g: value 15 is 1.5, and value 25 is 2.5.
        assertEquals(15, shock.getValue());
        // Displayed index 70 is 8.0, so the list runs 1.0 to 8.0 in 71 tenths and is indexed by
        // value − 10.
        assertEquals("8.0", shock.getDisplayedValues()[70]);
        scroll(shock, 25);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2.5f, settings.getScale(), 0f);
        // The shock is stored as 25 tenths and the tilt as 90 degrees, in the level bytes.
        assertArrayEquals(new byte[]{0, 1, 25, 2, 90}, settings.getLevelBytes());

        // each one is deactivated again with 255
        for (int row = 3; row <= 5; row++) {
            clickRow(row);
            press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
            // Each deactivated row, bound again, shows its threshold_set_value view.
            assertEquals(View.VISIBLE, bind(row).itemView.findViewById(R.id.threshold_set_value).getVisibility());
        }
        assertArrayEquals(new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255}, settings.getRangeBytes());
        assertArrayEquals(new byte[]{0, 1, (byte) 255, 2, (byte) 255}, settings.getLevelBytes());
        // After every threshold is deactivated, settings again report no change.
        assertFalse(settings.isModified());
    }

    /**
     * Makes a new holder outside any RecyclerView on every call, so each read reflects the
     * adapter's current data.
     */
    private RecyclerView.ViewHolder bind(int position) {
        FrameLayout parent = new FrameLayout(activity);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private void clickRow(int position) {
        View row = bind(position).itemView;
        // Rows with a swipe_container take the click there, and the others take it on the row
        // itself.
        View target = row.findViewById(R.id.swipe_container);
        (target != null ? target : row).performClick();
        // The click opens its dialog through posted work, so the looper is drained before
        // latestDialog.
        ShadowLooper.idleMainLooper();
    }

    private String rowText(int position, int id) {
        return ((TextView) bind(position).itemView.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the last dialog was already dismissed, rather than later acting on a
        // closed one.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Turns a picker as a user does: the value changes and its listener hears of it. */
    private static void scroll(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        // NumberPicker.setValue does not notify the listener, so it is called by hand with the old
        // and new values.
        if (listener != null) listener.onValueChange(picker, old, value);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The button's work may be posted; draining the looper makes the stored values visible to
        // the next assert.
        ShadowLooper.idleMainLooper();
    }
}
