package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the game as a user does, and reads what reached the engine stand-in.
 */
public final class Game {
	/**
	 * External storage stays in one folder for the whole JVM, as on a device: DataUtils keeps its
	 * path in a static final. Robolectric would give each test a new one.
	 */
	private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "external-" + ProcessHandle.current().pid());

	/** Empties external storage and sets its state. */
	public static void storage(String state) {
		deleteRecursively(STORAGE);
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(state);
	}

	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	public static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
	}

	public static ActivityController<GameActivity> launch() {
		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	/** Grants both permissions, mounts storage, launches and waits until startGame has run. */
	public static ActivityController<GameActivity> start() {
		grantPermissions();
		storage(Environment.MEDIA_MOUNTED);
		ActivityController<GameActivity> game = launch();
		waitFor(() -> game.get().mGLView != null);
		return game;
	}

	/**
	 * The dialog that game.showDialog(id) last showed. Robolectric's showDialog only calls
	 * onCreateDialog(int), so the dialog is built here as Android's showDialog builds it.
	 */
	public static AlertDialog shownDialog(GameActivity game, int id) {
		assertEquals(Integer.valueOf(id), shadowOf(game).getLastShownDialogId());
		AlertDialog dialog = (AlertDialog) game.onCreateDialog(id, null);
		dialog.show();
		return dialog;
	}

	/** Clicks a dialog's button, and runs what the click posted. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine stand-in's reports, in order. */
	public static List<String> engineCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Waits until the engine stand-in reported a call that starts with prefix; returns it. */
	public static String awaitEngineCall(String prefix) {
		waitFor(() -> findCall(prefix) != null);
		return findCall(prefix);
	}

	private static String findCall(String prefix) {
		for (String call : engineCalls()) {
			if (call.startsWith(prefix)) {
				return call;
			}
		}
		return null;
	}

	/** Runs the main looper, its clock 10 ms a step, until done holds; 10 s at most. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
