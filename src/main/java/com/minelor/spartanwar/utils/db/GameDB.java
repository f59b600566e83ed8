package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.File;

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

	/**
	 * Leaves the order_info table in the file that the helper opens. Columns that an INSERT leaves
	 * out get their defaults, so a new order is open and unsucceeded, stamped with its creation time.
	 */
	private static void createDatabase() {
		File file = GameActivity.gameActivity.getDatabasePath(DATABASE_FILENAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS order_info (order_id TEXT, item_id TEXT, user_name TEXT, "
				+ "payment_channel INTEGER, item_name TEXT, serial_num TEXT, is_closed INTEGER NOT NULL DEFAULT 0, "
				+ "close_date TEXT, is_succeeded INTEGER NOT NULL DEFAULT 0, create_date TEXT DEFAULT CURRENT_TIMESTAMP)");
		db.close();
	}

	private GameDB(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	/**
	 * The order_info table is already in the file: createDatabase made it before the helper opened
	 * it.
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
