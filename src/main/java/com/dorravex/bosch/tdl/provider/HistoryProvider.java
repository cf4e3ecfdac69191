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
 * ContentProvider for the HistoryData.
 */
public class HistoryProvider extends LoggingContentProvider {

    /**
     * Maps the paths /new, /data and /data/<number> of the history authority to the pattern
     * constants. Any other path is NO_MATCH, and each method rejects it.
     */
    private static final      UriMatcher                       uriMatcher     = new UriMatcher(UriMatcher.NO_MATCH);
    private static final HashMap<String, String> projectionMap;

    /*
     * Constants used by the Uri matcher to choose an action based on the pattern
     * of the incoming URI
     */
    private static final int URI_PATTERN_NEW     = 1;
    private static final int URI_PATTERN_DATA    = 2;
    private static final int URI_PATTERN_DATA_ID = 3;

    private ContentResolver contentResolver;
    private DatabaseHelper  dbHelper;

    /**
     * Static Contructor
     */
    static {
        //matches
        uriMatcher.addURI("com.bosch_connectivity.tdl.provider.history", "new", URI_PATTERN_NEW);
        uriMatcher.addURI("com.bosch_connectivity.tdl.provider.history", "data", URI_PATTERN_DATA);
        uriMatcher.addURI("com.bosch_connectivity.tdl.provider.history", "data/#", URI_PATTERN_DATA_ID);

        // contains all possible projects for provide the correct data from database.
        projectionMap = new HashMap<>();
        // Queries through the builder may only name these columns. Any other name in the
        // projection makes SQLiteQueryBuilder throw IllegalArgumentException.
        projectionMap.put("display_name", "display_name");
        projectionMap.put("folder_name", "folder_name");
        projectionMap.put("has_violation", "has_violation");
        projectionMap.put("timestamp_create", "timestamp_create");
        projectionMap.put("new_yn", "new_yn");
        projectionMap.put("delete_yn", "delete_yn");
        projectionMap.put("data_uploaded", "data_uploaded");
        projectionMap.put("_id", "_id");
        projectionMap.put("_count", "_count");
    }

    /**
     * Delete a History-Entry.
     *
     * @param uri           the uri
     * @param selection     the WHERE part
     * @param selectionArgs the args for the where part
     * @return the number of changed rows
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

                // The caller's selection is used as given. A null selection deletes every row of
                // history.
                case URI_PATTERN_DATA:
                    // do nothing
                    break;

                // The row id comes from the last path segment and is ANDed with any caller
                // selection. For example, data/7 with "new_yn = 1" gives "_id = 7 AND new_yn = 1".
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

                // The /new count URI is rejected here as well.
                default:

                    // If the incoming pattern is invalid, throws an exception.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // Executes the delete
            count = db.delete("history", selection, selectionArgs);

            // Observers of the URI passed in are notified only when at least one row was removed.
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
                return "vnd.android.cursor.dir/vnd.bosch.content.history";

            case URI_PATTERN_DATA_ID:

                // If the pattern is for a single row, returns the single-record
                // content type.
                return "vnd.android.cursor.item/vnd.bosch.content.history";

            // The count query yields a single row, so the single-item type is reused.
            case URI_PATTERN_NEW:

                //do not have specific TYPE for query of count, using the same TYPE as id
                return "vnd.android.cursor.item/vnd.bosch.content.history";
            // If the URI pattern doesn't match any permitted patterns, throws an
            // exception.
            default:

                // If the incoming pattern is invalid, throws an exception.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Insert a new History-Entry.
     *
     * @param uri    the uri
     * @param values the values
     * @return the uri to the new entry
     * @throws SQLException if the insert fails
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        super.insert(uri, values);

        SQLiteDatabase db;
        long           rowID = 0;
        Uri            rowUri;

        /*
         * Validates the incoming URI. Only the full provider URI is allowed for
         * inserts.
         */
        if (uriMatcher.match(uri) != URI_PATTERN_DATA) {
            // Inserts are accepted only on /data. Both /new and row URIs throw here.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        /**
         * Opens the database object in "write" mode.
         */
        db = dbHelper.getWritableDatabase();

        /**
         * Performs the insert and returns the ID of the new row.
         */
        if (db != null) {
            // With a null nullColumnHack, empty values cannot be inserted. SQLiteDatabase.insert
            // then returns -1, and the SQLException below is thrown.
            rowID = db.insert("history", /** The table to insert into. */
                    null, /** A hack, SQLite sets this column value to null if values is empty. */
                    values); /** A map of column names, and the values to insert into the columns. */
        }

        /** If the insert succeeded, the row ID exists. */
        if (rowID > 0) {

            /**
             * Creates a URI with the new row ID appended to it.
             */
            rowUri = ContentUris.withAppendedId(uri, rowID);

            /**
             * Notifies observers registered against this provider that the data changed.
             */
            contentResolver.notifyChange(uri, null);

            // Observers are notified on the collection URI. The returned URI carries the new id,
            // e.g. …/data/12.
            return rowUri;
        }

        /**
         * If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
         */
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
        // true reports the provider as loaded. The database is opened on demand in each call.
        return true;
    }

