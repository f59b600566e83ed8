package com.minelor.spartanwar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * Leaving through a start failure's dialog, before the game started, releases what
 * there is. A class of its own: onDestroy clears the static state that every other test needs.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitBeforeStartTest {

	@Test
	public void okOnAStartFailureReleasesWhatWasSetUpAndEndsTheProcess() {
		Game.grantPermissions();
		Game.storage(Environment.MEDIA_UNMOUNTED);
		ActivityController<GameActivity> controller = Game.launch();
		Game.click(Game.shownDialog(controller.get(), GameActivity.DIALOG_NEED_MOUNT_SD), DialogInterface.BUTTON_POSITIVE);

		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
