/*
 * Robolectric tests of GameActivity start-up, driven through Game. A first launch shows a progress
 * dialog while data is unzipped to external storage, records the unzip in DataUtils preferences,
 * then adds the GL view and initialises the native engine classes; a second launch skips all of
 * this. The tests also cover the permission-denied dialogs and the dialogs for unmounted storage
 * and a failed unzip. The last two must be set up through Game before launch, because the activity
 * checks storage as it starts.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.minelor.ge.R;
import com.minelor.spartanwar.utils.data.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Starting the game, a permission denied, and the start failures.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
	/**
	 * The runtime permissions, in the order the activity requests them; assertArrayEquals compares
	 * that order, and index 0 is the storage permission.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE};

	@Test
	public void firstLaunchUnzipsTheDataThenStartsTheEngineAndSecondStartsAtOnce() throws Exception {
		GameActivity first = Game.start().get();

		// The first dialog shown is the unzip progress, and it has already closed when start
		// returns.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertFalse(progress.isShowing());
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"minelor/galaxy_empire/AppOriginalData/Android/data/readme.txt").isFile());
		// The flag and the stored version code let a later launch of the same version skip the
		// unzip.
		assertTrue(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
		assertEquals(first.getPackageManager().getPackageInfo(first.getPackageName(), 0).versionCode,
				DataUtils.getSharedPreferences().getInt(DataUtils.KEY_CURRENT_VERSION, -1));
		assertSame(first.mGLView, first.getGameLayout().getChildAt(0));
		List<String> calls = Game.engineCalls();
		assertTrue(calls.containsAll(Arrays.asList("DeviceInfo.initJNI()", "CommonUtils.initJNI()",
				"ExtHttpConnection.initJNI()", "NotificationUtils.initJNI()", "NetUtils.initJNI()", "VideoEngine.initJNI()",
				"AudioEngine.initJNI()", "TextInput.initJNI()", "DatabaseUtils.initJNI()", "StoreUtils.initJNI()",
				"SocialUtils.initJNI()", "HelpShiftUtils.initJNI()")));
		// The engine is resumed only after all of the init calls.
		assertEquals("CommonUtils.onLuaResume()", calls.get(calls.size() - 1));

		// A second launch shows no new dialog, because the data is already unzipped and there is
		// no progress dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		GameActivity second = Game.launch().get();
		assertNotNull(second.mGLView);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void deniedPermissionOffersRetryWhileARationaleMayShowElseOnlyExit() {
		GameActivity game = Game.launch().get();
		assertArrayEquals(PERMISSIONS, shadowOf(game).getLastRequestedPermission().requestedPermissions);
		// Storage denied and phone state granted.
		int[] storageDenied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};

		// an interrupted request answers with empty arrays: nothing was granted
		game.onRequestPermissionsResult(124, new String[0], new int[0]);
		// With empty arrays nothing counts as granted, so the dialog also names phone state, and
		// no GL view is made.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("phone state"));
		assertNull(game.mGLView);

		// While a rationale may still be shown, the dialog offers a retry, and its positive button
		// requests the permissions again as a new request.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
		game.onRequestPermissionsResult(124, PERMISSIONS, storageDenied);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_cant_run_canretry, " external storage "),
				shadowOf(dialog).getMessage().toString());
		Object firstRequest = shadowOf(game).getLastRequestedPermission();
		Game.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertNotSame(firstRequest, shadowOf(game).getLastRequestedPermission());
		assertFalse(game.isFinishing());

		// Without a rationale the dialog only lets the player exit: the negative button is hidden,
		// and the positive button finishes the activity.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], false);
		game.onRequestPermissionsResult(124, PERMISSIONS, storageDenied);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_cant_run, " external storage "),
				shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		Game.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void unmountedStorageShowsDialog2AndOkFinishes() {
		Game.grantPermissions();
		Game.storage(Environment.MEDIA_UNMOUNTED);
		GameActivity game = Game.launch().get();

		assertFailureDialogFinishes(game, GameActivity.DIALOG_NEED_MOUNT_SD, R.string.dialog_msg_need_mount_sd);
	}

	@Test
	public void failingUnzipShowsDialog4AndOkFinishes() throws Exception {
		Game.grantPermissions();
		Game.storage(Environment.MEDIA_MOUNTED);
		// a file where the data's folder must go
		assertTrue(new File(Environment.getExternalStorageDirectory(), "minelor").createNewFile());
		GameActivity game = Game.launch().get();
		// The unzip fails off the main thread, so the test waits for the progress dialog to close.
		Game.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		assertFailureDialogFinishes(game, GameActivity.DIALOG_UNZIP_FAILED, R.string.dialog_msg_unzip_failed);
		// A default of true makes this check prove that false was stored, not merely that the key
		// is missing.
		assertFalse(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, true));
	}

	/**
	 * Checks that the dialog with this id shows the expected message and that the activity
	 * finishes only after OK is clicked.
	 */
	private static void assertFailureDialogFinishes(GameActivity game, int dialogId, int messageId) {
		AlertDialog dialog = Game.shownDialog(game, dialogId);
		assertEquals(game.getString(messageId), shadowOf(dialog).getMessage().toString());
		assertFalse(game.isFinishing());
		Game.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}
}
