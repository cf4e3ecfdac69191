package com.dorravex.bosch.tdl.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dorravex.bosch.tdl.util.LogUtils;

import java.util.Arrays;

/**
 * ContentProvider of Logging-capabilities.
 */
public abstract class LoggingContentProvider extends ContentProvider {

    /**
     * This field is static on the base class, so every subclass logs under this class's name.
     */
    private static final String TAG = LoggingContentProvider.class.getSimpleName();

    /**
     * Initialisation-method, does nothing; subclasses provide their own.
     *
     * @return false
     */
    @Override
    public boolean onCreate() {
        // Subclasses override this and return true after creating their database helper.
        return false;
    }

    /**
     * Delete-method, only Logging.
     *
     * @param uri           the uri.
     * @param selection     the WHERE-Part.
     * @param selectionArgs the WHERE-Part parameters
     * @return 0, because nothing is deleted
     */
    @Override
    public int delete(
            Uri uri,
            String selection,
            String[] selectionArgs) {
        LogUtils.logDebug(TAG, "delete: uri=" + uri + " selection=[" + selection + "] args=" + Arrays.toString(selectionArgs));
        // Subclasses call this first only for the log line and ignore the 0.
        return 0;
    }

    /**
     * When a client tries to use the ContentResolver method to read the MIME type of a content Uri, the Android system calls
     * the ContentProvider method getType(). You should always return a MIME type corresponding to the content URI pattern
     * passed in.
     *
     * @param uri the uri
     * @return null since nothing is found.
     */
    @Override
    public String getType(Uri uri) {
        LogUtils.logDebug(TAG, "getType: uri=" + uri);
        // null means no MIME type is known for the URI.
        return null;
    }

    /**
     * Insert method, only Logging.
     *
     * @param uri    the uri
     * @param values the new values
     * @return null, because nothing is inserted
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values must not be null, because toString is called on it before the subclass runs its
        // insert.
        LogUtils.logDebug(TAG, "insert: uri=" + uri + " values=[" + values.toString() + "]");
        return null;
    }

    /**
     * Query method, only Logging.
     *
     * @param uri           the uri
     * @param projection    the projection
     * @param selection     the WHERE-Part
     * @param selectionArgs the parameter for WHERE-part
     * @param sortOrder     the sortorder
     * @return null, because nothing is selected
     */
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        LogUtils.logDebug(TAG,
                "query: uri=" + uri + " projection=" + Arrays.toString(projection) + " selection=[" + selection + "] args="
                        + Arrays.toString(selectionArgs) + " order=[" + sortOrder + "]");
        // Subclasses build their own cursor and ignore this null.
        return null;
    }

    /**
     * Update method, only Logging.
     *
     * @param uri           the uri
     * @param values        the values
     * @param selection     the WHERE-Part
     * @param selectionArgs the parameter for WHERE-part
     * @return 0 because nothing is modified
     */
    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        // values must not be null, because toString is called on it before the subclass runs its
        // update.
        LogUtils.logDebug(TAG,
                "update: uri=" + uri + " values=[" + values.toString() + "] selection=[" + selection + "] args="
                        + Arrays.toString(selectionArgs));
        return 0;
    }
}
