/*
 * Drives the game's in-app purchases against a BillingStoreStandIn that is bound in place of the
 * Play billing service. It checks what reaches the engine log, which dialogs are shown and what
 * the store still owns. startWithStore registers the binding and waits for the inventory query.
 * leavePurchaseScreen then replays the purchase screen's saved answer into onActivityResult. A
 * purchase is only paid if payNextPurchase is called before the buy, and ownedCount asks the store
 * directly what is left unconsumed.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingStoreStandIn;
import com.minelor.spartanwar.utils.store.StoreUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * In-app purchase through Play billing v3, against the stand-in store.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BillingStoreStandIn store;

	public BillingTest() throws Exception {
		// JUnit builds a new instance for each test, so each test gets its own store object.
		store = new BillingStoreStandIn(app);
	}

	/** Binds the stand-in store as the Play store's billing service, then starts the game. */
	private GameActivity startWithStore() {
		// Registered before Game.start so that the bind the game makes while starting finds this
		// store; the match is on the action plus the vending package.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		GameActivity game = Game.start().get();
		// The inventory query log means the billing setup has run; a buy issued before this point
		// would race that setup.
		Game.waitFor(() -> ShadowLog.getLogsForTag("StoreUtils").stream().anyMatch(l -> l.msg.startsWith("Query inventory")));
		return game;
	}

	/** Returns what the store's purchase screen answers to the game's last buy, as the user leaves it. */
	private static Intent leavePurchaseScreen(GameActivity game) {
		ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		// The PendingIntent behind the sender holds the intent the store prepared as the screen's
		// answer.
		Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		// Only a paid purchase carries purchase data, so its presence picks RESULT_OK; any other
		// answer is returned as a cancel.
		boolean paid = answer.hasExtra("INAPP_PURCHASE_DATA");
		// The request code from the buy is passed back, so the result reaches the handler that
		// asked for it.
		shadowOf(game).callOnActivityResult(request.requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
		return answer;
	}

	private int ownedCount() {
		// Asks for API version 3 with no continuation token; consumed purchases drop out of this
		// list.
		Bundle owned = store.getPurchases(3, app.getPackageName(), "inapp", null);
		return owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	@Test
	public void withoutTheStoreBillingIsUnavailableAndBuyDoesNothing() {
		// The store is not bound, so billing never connects and a buy requests no purchase screen.
		GameActivity game = Game.start().get();
		StoreUtils.buy("ge_10_darkmatter", "payload");
		assertNull(shadowOf(game).getLastIntentSenderRequest());
	}

	@Test
	public void unpaidBuyStopsTheEngineLoading() {
		GameActivity game = startWithStore();
		// No payNextPurchase, so the answer has no purchase data and goes back as cancelled.
		StoreUtils.buy("ge_10_darkmatter", "payload");
		leavePurchaseScreen(game);

		Game.awaitEngineCall("StoreUtils.stopLoading()");
		assertNull(shadowOf(game).getLastShownDialogId());
		assertEquals(0, ownedCount());
	}

	@Test
	public void paidBuyIsVerifiedByTheEngineThenConsumedAndTracked() throws Exception {
		GameActivity game = startWithStore();
		// Arms the store so that the next buy's answer carries signed purchase data.
		store.payNextPurchase();
		StoreUtils.buy("ge_60_darkmatter", "payload");
		Intent answer = leavePurchaseScreen(game);

		String data = answer.getStringExtra("INAPP_PURCHASE_DATA");
		String orderId = new JSONObject(data).getString("orderId");
		assertEquals(Integer.valueOf(GameActivity.DIALOG_PAYMENT_PURCHASED), shadowOf(game).getLastShownDialogId());
		// The engine gets the order id, the raw JSON and the URL-encoded signature, in that order,
		// joined by ", ".
		assertEquals("StoreUtils.verifyGPV3Purchase(" + orderId + ", " + data + ", "
				+ URLEncoder.encode(answer.getStringExtra("INAPP_DATA_SIGNATURE"), "UTF-8") + ")",
				Game.awaitEngineCall("StoreUtils.verifyGPV3Purchase"));

		StoreUtils.consumePurchase(orderId, true);
		// Tracking is reported after consumption, so the test waits on the AppsFlyer log before
		// checking the rest.
		Game.waitFor(() -> ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(l -> l.msg.startsWith("sendTrackingWithEvent Sale")));
		assertEquals(0, ownedCount());
		// (double) 4.99f widens to 4.989999771118164, so this message holds that text, while the
		// AppsFlyer line shows 4.99.
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").stream().anyMatch(l -> l.msg.equals("measureAction Purchase " + (double) 4.99f + " USD")));
		assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(l -> l.msg.equals("sendTrackingWithEvent Sale 4.99")));
	}

	@Test
	public void unknownOrderIdConsumesEveryOwnedPurchase() {
		GameActivity game = startWithStore();
		for (String sku : new String[] {"enigma_box", "month_card_1"}) {
			store.payNextPurchase();
			StoreUtils.buy(sku, "");
			leavePurchaseScreen(game);
		}
		assertEquals(2, ownedCount());

		// An empty order id is unknown to the store, so every owned purchase is consumed; this
		// finishes after the call returns, so the test polls until the count is 0.
		StoreUtils.consumePurchase("", false);
		Game.waitFor(() -> ownedCount() == 0);
	}

	@Test
	public void productDataSendsTheStoresPricesToTheEngine() {
		// Prices are listed before start, so the store already has them when the game queries it.
		store.listSku("ge_10_darkmatter", "€0.99");
		store.listSku("month_card_1", "€4.99");
		startWithStore();

		// A LinkedHashSet keeps insertion order, so skus and prices reach the engine paired by
		// position.
		StoreUtils.requestProductData(new LinkedHashSet<>(Arrays.asList("ge_10_darkmatter", "month_card_1")));
		assertEquals("StoreUtils.productDataReceived([ge_10_darkmatter,month_card_1], [€0.99,€4.99])",
				Game.awaitEngineCall("StoreUtils.productDataReceived"));
	}

	@Test
	public void unfinishedOrdersOwnedAtStartAreSentToTheEngineAgain() throws Exception {
		store.payNextPurchase();
		// Buys directly from the store before the game runs, so the purchase is already owned at
		// start, as an unfinished order.
		Bundle earlier = store.getBuyIntent(3, app.getPackageName(), "enigma_box", "inapp", "");
		String data = shadowOf((PendingIntent) earlier.getParcelable("BUY_INTENT")).getSavedIntent()
				.getStringExtra("INAPP_PURCHASE_DATA");
		startWithStore();

		StoreUtils.startVerifyUnfinishedOrders();
		// Advances the main looper's clock ten seconds so the work that
		// startVerifyUnfinishedOrders schedules gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(Game.awaitEngineCall("StoreUtils.verifyGPV3Purchase").contains(data));
	}
}
