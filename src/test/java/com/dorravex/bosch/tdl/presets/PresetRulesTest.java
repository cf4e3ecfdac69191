/*
 * Checks the rules behind the preset screens through three routes: taps on MainActivity and
 * PresetDetailsActivity, raw calls to the content provider at DATA, and direct PresetDao calls.
 * Outcomes are read back through count() and loadAll(), so each test sees the database only as the
 * provider returns it. The UI tests must pump the Robolectric main looper between taps, because
 * messages, menu updates and swipe animations are posted rather than run at once. The row helper
 * writes timestamp_create directly, which lets a test fix the default newest-first order.
 */
package com.dorravex.bosch.tdl.presets;

import static com.dorravex.bosch.tdl.presets.PresetJobsTest.DATA;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.confirm;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.count;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.find;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.findText;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.item;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.layout;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.loadAll;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.nameField;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.openDetails;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.openPresets;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.press;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.assertRows;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.store;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.swipeLeft;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.tapRow;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.undo;
import static com.dorravex.bosch.tdl.presets.PresetJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.database.PresetDao;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.PresetDetailsActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules the preset jobs rest on: the save refusals, the provider's URIs and order, the JSON kept
 * by PresetDao, and the edges of deleting and undoing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetRulesTest {

    @Test
    public void saveRefusesNoThresholdBlankNameAndInvalidName() throws Exception {
        ActivityController<MainActivity> main = openPresets();
        main.get().findViewById(R.id.addPresetViewContainer).performClick();
        PresetDetailsActivity details = openDetails(main);
        View save = details.findViewById(R.id.continueButton);

        // A valid name is typed first, so the missing threshold is the only reason this save is
        // refused.
        nameField(details).setText("Cold");
        save.performClick();
        assertShown(details, details.getString(R.string.no_threshold_set));

        // Row 7 opens the shock dialog, and picker_max 25 becomes 2.5 g (see EditorRulesTest).
        // That gives the preset a threshold, so from here on only the name decides.
        AlertDialog shock = tapRow(details, 7);
        ((NumberPicker) shock.findViewById(R.id.picker_max)).setValue(25);
        press(shock, DialogInterface.BUTTON_POSITIVE);
        // A name of spaces only is refused as empty, so the name is trimmed before the empty
        // check.
        nameField(details).setText("   ");
        save.performClick();
        assertShown(details, details.getString(R.string.preset_details_preset_empty_error_message));

        // A name with a non-ASCII letter is not empty but is still refused, and the error appears
        // on the field instead of as a message.
        nameField(details).setText("Kühl");
        save.performClick();
        // Laying out at a height of 800 makes the RecyclerView create its holders; without this,
        // findViewHolderForAdapterPosition returns null for row 1.
        layout(details, 800);
        RecyclerView rows = details.findViewById(R.id.recylcerView);
        TextInputLayout nameRow = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_container);
        assertEquals(details.getString(R.string.setup_error_name_invalid), String.valueOf(nameRow.getError()));

        // None of the three saves closed the screen or stored a row.
        assertFalse(details.isFinishing());
        assertEquals(0, count());
    }

    @Test
    public void providerServesRowsByIdAndSortOrderAndRejectsUnknownUris() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Into an empty table the first insert gets id 1, and the returned URI is DATA with that
        // id appended.
        Uri first = resolver.insert(DATA, row("Old", 1000));
        resolver.insert(DATA, row("New", 3000));
        Uri middle = resolver.insert(DATA, row("Mid", 2000));
        assertEquals(Uri.withAppendedPath(DATA, "1"), first);

        // With no sortOrder the provider sorts by timestamp_create, newest first: 3000, 2000, 1000
        // gives New, Mid, Old.
        assertEquals(Arrays.asList("New", "Mid", "Old"), names(resolver.query(DATA, null, null, null, null)));
        // An explicit sortOrder replaces that default, so the names come back alphabetically: Mid,
        // New, Old.
        assertEquals(Arrays.asList("Mid", "New", "Old"), names(resolver.query(DATA, null, null, null, "tdl_preset_name")));
        assertEquals(Arrays.asList("Mid"), names(resolver.query(middle, null, null, null, null)));
        // On an item URI the id is joined with the caller's selection. The Mid row does not have
        // the name Old, so nothing matches.
        assertEquals(Arrays.asList(), names(resolver.query(middle, null, "tdl_preset_name = ?", new String[]{"Old"}, null)));

        ContentValues rename = new ContentValues();
        rename.put("tdl_preset_name", "Middle");
        assertEquals(1, resolver.update(middle, rename, null, null));
        // Update joins its selection with the id the same way, so the count here is 0 and the row
        // keeps the name Middle.
        assertEquals(0, resolver.update(middle, rename, "tdl_preset_name = ?", new String[]{"Old"}));
        assertEquals(1, resolver.delete(first, null, null));
        // Deleting a row that is already gone returns 0 and does not throw.
        assertEquals(0, resolver.delete(first, null, null));
        // The rename does not change the order: Middle keeps timestamp 2000 and still sorts after
        // New at 3000.
        assertEquals(Arrays.asList("New", "Middle"), names(resolver.query(DATA, null, null, null, null)));

        assertEquals("vnd.android.cursor.dir/vnd.bosch.content.preset", resolver.getType(DATA));
        assertEquals("vnd.android.cursor.item/vnd.bosch.content.preset", resolver.getType(middle));
        // This URI has the same authority but the unknown path history.
        Uri other = Uri.withAppendedPath(DATA.buildUpon().path("").build(), "history");
        // Each of the four calls must throw IllegalArgumentException. Inserting on an item URI is
        // refused like an unknown path, so inserts are accepted only on DATA itself.
        for (Runnable call : new Runnable[]{
                () -> resolver.query(other, null, null, null, null),
                () -> resolver.insert(middle, row("X", 1)),
                () -> resolver.update(other, rename, null, null),
                () -> resolver.delete(other, null, null)}) {
            try {
                call.run();
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted call makes the test fail.
                fail("accepted " + other + " or an insert on a row");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void daoKeepsIntervalAndThresholdsAsJsonAndRenewsOnlyAnOldTimestamp() {
        FrequencySetting interval = new FrequencySetting();
        interval.setName("1");
        interval.setValue("30");
        List<ConfigItem> items = new ArrayList<>();
        items.add(item("TEMPERATURE", -2.5, 8d));
        items.add(item("TILT_ANGLE", 60, null));
        // The interval and the thresholds reach the DAO as JSON strings made by PresetDao's own
        // serializers.
        PresetDao.insertPreset(RuntimeEnvironment.getApplication(), new Preset(0, "Pharma",
                PresetDao.serializeFrequency(interval), PresetDao.serializeConfigItems(items), 0, false));

        Preset stored = loadAll().get(0);
        // The frequency JSON is stored with name before value, exactly as serialized.
        assertEquals("{\"name\":\"1\",\"value\":\"30\"}", stored.getFrequency());
        // The null upper limit of TILT_ANGLE is left out instead of written as null, and whole
        // numbers are written as doubles: 60 becomes 60.0 and 8d becomes 8.0.
        assertEquals("[{\"name\":\"TEMPERATURE\",\"lowerLimit\":-2.5,\"upperLimit\":8.0},{\"name\":\"TILT_ANGLE\",\"lowerLimit\":60.0}]",
                stored.getConfigurationItems());
        assertEquals("30", stored.getFrequencySetting().getValue());
        assertEquals(-2.5, find(stored, "TEMPERATURE").getLowerLimit(), 0);
        // Reading back keeps the missing limit null instead of turning it into 0.
        assertNull(find(stored, "TILT_ANGLE").getUpperLimit());
        long today = stored.getTimestampCalendar().getTimeInMillis();
        // The stored creation time is within a minute of now, and it is the reference for the
        // renewal checks below.
        assertTrue(System.currentTimeMillis() - today < 60_000);

        // The Aged row gets 86400000 ms, one day after the epoch, so its timestamp counts as old.
        RuntimeEnvironment.getApplication().getContentResolver().insert(DATA, row("Aged", 86_400_000L));
        for (Preset preset : loadAll()) {
            preset.setPresetName(preset.getPresetName() + "!");
            PresetDao.updatePreset(RuntimeEnvironment.getApplication(), preset);
        }
        List<Preset> updated = loadAll();
        // After the updates Aged sorts first, because its renewed timestamp is now newer than the
        // one Pharma got at insert.
        assertEquals(Arrays.asList("Aged!", "Pharma!"), Arrays.asList(updated.get(0).getPresetName(), updated.get(1).getPresetName()));
        // Only the old timestamp is replaced on update: Aged's moves past today's, while Pharma's
        // (line below) stays equal.
        assertTrue(updated.get(0).getTimestampCalendar().getTimeInMillis() > today);
        assertEquals(today, updated.get(1).getTimestampCalendar().getTimeInMillis());
        // The update round trip leaves the frequency JSON unchanged.
        assertEquals("{\"name\":\"1\",\"value\":\"30\"}", updated.get(1).getFrequency());
    }

    @Test
    public void deleteNeedsSelectionAndConsentAndUndoRefillsEmptiedList() throws Exception {
        store("Alpha");
        ActivityController<MainActivity> main = openPresets();
        RecyclerView list = main.get().findViewById(R.id.presetRecyclerView);

        // Edit mode must be on before a row tap selects a row instead of opening it.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_edit));
        layout(main.get(), 800);
        // Position 1 is the Alpha row, and position 0 is the "A" row that assertRows expects
        // below. A tap toggles the selection, and the delete item is enabled only while a row is
        // selected.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(deleteItem(main).isEnabled());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(deleteItem(main).isEnabled());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_delete));
        // Declining the confirmation keeps the row, so delete needs both a selection and consent.
        confirm(false);
        assertEquals(1, count());
        main.get().onBackPressed();
        assertFalse(main.get().isEditMode());

        layout(main.get(), 800);
        // A left swipe deletes without a confirmation. waitFor polls until the row count and the
        // empty view both show it, since the swipe finishes through posted work.
        swipeLeft(list, list.getChildAt(1));
        View empty = main.get().findViewById(R.id.empty_view);
        waitFor(() -> count() == 0 && empty.getVisibility() == View.VISIBLE);
        assertRows(list);
        // Undo brings back both the "A" row and the Alpha row, and hides the empty view again.
        undo(main.get());
        waitFor(() -> empty.getVisibility() == View.GONE);
        assertRows(list, "A", "Alpha");
        assertEquals("Alpha", loadAll().get(0).getPresetName());
    }

    private static android.view.MenuItem deleteItem(ActivityController<MainActivity> main) {
        // Menu enabled states are applied through posted work, so the looper is drained before the
        // item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete);
    }

    private static void assertShown(PresetDetailsActivity details, String message) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The expected text is also the assertion message, so a failure names the message that was
        // not found in the window.
        assertNotNull(message, findText(details.getWindow().getDecorView(), message));
        assertFalse(details.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));   // it times out: a next one waiting behind it is held weakly only
    }

    /**
     * Builds a provider row with a fixed interval JSON and an empty threshold array. The timestamp
     * is taken as given in milliseconds, which is how the tests control the order.
     */
    private static ContentValues row(String name, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("tdl_preset_name", name);
        values.put("frequency", "{\"name\":\"0\",\"value\":\"10\"}");
        values.put("configuration_items", "[]");
        values.put("timestamp_create", timestamp);
        return values;
    }

    /**
     * Reads the name column in the cursor's own order and closes the cursor, so it consumes the
     * cursor and cannot be called twice on it.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("tdl_preset_name")));
        }
        cursor.close();
        return names;
    }
}