    /**
     * query data.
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

        String rawQuery = null;

        // Chooses the projection and adjust the "where" clause based on URI pattern-matching.
        switch (uriMatcher.match(uri)) {

            // Select by Entry by id.
            case URI_PATTERN_DATA_ID:
                // Adds the table name to the SQLite query builder
                final String id = uri.getLastPathSegment();
                qb.setTables("history");
                qb.setProjectionMap(projectionMap);
                // SQLiteQueryBuilder ANDs this with the caller's selection. Rows marked delete_yn
                // are still returned by id.
                qb.appendWhere("_id = " + id);
                break;

            // Select full table.
            case URI_PATTERN_DATA:
                qb.setTables("history");
                qb.setProjectionMap(projectionMap);
                // The list hides rows marked as deleted.
                qb.appendWhere("delete_yn = 0");
                if (sortOrder == null) {
                    // Newest first unless the caller gives a sort order.
                    sortOrder = "timestamp_create DESC ";
                }
                break;

            // Count the new entries that are not deleted.
            case URI_PATTERN_NEW:
                // Returns one row with column DATA_NEW. Projection, selection, selection arguments
                // and sortOrder are ignored for this URI.
                rawQuery = "SELECT COUNT(*) AS DATA_NEW FROM history WHERE new_yn = 1 AND delete_yn = 0";
                break;

            // If the URI pattern doesn't match any permitted patterns, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            if(rawQuery == null) {
                // Does the query against a read-able database
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            }else{
                cursor = db.rawQuery(rawQuery, null);
            }
        }
        // If a cursor was returned, registers content provider to fire off notifications
        if (cursor != null) {
            // The cursor watches the requested URI, so a notifyChange on it lets observers reload;
            // the count of new entries watches the whole history, whose rows change under /data.
            cursor.setNotificationUri(contentResolver, rawQuery == null ? uri : HistoryContract.CONTENT_URI);
        }

        return cursor;
    }

    /**
     * Method to update a History-Entry.
     *
     * @param uri           the uri.
     * @param values        the values.
     * @param selection     the WHERE-Clause.
     * @param selectionArgs the parameter for the where clause.
     * @return the number of changed rows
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

                // The caller's selection is used as given. A null selection updates every row.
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
                    // Observers are told about the collection, e.g. …/data/7 becomes …/data.
                    // Delete, by contrast, notifies the row URI.
                    int    lastPos   = newUriStr.lastIndexOf('/');
                    uri = Uri.parse(newUriStr.substring(0, lastPos));
                    break;

                default:
                    // If the incoming pattern is invalid, throws an exception.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            count += db.update("history", values, selection, selectionArgs);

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
