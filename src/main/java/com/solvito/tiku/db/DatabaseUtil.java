/*
 * Stores one row per vodId in the live_vod table of tiku.db, holding a status string and a local
 * path. queryByVodId reads that row into a LiveVod, and UpdateVodId writes it back, replacing the
 * whole row when the vodId already exists.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 类描述: 应用数据库，按 vodId 保存录制件的下载状态
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	private static final String TABLE = "live_vod";

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vodId is the primary key, which is what lets CONFLICT_REPLACE in UpdateVodId find and
		// overwrite an existing row instead of adding a second one.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 查询录制件，没有记录时返回空字段的 LiveVod
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod bean = new LiveVod();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "status", "localPath" }, "vodId=?",
				new String[] { vodId }, null, null, null);
		// With no matching row the bean keeps LiveVod's empty-string defaults, so callers get ""
		// rather than null for an unknown vodId.
		if (cursor.moveToFirst()) {
			bean.status = cursor.getString(0);
			bean.localPath = cursor.getString(1);
		}
		cursor.close();
		return bean;
	}

	/**
	 * 保存录制件的状态和本地路径，没有记录时新增
	 */
	public void UpdateVodId(LiveVod bean, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", bean.status);
		values.put("localPath", bean.localPath);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
