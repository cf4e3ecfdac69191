/*
 * Reads one count of new history entries from the provider's new path on a background thread. The
 * loader registers for update_data broadcasts through ReceiverLoader. It returns 0 when the cursor
 * is null or has no rows.
 */
package com.dorravex.bosch.tdl.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorravex.bosch.tdl.provider.HistoryContract;

public class NewCountLoader extends ReceiverLoader<Integer> {

    public NewCountLoader(Context context) {
        super(context);
    }

    @Override
    public Integer loadInBackground() {
        super.loadInBackground();

        int result = 0;
        Uri buildUri = HistoryContract.CONTENT_URI.buildUpon().appendPath("new").build();
        Cursor cursor = getContext().getContentResolver().query(
                buildUri, null, null, null, null);

        // Only the first row is read, and the cursor is closed on both branches.
        if (cursor != null && cursor.moveToNext()) {
            // The column name is upper-case DATA_NEW, unlike the lower-case names the other
            // loaders read.
            int columnIndex = cursor.getColumnIndex("DATA_NEW");
            result = cursor.getInt(columnIndex);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return result;
    }
}
