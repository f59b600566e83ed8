package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.minelor.ge.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameoldVersionDB extends SQLiteOpenHelper {
    /**
     * Raising this makes the helper call onUpgrade for files stored with a lower version.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_FILENAME = "game003.sqlite3";
    private static final String TAG = "GameoldVersionDB";
    /**
     * Must match the directory where SQLiteOpenHelper keeps DATABASE_FILENAME, because the file
     * methods here write there directly.
     */
    private static final String DATABASE_PATH = "/data/data/" + DeviceInfo.getPackageName() + "/databases";
    private static final boolean DEBUG = true;
    private static GameoldVersionDB sharedDB = null;
    /**
     * Set by resetDB, which changes the file under the connection the helper is opening.
     */
    private boolean isReplaced = false;

    /**
     * Lazy, synchronized singleton built on the application context. GameActivity.gameActivity
     * must already be set on the first call.
     */
    public static synchronized GameoldVersionDB sharedDB() {
        if (sharedDB == null) {
            sharedDB = new GameoldVersionDB(GameActivity.gameActivity.getApplicationContext());
        }
        return sharedDB;
    }

    private GameoldVersionDB(Context context) {
        super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
    }

    /**
     * After resetDB the helper's connection still reads the old, unlinked file, so it is closed and
     * the file opened again.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if (isReplaced) {
            isReplaced = false;
            db.close();
            db = super.getWritableDatabase();
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugUtil.LogDebug(TAG, "DB onCreate");
        // The helper calls this while it is creating the file, so resetDB replaces that file with
        // the bundled game003 resource, which getWritableDatabase then opens.
        resetDB();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugUtil.LogDebug(TAG, "DB onUpgrade");

        // check old version game003.sqlite3 exist
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT user_id FROM account", new String[0]);
        } catch (SQLiteException e) {
            // An old file without the account table is reset below.
            Log.d(TAG, "no account table");
        }
        if (cursor != null) {
            boolean isWork = cursor.moveToFirst();
            if (isWork && cursor.getCount() > 0) {
                Log.d(TAG,"db is exists");
            } else {
                Log.d(TAG,"db is not exists");
            }
            cursor.close();
        } else {
            resetDB();
        }
    }

    /**
     * Only acts when the file is already there. A successful delete leads to createInitDatabase
     * copying the bundled copy back. A failed delete makes copyDBFile write over the existing file
     * in place. Any exception is logged, not rethrown. Either way getWritableDatabase then opens
     * the file again.
     */
    private void resetDB() {
        Log.d(TAG, "resetDB");
        File f = new File(DATABASE_PATH + "/" + DATABASE_FILENAME);
        try {
            if (f.exists()) {
                Log.d(TAG, "db file exist");
                isReplaced = true;
                boolean isDeleted = f.delete();
                if (isDeleted) {
                    createInitDatabase();
                }
                else
                {
                    copyDBFile();
                }
                Log.d(TAG, "isDeleted:" + isDeleted);
            }
        }catch (Exception e) {
            Log.e(TAG, "cp game003.sqlite to default db path error in onUpgrade");
        }
    }

    private static void copyDBFile() throws IOException, FileNotFoundException {
        String local_path = DATABASE_PATH  +  "/" + DATABASE_FILENAME;
        InputStream myInput = GameActivity.gameActivity.getResources().openRawResource(R.raw.game003);
        FileOutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream( local_path );
            byte[] buf = new byte[8192];
            int len = 0;
            // Copies in 8192-byte chunks until read returns 0 or -1.
            while ((len = myInput.read(buf)) > 0) {
                myOutput.write(buf, 0, len);
            }
        } finally {
            // Closed on an error too.
            if (myOutput != null) {
                myOutput.close();
            }
            myInput.close();
        }
    }

    private static void createInitDatabase() {
        try {
            Log.d("GameDB", "createInitDatabase");
            // check file exist
            String local_path = DATABASE_PATH  +  "/" + DATABASE_FILENAME;
            File path = new File(DATABASE_PATH);
            // mkdir creates only the last directory level.
            if (!path.exists()) {
                path.mkdir();
            }
            File f = new File(local_path);
            // An existing file is never overwritten here.
            if (!f.exists()) {
                Log.d("GameDB", "createInitDatabase copy file");
                copyDBFile();
            }
        } catch (Exception e) {
            Log.e(TAG, "cp game003.sqlite to default db path error");
        }
    }

    public static boolean isDBExists() {
        String local_path = DATABASE_PATH  +  "/" + DATABASE_FILENAME;
        File file = new File(local_path);
        boolean b = file.exists();
        if (b) {
            Log.d(TAG,"is ==  YES");
        }
        return b;
    }

    public static void deleteDB() {
        String local_path = DATABASE_PATH  +  "/" + DATABASE_FILENAME;
        File file = new File(local_path);
        if (file.exists()) {
            file.delete();
            Log.d(TAG,"is ==  YES");
        }
    }
}
