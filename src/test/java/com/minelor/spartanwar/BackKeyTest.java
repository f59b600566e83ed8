/*
 * Runs the whole exit path in one test: the back key, the exit dialog's title, its yes button,
 * then the activity's destruction, which clears the static state and kills the process.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.TextView;

import com.minelor.ge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/**
 * The back key, the exit dialog and the release of everything. A class of its own: onDestroy
 * clears the static state that every other test needs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

	@Test
	public void backKeyTheEngineLeavesShowsTheExitDialogWhoseYesReleasesEverything() {
		ActivityController<GameActivity> controller = Game.start();
		GameActivity game = controller.get();

		game.onBackPressed();
		// The back key is offered to the engine first.
		assertTrue(Game.engineCalls().contains("CommonUtils.onBackPressed()"));
		AlertDialog exit = Game.shownDialog(game, GameActivity.DIALOG_EXIT_GAME);
		assertEquals(game.getString(R.string.dialog_msg_exit_game),
				((TextView) shadowOf(exit).getCustomTitleView()).getText().toString());
		// Yes finishes the activity but destroys nothing yet.
		Game.click(exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());

		// Destroying after finishing is what clears the statics and kills the process.
		controller.pause().stop().destroy();
		assertNull(GameActivity.gameActivity);
		assertNull(GameActivity.gameHandler);
		assertNull(game.mGLView);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
