package com.dorravex.bosch.tdl.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class HistoryTable implements BaseColumns {

	public static void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append("history");
		sql.append(" (");
		// _ID comes from BaseColumns as "_id". AUTOINCREMENT keeps the ids of deleted rows from
		// being handed out again.
		sql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("folder_name").append(" TEXT, ");
		sql.append("display_name").append(" TEXT, ");
		sql.append("has_violation").append(" INTEGER, ");
		sql.append("timestamp_create").append(" INTEGER, ");
		sql.append("new_yn").append(" INTEGER, ");
		sql.append("delete_yn").append(" INTEGER, ");
		sql.append("data_uploaded").append(" INTEGER");
		sql.append(");");

		db.execSQL(sql.toString());
	}

	static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			// version 1 tables lack the data_uploaded column
			Cursor cursor = db.rawQuery("PRAGMA table_info(history)", null);
			cursor.moveToFirst();
			if (cursor.getCount() == 7) {
				db.execSQL("ALTER TABLE history ADD COLUMN data_uploaded INTEGER");
			}
			cursor.close();
		}
	}

	static void downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
}
