package com.dorravex.bosch.tdl.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dorravex.bosch.tdl.database.DatabaseHelper;

import java.util.HashMap;

/**
 * ContentProvider for the Presets.
 */
public class PresetProvider extends LoggingContentProvider {

    /**
     * Only /data and /data/<number> of the presets authority are accepted. There is no count URI,
     * unlike the history provider.
     */
    private static final      UriMatcher                       uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final HashMap<String, String> projectionMap;

    /*
     * Constants used by the Uri matcher to choose an action based on the pattern
     * of the incoming URI
     */
    private static final int URI_PATTERN_DATA    = 1;
    private static final int URI_PATTERN_DATA_ID = 2;

    private ContentResolver contentResolver;
    private DatabaseHelper  dbHelper;

    /**
     * Static Contructor
     */
    static {
        //matches
        uriMatcher.addURI("com.bosch_connectivity.tdl.provider.presets", "data", URI_PATTERN_DATA);
        uriMatcher.addURI("com.bosch_connectivity.tdl.provider.presets", "data/#", URI_PATTERN_DATA_ID);

        // contains all possible projects for provide the correct data from database.
        projectionMap = new HashMap<>();
        // Queries through the builder may only name these columns. Any other projection column
        // makes SQLiteQueryBuilder throw IllegalArgumentException.
        projectionMap.put("tdl_preset_name", "tdl_preset_name");
        projectionMap.put("frequency", "frequency");
        projectionMap.put("configuration_items", "configuration_items");
        projectionMap.put("timestamp_create", "timestamp_create");
        projectionMap.put("_id", "_id");
        projectionMap.put("_count", "_count");
    }

    /**
     * Delete a Preset-Entry.
     *
     * @param uri           the uri
     * @param selection     the WHERE part
     * @param selectionArgs the args for the WHERE-part
     * @return the number of deleted rows
     */
    @Override
    public int delete(
            Uri uri,
            String selection,
            String[] selectionArgs) {
        // The base call only logs. Its return value is ignored.
        super.delete(uri, selection, selectionArgs);

        int count = 0;

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Without a database nothing is deleted and 0 is returned.
        if (db != null) {
            String finalWhere;

            // Does the delete based on the incoming URI pattern.
            switch (uriMatcher.match(uri)) {

                // The caller's selection is used as given. A null selection deletes every preset.
                // Presets are removed outright, not flagged.
                case URI_PATTERN_DATA:
                    // do nothing
                    break;

                // The id from the last path segment is ANDed with any caller selection, e.g.
                // data/3 gives "_id = 3 AND <selection>".
                case URI_PATTERN_DATA_ID:

                    // If the incoming URI is for a single row, you get the row ID
                    // from the URI itself
                    finalWhere = "_id = " + uri.getLastPathSegment();

                    // If there were some selection criteria, this where adds it to
                    // the final WHERE
                    // clause
                    if (selection != null) {

                        // Add the existing selection string.
                        finalWhere = finalWhere + " AND " + selection;
                    }

                    selection = finalWhere;
                    break;

                default:

                    // If the incoming pattern is invalid, throws an exception.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // Executes the delete
            count = db.delete("presets", selection, selectionArgs);

            // Observers of the URI passed in are notified only when a row was removed.
            if (count > 0) {

                // Gets a content resolver instance and uses it to notify
                // listeners that
                // a change occurred.
                contentResolver.notifyChange(uri, null);
            }
        }

        // Returns the number of rows deleted
        return count;
    }

    /**
     * Determine correct type for uri.
     *
     * @param uri the uri.
     * @return the Contract-Type
     */
    @Override
    public String getType(Uri uri) {
        super.getType(uri);

        /**
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (uriMatcher.match(uri)) {

            case URI_PATTERN_DATA:

                // If the pattern is for a complete table, returns the general
                // content type.
                return "vnd.android.cursor.dir/vnd.bosch.content.preset";

            case URI_PATTERN_DATA_ID:

                // If the pattern is for a single row, returns the single-record
                // content type.
                return "vnd.android.cursor.item/vnd.bosch.content.preset";

            default:

                // If the incoming pattern is invalid, throws an exception.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Insert a new Preset.
     *
     * @param uri    the uri
     * @param values the Contentvalues
     * @return the new uri
     * @throws SQLException if the insert fails
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        super.insert(uri, values);

        SQLiteDatabase db;
        long           rowID = 0;
        Uri            rowUri;

        // Validates the incoming URI. Only the full provider URI is allowed for inserts.
        if (uriMatcher.match(uri) != URI_PATTERN_DATA) {
            // Inserts are accepted only on /data. Row URIs throw here.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Opens the database object in "write" mode.
        db = dbHelper.getWritableDatabase();

        // Performs the insert and returns the ID of the new row.
        if (db != null) {
            // With a null nullColumnHack, empty values make insert return -1, which ends in the
            // SQLException below.
            rowID = db.insert("presets", /** The table to insert into. */
                    null, /** A hack, SQLite sets this column value to null if values is empty. */
                    values); /** A map of column names, and the values to insert into the columns. */
        }

