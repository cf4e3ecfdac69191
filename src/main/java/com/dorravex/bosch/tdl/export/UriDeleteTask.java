/*
 * Deletes each given content Uri row through the ContentResolver on a background thread, then
 * sends the update_data local broadcast for listening loaders. Unlike LogFolderDeleteTask, it
 * leaves any log folder on disk in place.
 */
package com.dorravex.bosch.tdl.export;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

public class UriDeleteTask extends AsyncTask<Uri, Void, Void> {

    private Context context;

    public UriDeleteTask(Context context) {
        // The application context is kept so the task does not retain an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Uri... uris) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        for (Uri uri : uris) {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
            // Runs for every Uri, whether or not the query returned a cursor or any rows.
            contentResolver.delete(uri, null, null);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_data"));
    }

}
