/*
 * Wraps the store's in-app billing service for one-time products. startSetup binds the service;
 * its connection callback fills mService and sets mSetupDone once isBillingSupported answers OK.
 * queryInventoryAsync and consumeAsync each start a thread that calls mService and post the
 * outcome through mHandler, so listeners run on the main thread. launchPurchaseFlow records the
 * request code and listener, and handleActivityResult matches and clears them when the purchase
 * screen returns. Everything but startSetup uses mService directly, so call it only after setup
 * has reported success, and call dispose to unbind.
 */
package com.minelor.spartanwar.google.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.minelor.spartanwar.google.billing.v3.data.Inventory;
import com.minelor.spartanwar.google.billing.v3.data.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing through the Play store's billing service, version 3. Setup binds the service;
 * queries and consumption run on a thread of their own and report on the main thread; a purchase
 * runs the store's purchase screen and reports through handleActivityResult.
 */
public class IabHelper {
	/**
	 * The store's success code; IabResult.isSuccess compares against it, and setup, queries,
	 * purchases and consumption all test for it.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, apart from the store's codes; this one is used whenever
	 * a call to the service throws RemoteException.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Used for a null result intent and for JSON that does not parse.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	/**
	 * Any purchase result that is neither success nor cancel; the message carries the store's
	 * code.
	 */
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Passed on every service call and checked at setup.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key of the store's response code in both result Bundles and the purchase result Intent.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * The application context, so the binding holds no activity; dispose unbinds on this same
	 * context.
	 */
	private final Context mContext;
	/**
	 * Worker threads post listener calls here, so every async listener runs on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * True only after isBillingSupported returned OK; onServiceDisconnected and dispose set it
	 * false again.
	 */
	private boolean mSetupDone = false;
	/**
	 * Request code of the last launched purchase; handleActivityResult claims only results with
	 * this code.
	 */
	private int mRequestCode = 0;
	/**
	 * Set by launchPurchaseFlow and cleared once its result is handled, so a second result with
	 * the same code is not claimed.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		/**
		 * Takes the purchase first, unlike the other listeners.
		 */
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		/**
		 * The lists run in parallel: results.get(i) belongs to purchases.get(i).
		 */
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Binds the store's billing service and checks that it supports v3 in-app products.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A null here means the binder offered no billing interface, reported as billing
				// unavailable.
				mService = IInAppBillingService.Stub.asInterface(binder);
				if (mService == null) {
					listener.onIabSetupFinished(unavailable());
					return;
				}
				try {
					// Any code other than OK is passed to the listener as a failing result and
					// leaves setup not done.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(response,
							mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					// mSetupDone stays false here.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays in place, so a reconnect runs onServiceConnected again and
				// calls the setup listener a second time.
				mService = null;
				mSetupDone = false;
			}
		};
		// Android refuses implicit intents for binding services, so the store's package is named.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails the listener is called before startSetup returns, and the connection
		// is cleared so dispose does not unbind it.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(unavailable());
		}
	}

	private static IabResult unavailable() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
	}

	/**
	 * @return whether setup succeeded, so that purchases can be made.
	 */
	public boolean iapSupported() {
		return mSetupDone;
	}

	/**
	 * The connection is cleared after unbinding, so a second call unbinds nothing; clearing the
	 * listener means a later purchase result is not claimed.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
		mPurchaseListener = null;
	}

	/**
	 * Queries the owned purchases and, with querySkuDetails, the details of the given SKUs.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		// A new thread per call with no queue: two calls run at once, each filling its own
		// Inventory.
		new Thread("IabQueryInventory") {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inventory, querySkuDetails, skus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// result is assigned in several branches, so a final copy is needed for the inner
				// Runnable.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// On failure the inventory, possibly half filled before the error, is
						// never handed out.
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}.start();
	}

	/**
	 * Pages through owned purchases, then optionally reads SKU details; it returns at the first
	 * non-OK code, leaving the inventory partly filled.
	 */
	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> skus)
			throws RemoteException, JSONException {
		String packageName = mContext.getPackageName();
		// A null token asks for the first page.
		String continuationToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
			// Bundle.getInt yields 0 for a missing key, which counts as OK.
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			// The two lists run in parallel: signature i belongs to purchase i.
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchases.size(); i++) {
				inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
			}
			// A token means another page follows; for two pages the loop calls with null, then
			// with the token, and stops when none comes back.
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));

		// skus is read only when querySkuDetails is true.
		if (querySkuDetails) {
			Bundle query = new Bundle();
			// putStringArrayList takes an ArrayList, hence the copy.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
			Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			int response = details.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			// One malformed entry throws JSONException, which loses the whole inventory as a bad
			// response.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the store's purchase screen for the SKU; the result reaches the listener through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
			throws RemoteException, IntentSender.SendIntentException {
		// Runs on the caller's thread, and a RemoteException goes to the caller instead of the
		// listener.
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
				extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		// The listener hears the failure before this returns; the pending request code and
		// listener are left as they were.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Both are stored before the screen starts, since the result arrives later through the
		// activity's onActivityResult.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * @return true when the result was the purchase screen's, and was handed to its listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, before any purchase the code is 0 and no listener is pending, so a result
		// with code 0 returns false and stays the caller's.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call, so each launch is reported once and a listener that starts a
		// new purchase keeps its new pending state.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing code defaults to OK, so the outcome then rests on resultCode and the purchase
		// data.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		// Success needs all three; RESULT_OK with a non-zero store code falls through to the last
		// branch.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			try {
				Purchase purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Problem purchasing item, store response " + response), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		// Wraps the single purchase in a one-entry list; the adapter below hands on the first
		// entry of each list.
		final List<Purchase> purchases = Collections.singletonList(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> consumed, List<IabResult> results) {
				listener.onConsumeFinished(consumed.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		// Purchases are consumed one after another on a single thread; consume catches its own
		// exception, so one failure does not stop the rest.
		new Thread("IabConsume") {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				mHandler.post(new Runnable() {
					public void run() {
						// The listener gets the very list it was given, parallel to results.
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}.start();
	}

	private IabResult consume(Purchase purchase) {
		try {
			// The token identifies the purchase to the store; a non-OK code is returned inside the
			// result and not thrown.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
					: "Error consuming sku ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
		}
	}
}
