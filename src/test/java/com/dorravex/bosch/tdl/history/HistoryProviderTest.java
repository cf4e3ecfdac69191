/*
 * Tests the history content provider through the app's ContentResolver under Robolectric. Rows go
 * in at the data uri through one helper, then come back through HistoryLoader, NewCountLoader,
 * plain queries and the row uris that insert returns. The tests check three things: that lists
 * leave out soft-deleted rows and keep the newest first, that a cursor on the count uri hears
 * inserts made at the data uri, and that row uris still reach soft-deleted rows while insert and
 * delete on the count uri, and queries on unknown paths, throw IllegalArgumentException.
 */
package com.dorravex.bosch.tdl.history;

import static com.dorravex.bosch.tdl.history.LogFixtures.dataUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.dorravex.bosch.tdl.database.model.HistoryEntry;
import com.dorravex.bosch.tdl.loader.HistoryLoader;
import com.dorravex.bosch.tdl.loader.NewCountLoader;
import com.dorravex.bosch.tdl.provider.HistoryContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The history provider's queries behind the All and Violations lists and the count of new logs. */
@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * folder_name is the creation time as text, so an assertion can name each row by "@" plus its
     * time. The returned uri is the provider's row uri, which the third test queries, updates and
     * deletes directly.
     */
    private Uri insert(String name, long created, boolean violation, boolean isNew, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("folder_name", String.valueOf(created));
        values.put("timestamp_create", created);
        values.put("has_violation", violation);
        // The later selection "new_yn = 1" relies on a true Boolean being stored as 1.
        values.put("new_yn", isNew);
        values.put("delete_yn", deleted);
        values.put("data_uploaded", false);
        return resolver.insert(dataUri(), values);
    }

    @Test
    public void listsShowLogsNewestFirstWithoutDeletedOnesAndCountTheNewOnes() {
        // Expected result: d is new and has a violation but is soft-deleted, so it must vanish
        // from both lists and from the count, and c is the only row that is not new.
        insert("a", 100, false, true, false);
        insert("b", 300, true, true, false);
        insert("c", 200, true, false, false);
        insert("d", 400, true, true, true);

        List<String> all = new ArrayList<>(), violations = new ArrayList<>();
        for (HistoryEntry entry : new HistoryLoader(RuntimeEnvironment.getApplication()).loadInBackground()) {
            // Each entry reads as name, a star when new, then the folder, so "b*@300" is b, new,
            // created at 300.
            all.add(entry.getDisplayName() + (entry.isNewFlag() ? "*" : "") + "@" + entry.getFolderName());
            if (entry.isViolation()) violations.add(entry.getDisplayName());
        }
        assertEquals(List.of("b*@300", "c@200", "a*@100"), all);
        assertEquals(List.of("b", "c"), violations);
        // Two new rows: a and b. d is also new but deleted, so it is not counted.
        assertEquals(2, (int) new NewCountLoader(RuntimeEnvironment.getApplication()).loadInBackground());

        // With the caller's sort order on names descending, d would come first if it were listed,
        // so "c" on top shows both that the sort order is applied and that the deleted filter
        // still holds.
        try (Cursor byName = resolver.query(dataUri(), new String[]{"display_name"}, null, null, "display_name DESC")) {
            byName.moveToFirst();
            assertEquals("c", byName.getString(0));
        }
    }

    @Test
    public void countOfNewLogsHearsTheirChanges() {
        // A one-element array lets the anonymous observer set a flag that the test reads
        // afterwards.
        boolean[] changed = {false};
        try (Cursor count = resolver.query(HistoryContract.CONTENT_URI.buildUpon().appendPath("new").build(), null, null, null, null)) {
            count.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            // The insert goes to the data uri and happens while the count cursor is still open,
            // because closing the cursor drops its observers.
            insert("a", 100, false, true, false);
        }
        assertTrue(changed[0]);
    }

    @Test
    public void rowUrisReachSoftDeletedRowsAndOtherUrisAreRejected() {
        Uri a = insert("a", 100, false, true, false);
        Uri d = insert("d", 400, true, true, true);

        // A soft-deleted log is still found by its row, so its folder can be removed.
        try (Cursor deleted = resolver.query(d, null, null, null, null)) {
            assertTrue(deleted.moveToFirst());
            assertEquals("400", deleted.getString(deleted.getColumnIndex("folder_name")));
        }
        ContentValues seen = new ContentValues();
        seen.put("new_yn", false);
        // The selection is combined with the row: the first update matches a, and the second finds
        // new_yn already cleared, so it changes 0 rows.
        assertEquals(1, resolver.update(a, seen, "new_yn = 1", null));
        assertEquals(0, resolver.update(a, seen, "new_yn = 1", null));
        // Deleting through the row uri really removes the row, because the query that follows,
        // which does reach soft-deleted rows, now finds nothing.
        assertEquals(1, resolver.delete(d, null, null));
        try (Cursor gone = resolver.query(d, null, null, null, null)) {
            assertFalse(gone.moveToFirst());
        }

        Uri count = HistoryContract.CONTENT_URI.buildUpon().appendPath("new").build();
        for (Runnable call : new Runnable[]{
                () -> resolver.insert(count, seen),
                () -> resolver.delete(count, null, null),
                () -> resolver.query(HistoryContract.CONTENT_URI.buildUpon().appendPath("other").build(), null, null, null, null)}) {
            // fail() raises an AssertionError, which the catch does not take, so a call that
            // returns normally fails the test.
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
