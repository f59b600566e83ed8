package com.minelor.spartanwar.utils.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.minelor.spartanwar.GameActivity;

public class DatabaseUtils {

	private static final String TAG = "DatabaseUtils";
	private static final boolean DEBUG = true;
	
	
	public static void init() {
		initJNI();
	}
	
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			public void run() {
				releaseJNI();
			}});
	}
	
	// =========================
	// Methods for the current version
	// =========================
	public static boolean openDB(SQLiteDatabase db) {
		Log.d(TAG, "openDB");
		return true;
	}
	
	// =========================
	// Methods for the old version
	// =========================
	public static void activeOldDB() {
		GameoldVersionDB.sharedDB().getWritableDatabase();
	}
	
	public static boolean isFileExists(String fileName) {
		return GameoldVersionDB.isDBExists();
	}
	
	public static void deleteDB(String fileName) {
		Log.d(TAG, "deleteDB");
		GameoldVersionDB.deleteDB();
	}
	
	public static SQLiteDatabase createDB(String fileName) {
		Log.d(TAG, "createDB");
		return GameoldVersionDB.sharedDB().getWritableDatabase();
	}
	
	// =========================
	// Methods for operating the database
	// =========================
	public static boolean moveCursorNext(Cursor cursor) {
		Log.d(TAG, "moveCursorNext");
		boolean res = false;
		if (cursor != null) {
			res = cursor.moveToNext();
			Log.d(TAG, "res: " + res);
		}
		
		Log.d(TAG, "moveCursorNext end");
		return res;
	}
	
	public static long getColumelong(Cursor cursor, String columeName) {
		Log.d(TAG, "getColumelong");
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(columeName);
			if (columnIndex != -1) {
				return cursor.getLong(columnIndex);
			}
			Log.d(TAG, "Error columu is not exists. " + columeName);
		}
		Log.d(TAG, "cursor is null." + columeName);
		return -1;
	}
	
	public static String getColumeString(Cursor cursor, String columeName) {
		Log.d(TAG, "getColumeString");
		String res = null;
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(columeName);
			if (columnIndex != -1) {
				res = cursor.getString(columnIndex);
			} else {
				Log.d(TAG, "Error columu is not exists. " + columeName);
			}
		} else {
			Log.d(TAG, "cursor is null." + columeName);
		}
		Log.d(TAG, "getColumeString end");
		return res;
	}
	
	public static int getColumeInt(Cursor cursor, String columeName) {
		Log.d(TAG, "getColumeInt");
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(columeName);
			if (columnIndex != -1) {
				return cursor.getInt(columnIndex);
			}
			Log.d(TAG, "Error columu is not exists. " + columeName);
		}
		Log.d(TAG, "cursor is null." + columeName);
		return -1;
	}
	
	public static void closeCursor(Cursor cursor) {
		Log.d(TAG, "closeCursor");
		if (cursor != null) {
			cursor.close();
		} else {
			Log.d(TAG, "close cursor cursor is null");
		}
		Log.d(TAG, "closeCursor end");
	}
	
	public static void closeDB(SQLiteDatabase db) {
		Log.d(TAG, "closeDB");
		if (db != null) {
			db.close();
		} else {
			Log.d(TAG, "close db db is null");
		}
	}
	
	public static String getPassword(String account) {
		Log.d(TAG, "getPassword");
		
		return "";
	}
	public static String[] executeQuery() {
		Log.d(TAG, "executeQuery");
		String sql = "select * from account";
		SQLiteDatabase db = GameoldVersionDB.sharedDB().getWritableDatabase();
		String[] res;
		if (db == null) {
			res = new String[0];
		} else {
			Cursor cursor = db.rawQuery(sql, new String[]{});
			if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0) {
				res = new String[0];
			} else {
				res = new String[cursor.getCount()];
				do{
					// Fields are separated by the \u0001 character
					StringBuffer data = new StringBuffer();
					String userName = cursor.getString(cursor.getColumnIndex("username"));
					String password = cursor.getString(cursor.getColumnIndex("password"));
					String userId = cursor.getString(cursor.getColumnIndex("user_id"));
					String serverId = cursor.getString(cursor.getColumnIndex("server_id"));
					data.append(userName);
					data.append("\u0001");
					data.append(password);
					data.append("\u0001");
					data.append(userId);
					data.append("\u0001");
					data.append(serverId);
					data.append("\u0001");
					res[cursor.getPosition()] = data.toString();
				}while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}
	
	private static native void initJNI();
	private static native void releaseJNI();
}
