/*
 * Defines the presets table, where each row is a named preset with its frequency and configuration
 * items stored as JSON text. upgrade() calls create() for any database at version 2 or lower.
 */
package com.dorravex.bosch.tdl.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PresetTable implements BaseColumns {

	public static void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append("presets");
		sql.append(" (");
		sql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("tdl_preset_name").append(" TEXT, ");
		sql.append("frequency").append(" TEXT, ");
		sql.append("configuration_items").append(" TEXT, ");
		// Holds epoch milliseconds from System.currentTimeMillis, as written by PresetDao.
		sql.append("timestamp_create").append(" INTEGER");
		sql.append(");");

		// The statement has no IF NOT EXISTS, so it fails if presets already exists. Callers must
		// run it only on a database that lacks the table.
		db.execSQL(sql.toString());
	}

	static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 2) {
			// the presets table does not exist before version 3: create it
			create(db);
		}
	}

	static void downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
