/*
 * Turns every row from the history provider's data path into a HistoryEntry on the loader's
 * background thread. Through ReceiverLoader it registers for update_data broadcasts, starts
 * loading when started, and cancels when stopped. Integer flag columns become booleans, with any
 * nonzero value counting as true. A null cursor gives an empty list, never null.
 */
package com.dorravex.bosch.tdl.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dorravex.bosch.tdl.database.model.HistoryEntry;
import com.dorravex.bosch.tdl.provider.HistoryContract;

import java.util.ArrayList;
import java.util.List;

public class HistoryLoader extends ReceiverLoader<List<HistoryEntry>> {

    public HistoryLoader(Context context) {
        super(context);
    }

    @Override
    public List<HistoryEntry> loadInBackground() {
        // The base call only logs and returns null; the real result is built below.
        super.loadInBackground();
        List<HistoryEntry> historyEntries = new ArrayList<>();
        // Appends the path segment data to the contract's base Uri.
        Uri buildUri = HistoryContract.CONTENT_URI.buildUpon().appendPath("data").build();
        Cursor cursor = getContext().getContentResolver().query(
                buildUri, null, null, null, null);
        if (cursor != null) {
            // moveToNext starts from the before-first position, so each row is visited once and an
            // empty cursor skips the loop.
            while (cursor.moveToNext()) {
                int columnIndexId = cursor.getColumnIndex("_id");
                int id = cursor.getInt(columnIndexId);

                int columnIndexDisplayName = cursor.getColumnIndex("display_name");
                String displayName = cursor.getString(columnIndexDisplayName);

                int columnIndexViolationOccurred = cursor.getColumnIndex("has_violation");
                // Example: a stored 1 or 2 gives true and 0 gives false; the same rule applies to
                // new_yn and data_uploaded.
                boolean violationOccurred = cursor.getInt(columnIndexViolationOccurred) != 0;

                int columnIndexTimestamp = cursor.getColumnIndex("timestamp_create");
                long timeStamp = cursor.getLong(columnIndexTimestamp);

                int columnIndexFolderName = cursor.getColumnIndex("folder_name");
                String folderName = cursor.getString(columnIndexFolderName);

                int columnIndexIsNew = cursor.getColumnIndex("new_yn");
                boolean isNew = cursor.getInt(columnIndexIsNew) != 0;

                int columnIndexIsUploaded = cursor.getColumnIndex("data_uploaded");
                boolean isUploaded = cursor.getInt(columnIndexIsUploaded) != 0;
                Log.d("HistoryLoader","isUploaded :: "+isUploaded);
                // HistoryEntry takes folderName last, after isUploaded, which differs from the
                // order the columns are read.
                historyEntries.add(new HistoryEntry(id, displayName, violationOccurred, timeStamp, isNew, isUploaded,folderName));
            }
            cursor.close();
        }
        return historyEntries;
    }
}
