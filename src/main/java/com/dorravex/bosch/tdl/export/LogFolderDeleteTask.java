/*
 * For each content Uri, reads the row's folder_name, deletes that folder under the app's external
 * log_files directory, then deletes the row through the ContentResolver. The deletes run off the
 * main thread. Afterwards an update_data local broadcast goes out, and then the optional listener
 * is called.
 */
package com.dorravex.bosch.tdl.export;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

public class LogFolderDeleteTask extends AsyncTask<Uri, Void, Void> {

    private Context context;
    private CompletionListener listener;

    public LogFolderDeleteTask(Context context, CompletionListener listener) {
        // Holding the application context keeps the task from retaining an Activity while it runs.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Uri... uris) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        for (Uri uri : uris) {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                // Example: folder_name abc resolves to <external files dir>/log_files/abc.
                File logFolder = new File(context.getExternalFilesDir(null) + "/log_files/" + folderName);

                // The boolean result is ignored, so a failed file delete does not stop the row
                // removal below.
                deleteRecursively(logFolder);

                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
            // The row is deleted even when the query gave no cursor or no rows.
            contentResolver.delete(uri, null, null);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // update_data is the action ReceiverLoader registers its CallbackReceiver for, so loaders
        // in view hear about the change.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_data"));
        if (null != listener) {
            listener.onComplete();
        }
    }

    private boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }

        // A directory can be deleted only after its children are gone, which is why the recursion
        // runs first; the result reports only this level.
        return dir.delete();
    }
}
