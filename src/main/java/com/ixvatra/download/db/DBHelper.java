/*
 * Creates the download table on first open and, on any version change, drops and recreates it, so
 * an upgrade loses every stored row.
 */
package com.ixvatra.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens download.db with the one table download that GameDBManager reads and writes. game_id is
 * unique, so a second INSERT OR IGNORE of the same game is ignored.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An insert that omits percent gets 0; AUTOINCREMENT keeps _id values from being reused
		// after rows are deleted.
		db.execSQL("CREATE TABLE download ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "game_id INTEGER NOT NULL UNIQUE, "
				+ "game_name TEXT, pck_name TEXT, game_url TEXT, icon_url TEXT, cfg_url TEXT, "
				+ "game_path TEXT, icon_path TEXT, cfg_path TEXT, data_store TEXT, "
				+ "percent INTEGER DEFAULT 0, state INTEGER, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS download");
		onCreate(db);
	}
}
