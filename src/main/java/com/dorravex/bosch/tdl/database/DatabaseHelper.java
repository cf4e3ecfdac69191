/*
 * Opens the SQLite database "bosch.db" at schema version 3 and passes each lifecycle callback
 * first to HistoryTable and then to PresetTable. On a fresh install both tables are created, and
 * on a version change both are migrated in the same call. Each table class holds its own CREATE
 * statement and its own migration rules.
 */
package com.dorravex.bosch.tdl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorravex.bosch.tdl.util.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file. It calls
		// onUpgrade or onDowngrade when they differ, passing the stored number as oldVersion.
		super(context, "bosch.db", null, DATABASE_VERSION);
	}

	private static final String TAG = DatabaseHelper.class.getSimpleName();
	private static final int DATABASE_VERSION = 3;

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.logDebug(TAG, "Create database");

		HistoryTable.create(db);
		PresetTable.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.logDebug(TAG, String.format("Upgrading database from version %s to %s", oldVersion, newVersion));

		HistoryTable.upgrade(db, oldVersion, newVersion);
		PresetTable.upgrade(db, oldVersion, newVersion);
	}

	/**
	 * This override replaces SQLiteOpenHelper's default, which throws on a downgrade. Both table
	 * downgrade methods are empty, so opening with a lower version keeps the existing schema as it
	 * is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.logDebug(TAG, String.format("Downgrading database from version %s to %s", oldVersion, newVersion));

		HistoryTable.downgrade(db, oldVersion, newVersion);
		PresetTable.downgrade(db, oldVersion, newVersion);
	}

}
