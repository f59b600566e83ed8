package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

public class GameDB extends SQLiteOpenHelper {
	private static final boolean DEBUG = false;
	private static final String TAG = "GameDB";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_FILENAME = "game003.sqlite";

	private static final String DATABASE_PATH = "/data/data/" + DeviceInfo.getPackageName() + "/databases";

	private static GameDB sharedDB = null;

	/**
	 * This is a lazy singleton guarded by the class lock. It holds the application context rather
	 * than the activity.
	 */
	public static synchronized GameDB sharedDB() {
		if (sharedDB == null) {
			createDatabase();
			sharedDB = new GameDB(GameActivity.gameActivity.getApplicationContext());
		}
		return sharedDB;
	}

	private static void createDatabase() {
	}

	private GameDB(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	/**
	 * No tables are created here, so the order_info queries depend on the table already existing
	 * in the database file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugUtil.LogDebug(TAG, "DB onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugUtil.LogDebug(TAG, "DB onUpgrade");
	}

}