        // If the insert succeeded, the row ID exists.
        if (rowID > 0) {

            // Creates a URI with the new row ID appended to it.
            rowUri = ContentUris.withAppendedId(uri, rowID);

            // Notifies observers registered against this provider that the data changed.
            contentResolver.notifyChange(uri, null);

            // Observers are notified on the collection URI. The returned URI carries the new id.
            return rowUri;
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Creates a new instance of the DatabaseHelper and gets the ContentResolver.
     */
    @Override
    public boolean onCreate() {
        /**
         * Creates a new helper object.
         */
        dbHelper = new DatabaseHelper(getContext());
        // Without a context, contentResolver stays null.
        if (getContext() != null) {
            contentResolver = getContext().getContentResolver();
        }
        return true;
    }

    /**
     * Query data.
     * Does a query against the table and returns a Cursor object
     *
     * @param uri           the uri.
     * @param projection    the projection.
     * @param selection     the where-clause.
     * @param selectionArgs the where-clause parameters.
     * @param sortOrder     the sort order.
     * @return a Cursor object
     */
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        super.query(uri, projection, selection, selectionArgs, sortOrder);

        /*
         * Constructs a new query builder
         */
        Cursor cursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        /**
         * Chooses the projection and adjust the "where" clause based on URI pattern-matching.
         */
        switch (uriMatcher.match(uri)) {
            // Select by Entry by id.
            case URI_PATTERN_DATA_ID:
                // Adds the table name to the SQLite query builder
                final String id = uri.getLastPathSegment();
                qb.setTables("presets");
                qb.setProjectionMap(projectionMap);
                // SQLiteQueryBuilder ANDs this with the caller's selection.
                qb.appendWhere("_id = " + id);
                break;

            // Select full table. Default sort order is DESC.
            case URI_PATTERN_DATA:
                // Every preset is listed, because this table has no deleted flag to filter on.
                qb.setTables("presets");
                qb.setProjectionMap(projectionMap);
                if (sortOrder == null) {
                    // Newest first unless the caller gives a sort order.
                    sortOrder = "timestamp_create DESC ";
                }
                break;
            // If the URI pattern doesn't match any permitted patterns, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            // Does the query against a read-able database
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // If a cursor was returned, registers content provider to fire off notifications
        if (cursor != null) {
            // The cursor watches the requested URI, so a notifyChange on it lets observers reload.
            cursor.setNotificationUri(contentResolver, uri);
        }

        return cursor;
    }

    /**
     * Method to update a Preset.
     *
     * @param uri           the uri.
     * @param values        the ContentValues.
     * @param selection     the WHERE-Part.
     * @param selectionArgs the params for the WHERE-Part.
     * @return number of changed rows
     */
    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        super.update(uri, values, selection, selectionArgs);

        int count = 0;

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db != null) {

            String finalWhere;

            // Does the update based on the incoming URI pattern.
            switch (uriMatcher.match(uri)) {

                // The caller's selection is used as given. A null selection updates every preset.
                case URI_PATTERN_DATA:
                    // do nothing.
                    break;

                case URI_PATTERN_DATA_ID:

                    // If the incoming URI is for a single row, you get the row ID
                    // from the
                    // URI itself
                    finalWhere = "_id = " + uri.getLastPathSegment();

                    // If there were some selection criteria, this where
                    // "AND"s the
                    // ID value
                    // to the provided criteria
                    if (selection != null) {

                        // Add the existing selection string.
                        finalWhere = finalWhere + " AND " + selection;
                    }

                    // Tries to update using the final selection criteria.
                    selection = finalWhere;
                    // listeners are notified on the URI without the row ID
                    String newUriStr = uri.toString();
                    int    lastPos   = newUriStr.lastIndexOf('/');
                    // Observers are told about the collection, e.g. …/data/3 becomes …/data.
                    // Delete notifies the row URI instead.
                    uri = Uri.parse(newUriStr.substring(0, lastPos));
                    break;

                default:
                    // If the incoming pattern is invalid, throws an exception.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            count += db.update("presets", values, selection, selectionArgs);

            /**
             * If rows were updated, then sends a notification to any
             * ContentResolver objects
             * that were registered to listen for updates.
             */
            if (count > 0) {

                // Notifies all listeners that the data at the incoming URI
                // has changed
                contentResolver.notifyChange(uri, null);
            }
        }

        /** Return the total number of updated rows. */
        return count;
    }
}
