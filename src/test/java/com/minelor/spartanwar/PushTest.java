/*
 * Robolectric tests of push handling. A local HTTPS server answers every request under /gcm/ with
 * 200 and records it in gateway as "method path udid body". Each test starts the game through
 * Game, then hands intents straight to GCMIntentService through deliver. It then checks the
 * recorded requests, the registrar state, dialogs, started activities and posted notifications.
 * Static flags on GCMIntentService carry over between tests, so setup and some tests reset them
 * first.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.ge.R;
import com.minelor.spartanwar.google.gcm.GCMMessageActivity;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * Push registration through the gateway, pushed messages and GCM errors. The test
 * plays the push gateway over HTTPS on 127.0.0.1:443 (the hosts file maps its name there), with the key
 * pair the build made, which the test JVMs trust.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The Robolectric application; shadowOf(app) is where the tests read the services and
	 * activities that the game started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** What reached the gateway: "path udid body" */
	private final List<String> gateway = new CopyOnWriteArrayList<>();
	/**
	 * A new server is made for each test in playTheGateway and stopped in stopTheGateway, so port
	 * 443 is free again for the next test.
	 */
	private HttpsServer server;

	@Before
	public void playTheGateway() throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		// The server takes its certificate from the JVM's default SSL context, so that context
		// must hold the key pair the clients trust.
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		// A context path matches every path that begins with it, so this one handler serves both
		// register.json and unregister.json.
		server.createContext("/gcm/", exchange -> {
			try (InputStream body = exchange.getRequestBody()) {
				// A registration is recorded as, for example, "POST /gcm/register.json device-1
				// register_id=…"; a request without a udid header records "null" in that place.
				gateway.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
						+ exchange.getRequestHeaders().getFirst("udid") + " " + new String(body.readAllBytes(), "UTF-8"));
			}
			// A length of -1 means no response body, and close ends the exchange so the client
			// gets its answer.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// This ANDROID_ID is the udid that the assertions expect to find in each gateway request.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// A static flag that a muting test would otherwise leave set for the tests after it.
		GCMIntentService.isAlertMute = false;
	}

	@After
	public void stopTheGateway() {
		server.stop(0);
	}

	private static void deliver(Intent intent) {
		// Builds a fresh service for each intent; handleIntent runs its work on the test thread
		// before returning.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	/**
	 * Text and url travel as URL-encoded Base64 of their UTF-8 bytes, and a null leaves that extra
	 * out. Base64 output can contain '+', '/' and '=', which URLEncoder turns into %2B, %2F and
	 * %3D, so the service has to URL-decode before it Base64-decodes.
	 */
	private static Intent message(String project, String text, String url, String needAlert) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("project", project);
		if (text != null) {
			intent.putExtra("message", URLEncoder.encode(Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8"));
		}
		if (url != null) {
			intent.putExtra("url", URLEncoder.encode(Base64.encodeToString(url.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8"));
		}
		// A null needAlert still puts the key, with a null value.
		return intent.putExtra("need_alert", needAlert);
	}

	@Test
	public void startRegistersWithGcmThenOnTheGatewayOnce() throws Exception {
		// Starting the game asks GCM to register; the service intent it starts carries the
		// registration_id used below.
		Game.start();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		String regId = registration.getStringExtra("registration_id");

		deliver(registration);
		// The gateway call ends off the test thread, so the test polls until the registrar records
		// the device as registered on the server.
		Game.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(1, gateway.size());
		String request = gateway.get(0);
		assertTrue(request, request.startsWith("POST /gcm/register.json device-1 "));
		for (String param : new String[] {"register_id=" + regId, "language=en", "locale=US", "project=ge_evolved"}) {
			assertTrue(request, request.contains(param));
		}
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));

		// Registering again once registered must neither start GCM nor call the gateway. The 200
		// ms sleep gives a stray request time to arrive before the count is checked.
		shadowOf(app).clearStartedServices();
		GCMUtils.registerGCMService(app);
		Thread.sleep(200);
		assertEquals(1, gateway.size());
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
	}

	@Test
	public void unregisteredDeviceLeavesTheGatewayOnlyWhileOnIt() throws Exception {
		Game.start();
		// Marks the device as on the gateway so that the unregistration is sent. After it is sent,
		// the flag is false, so the second delivery sends nothing and the count stays 1.
		GCMRegistrar.setRegisteredOnServer(app, true);
		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x");

		deliver(unregistered);
		assertEquals(1, gateway.size());
		assertTrue(gateway.get(0).startsWith("POST /gcm/unregister.json device-1 "));
		assertTrue(gateway.get(0).contains("project=ge_evolved"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		deliver(unregistered);
		assertEquals(1, gateway.size());
	}

	@Test
	public void messageWhileTheGameIsInFrontShowsAnInGameDialogWhoseButtonOpensTheUrl() throws Exception {
		Game.start();
		// The '+' in the text must come back unchanged, which holds only if each encoding layer is
		// undone once and in order.
		deliver(message("ge_evolved", "Fleet+ready", "http://example.org/news?a=1", null));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Fleet+ready", shadowOf(dialog).getMessage().toString());
		Game.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://example.org/news?a=1"), browser.getData());
		assertTrue(GCMIntentService.hasReceivedMsg);
	}

	@Test
	public void messageInTheBackgroundOpensTheAlertActivityWhenAskedElsePostsANotification() throws Exception {
		ActivityController<GameActivity> game = Game.start();
		// Pausing and stopping puts the game in the background, where messages go to the alert
		// activity or to a notification.
		game.pause().stop();

		// An upper-case "TRUE" still opens the alert activity; "false" and a missing need_alert
		// both post a notification instead.
		deliver(message("ge_evolved", "Attack at dawn", null, "TRUE"));
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(GCMMessageActivity.class.getName(), alert.getComponent().getClassName());
		Robolectric.buildActivity(GCMMessageActivity.class, alert).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Attack at dawn", shadowOf(dialog).getMessage().toString());
		Game.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());

		deliver(message("ge_evolved", "Shield down", "http://example.org/s", "false"));
		deliver(message("ge_evolved", "Come back", null, null));
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(2, posted.size());
		assertEquals("Shield down", shadowOf(posted.get(0)).getContentText().toString());
		// A notification with a url opens that url when tapped; one without a url opens
		// GameActivity.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(Uri.parse("http://example.org/s"), tap.getData());
		assertEquals(GameActivity.class.getName(), shadowOf(posted.get(1).contentIntent).getSavedIntent().getComponent()
				.getClassName());
	}

	@Test
	public void messagesForAnotherProjectOrWithoutTextAreDropped() throws Exception {
		ActivityController<GameActivity> game = Game.start();
		game.pause().stop();
		// Cleared here so that the final assertion shows that neither dropped message set it.
		GCMIntentService.hasReceivedMsg = false;

		// One message is for a different project and one has no text; neither may start an
		// activity or post a notification.
		deliver(message("other_game", "Not for us", null, "true"));
		deliver(message("ge_evolved", null, "http://example.org", "true"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.isEmpty());
		assertFalse(GCMIntentService.hasReceivedMsg);
	}

	@Test
	public void gcmErrorsShowDialogs8And9WhoseOkOpensSettingsUntilMuted() {
		GameActivity game = Game.start().get();
		// The same intent is reused, and each putExtra replaces the earlier "error" value.
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");

		deliver(error.putExtra("error", "ACCOUNT_MISSING"));
		// Dialog 8 appears only after the service's error reaches the activity, so the test polls
		// for it.
		Game.waitFor(() -> Integer.valueOf(8).equals(shadowOf(game).getLastShownDialogId()));
		AlertDialog dialog = Game.shownDialog(game, GameActivity.DIALOG_GCM_ERROR_ACCOUNT_MISSING);
		assertEquals(game.getString(R.string.dialog_msg_gcm_error_account_missing), shadowOf(dialog).getMessage().toString());
		Game.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(app).getNextStartedActivity().getAction());

		deliver(error.putExtra("error", "AUTHENTICATION_FAILED"));
		dialog = Game.shownDialog(game, GameActivity.DIALOG_GCM_ERROR_AUTHENTICATION_FAILED);
		Game.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// The negative button mutes GCM alerts, so the next ACCOUNT_MISSING shows nothing. After
		// the main looper is idled, the last dialog shown is still the authentication-failed one.
		Game.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		deliver(error.putExtra("error", "ACCOUNT_MISSING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(GameActivity.DIALOG_GCM_ERROR_AUTHENTICATION_FAILED), shadowOf(game).getLastShownDialogId());
	}
}
