/*
 * Wraps SQLite access. insert and update each open a writable database through AppDatabase,
 * convert a Map into ContentValues, and close the database in finally even when the call throws.
 * query instead runs raw SQL on a database the caller has opened, so the caller must close both
 * that database and the Cursor.
 */
package com.galdaro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * 本地数据库操作类
 */
public class LiteSql {

	public static SQLiteDatabase getDatabase(Context context) {
		return new AppDatabase(context).getWritableDatabase();
	}

	public static Cursor query(Context context, String sql, SQLiteDatabase db) {
		return db.rawQuery(sql, null);
	}

	public static long insert(Context context, Map map, String table) {
		SQLiteDatabase db = getDatabase(context);
		try {
			return db.insert(table, null, getValues(map));
		} finally {
			db.close();
		}
	}

	public static int update(Context context, String table, String where, Map map, String... whereArgs) {
		SQLiteDatabase db = getDatabase(context);
		try {
			return db.update(table, getValues(map), where, whereArgs);
		} finally {
			db.close();
		}
	}

	/**
	 * 更新where条件匹配的记录，没有则新增
	 */
	public static void saveOrUpdate(Context context, String table, String where, Map map) {
		// Opens the database twice: update runs first, and only when it matches zero rows is the
		// same map inserted as a new row.
		if (update(context, table, where, map) == 0) {
			insert(context, map, table);
		}
	}

	private static ContentValues getValues(Map map) {
		ContentValues cv = new ContentValues();
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			// Every Number, including a Double, is stored as its long value, so 1.5 is stored as
			// 1; other non-null values are stored as their toString text.
			if (value instanceof Number) {
				cv.put(key.toString(), ((Number) value).longValue());
			} else {
				cv.put(key.toString(), value == null ? null : value.toString());
			}
		}
		return cv;
	}
}
