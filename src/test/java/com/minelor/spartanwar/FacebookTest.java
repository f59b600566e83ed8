/*
 * Calls SocialUtils' Facebook entry points the way the engine does, then checks the reports logged
 * under the Engine tag and the current AccessToken. Login and share open a Facebook activity.
 * answer() takes that activity as the next one started for a result, checks its action and sends a
 * result back. Friends and the account check work from the current token and open no activity.
 * Each test starts with no current token.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.minelor.spartanwar.utils.social.SocialUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Facebook login, friends, share and the account check, each called as the engine calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Before
	public void noCurrentToken() {
		AccessToken.setCurrentAccessToken(null);
	}

	private static AccessToken token(long lifetime, String... permissions) {
		// The token is for user 1001 and expires lifetime milliseconds from now; a negative
		// lifetime gives a token that has already expired.
		return new AccessToken("tok", "app", "1001", Arrays.asList(permissions), new Date(System.currentTimeMillis() + lifetime));
	}

	/** The Facebook activity the game started, answered with resultCode and data. */
	private static void answer(GameActivity game, String action, int resultCode, Intent data) {
		// Takes the activity off the queue of activities started for a result, so each call
		// answers the next one in order.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		shadowOf(game).receiveResult(started.intent, resultCode, data);
	}

	@Test
	public void loginReachesTheEngineWithTheUserAndTokenAndMakesTheTokenCurrent() {
		GameActivity game = Game.start().get();
		SocialUtils.FaceBookLogin();

		// The engine call carries true, then the user id and token, with the last two fields
		// empty.
		answer(game, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra("user_id", "1001")
				.putExtra("token", "tok").putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList("user_friends"))));
		assertEquals("SocialUtils.onFBLoginSuccess(true, 1001, tok, , )", Game.awaitEngineCall("SocialUtils.onFBLoginSuccess"));
		assertEquals("tok", AccessToken.getCurrentAccessToken().getToken());
	}

	@Test
	public void cancelledOrFailedLoginReachesTheEngineAsFailure() {
		GameActivity game = Game.start().get();
		SocialUtils.FaceBookLogin();
		answer(game, LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		SocialUtils.FaceBookLogin();
		// A cancel and an error result both count as a failure.
		answer(game, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra("error", "network"));

		// Waits until both reports have arrived before counting the exact failure strings.
		Game.waitFor(() -> Game.engineCalls().stream().filter(c -> c.startsWith("SocialUtils.onFBLogin")).count() == 2);
		assertEquals(2, Collections.frequency(Game.engineCalls(), "SocialUtils.onFBLoginSuccess(false, , , , )"));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void friendsReachTheEngineAsIdNameUrlListWithoutAskingToLogInAgain() throws Exception {
		GameActivity game = Game.start().get();
		AccessToken.setCurrentAccessToken(token(60_000, "user_friends"));
		// The second friend has no picture.
		GraphRequest.setFriends(new JSONArray(
				"[{\"id\":\"12\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"p\"}}},{\"id\":\"34\",\"name\":\"Bob\"}]"));

		SocialUtils.getFBInviableFriends();
		// Each friend is id~~name~~url~~ followed by |||, and a missing picture leaves the url
		// empty.
		assertEquals("SocialUtils.onGetFBFriendsSuccess(true, 12~~Ann~~p~~|||34~~Bob~~|||)",
				Game.awaitEngineCall("SocialUtils.onGetFBFriends"));
		// The token already holds user_friends, so no login activity is opened.
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		// a request that fails (no token) reaches the engine as a failure
		ShadowLog.clear();
		// The log was cleared just above, so the await below returns this failure rather than the
		// earlier success.
		AccessToken.setCurrentAccessToken(null);
		SocialUtils.getFBInviableFriends();
		assertEquals("SocialUtils.onGetFBFriendsSuccess(false, )", Game.awaitEngineCall("SocialUtils.onGetFBFriends"));
	}

	@Test
	public void shareDialogResultReachesTheEngineAndOtherMethodsGoThroughTheApi() {
		GameActivity game = Game.start().get();
		AccessToken.setCurrentAccessToken(token(60_000, "publish_actions"));

		// Type 1 goes through ShareDialog and reports 1 on RESULT_OK and 0 on a cancel.
		SocialUtils.FacebookShare(1, "title", "message", "caption", "desc", "http://img", "http://click");
		answer(game, ShareDialog.ACTION_SHARE, Activity.RESULT_OK, new Intent().putExtra("post_id", "9"));
		assertEquals("SocialUtils.onFBShareSuccess(1)", Game.awaitEngineCall("SocialUtils.onFBShareSuccess"));
		// Clearing the log keeps the first report from answering the second await.
		ShadowLog.clear();
		SocialUtils.FacebookShare(1, "title", "message", "caption", "desc", "http://img", "http://click");
		answer(game, ShareDialog.ACTION_SHARE, Activity.RESULT_CANCELED, null);
		assertEquals("SocialUtils.onFBShareSuccess(0)", Game.awaitEngineCall("SocialUtils.onFBShareSuccess"));

		// Type 2 opens no activity and posts through the share API with the click url.
		SocialUtils.FacebookShare(2, "title", "message", "caption", "desc", "http://img", "http://click");
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals("share http://click", ShadowLog.getLogsForTag("ShareApi").get(0).msg);
	}

	@Test
	public void accountIsAvailableOnlyWithACurrentUnexpiredToken() {
		Game.start();
		assertFalse(SocialUtils.HasAvailableFacebookAccount());
		// A token that has expired still answers false; only the unexpired one below answers true.
		AccessToken.setCurrentAccessToken(token(-1000));
		assertFalse(SocialUtils.HasAvailableFacebookAccount());
		AccessToken.setCurrentAccessToken(token(60_000));
		assertTrue(SocialUtils.HasAvailableFacebookAccount());
	}
}
