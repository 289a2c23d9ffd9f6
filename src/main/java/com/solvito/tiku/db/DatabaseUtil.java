/*
 * Keeps one download record per recorded-lecture id in a single SQLite table. queryByVodId reads a
 * row back as a LiveVod, and UpdateVodId writes one with an insert that replaces any row with the
 * same id. The helper opens "tiku.db" on the first read or write, and onCreate makes the table
 * only when the file is new.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's SQLite database of recorded-lecture (VOD) downloads, one row per vodId.
 */
public class DatabaseUtil {

	private final SQLiteOpenHelper helper;

	public DatabaseUtil(Context context) {
		helper = new SQLiteOpenHelper(context, "tiku.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// vodId is the primary key, so the replacing insert in UpdateVodId leaves at most
				// one row per id.
				db.execSQL("CREATE TABLE live_vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The stored record, or one whose fields are empty strings when none is stored. */
	public LiveVod queryByVodId(String vodId) {
		// Starts from LiveVod's empty-string defaults, so an id with no row gives status "" rather
		// than null.
		LiveVod vod = new LiveVod();
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT status, localPath FROM live_vod WHERE vodId = ?", new String[] { vodId });
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/** Writes status and localPath for vodId, inserting the row when there is none. */
	public void UpdateVodId(LiveVod vodBean, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vodBean.status);
		values.put("localPath", vodBean.localPath);
		// CONFLICT_REPLACE drops any row with this vodId before inserting, so both columns are
		// overwritten together, even one the caller left unchanged.
		helper.getWritableDatabase().insertWithOnConflict("live_vod", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
