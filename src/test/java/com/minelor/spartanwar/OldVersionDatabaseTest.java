package com.minelor.spartanwar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelor.spartanwar.utils.db.DatabaseUtils;
import com.minelor.spartanwar.utils.db.GameoldVersionDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The old version's account database, copied from res/raw/game003, and the cursor helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class OldVersionDatabaseTest {
	private static final String NAME = "game003.sqlite3";

	@Test
	public void oldDatabaseIsCreatedFromTheBundledCopyAndItsAccountsRead() throws Exception {
		GameActivity game = Game.start().get();
		// GameoldVersionDB works in /data/data/<package>/databases, the helper's folder on a device;
		// here the helper's folder is elsewhere, so that path is linked to it while the test runs.
		Path folder = game.getDatabasePath(NAME).getParentFile().toPath();
		Path devicePath = Paths.get("/data/data", game.getPackageName(), "databases");
		Files.createDirectories(folder);
		Files.createDirectories(devicePath.getParent());
		Files.deleteIfExists(devicePath);
		Files.createSymbolicLink(devicePath, folder);
		try {
			assertFalse(DatabaseUtils.isFileExists(NAME));
			// the first open reads the bundled copy at once
			SQLiteDatabase created = DatabaseUtils.createDB(NAME);
			assertTrue(DatabaseUtils.isFileExists(NAME));
			assertEquals(0, DatabaseUtils.executeQuery().length);

			GameoldVersionDB.sharedDB().getWritableDatabase().execSQL("INSERT INTO account VALUES (?, ?, ?, ?)",
					new Object[] {"ann", "secret", "7", "s1"});
			assertArrayEquals(new String[] {"ann\u0001secret\u00017\u0001s1\u0001"}, DatabaseUtils.executeQuery());

			DatabaseUtils.closeDB(created);
			DatabaseUtils.deleteDB(NAME);
			assertFalse(DatabaseUtils.isFileExists(NAME));

			// an older file without the account table is reset to the bundled copy
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(folder.resolve(NAME).toFile(), null);
			old.execSQL("CREATE TABLE note (text TEXT)");
			old.setVersion(6);
			old.close();
			assertEquals(0, DatabaseUtils.executeQuery().length);
		} finally {
			Files.delete(devicePath);
		}
	}

	@Test
	public void cursorHelpersReadColumnsAndAnswerMinusOneOrNullForAMissingColumnOrCursor() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE account (username TEXT, user_id INTEGER)");
		db.execSQL("INSERT INTO account VALUES (?, ?)", new Object[] {"ann", 7});
		Cursor cursor = db.rawQuery("SELECT * FROM account", null);

		assertTrue(DatabaseUtils.moveCursorNext(cursor));
		assertEquals("ann", DatabaseUtils.getColumeString(cursor, "username"));
		assertEquals(7, DatabaseUtils.getColumeInt(cursor, "user_id"));
		assertEquals(7L, DatabaseUtils.getColumelong(cursor, "user_id"));
		assertNull(DatabaseUtils.getColumeString(cursor, "missing"));
		assertEquals(-1, DatabaseUtils.getColumeInt(cursor, "missing"));
		assertEquals(-1L, DatabaseUtils.getColumelong(cursor, "missing"));
		assertFalse(DatabaseUtils.moveCursorNext(cursor));
		DatabaseUtils.closeCursor(cursor);
		assertTrue(cursor.isClosed());

		assertFalse(DatabaseUtils.moveCursorNext(null));
		assertNull(DatabaseUtils.getColumeString(null, "username"));
		assertEquals(-1, DatabaseUtils.getColumeInt(null, "user_id"));
		assertEquals(-1L, DatabaseUtils.getColumelong(null, "user_id"));
		DatabaseUtils.closeCursor(null);
		DatabaseUtils.closeDB(null);
		DatabaseUtils.closeDB(db);
		assertFalse(db.isOpen());
	}
}
