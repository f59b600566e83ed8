/*
 * Wraps Google Play in-app billing v3 through IabHelper for the native game. init sets up the
 * helper and loads an Inventory for a fixed SKU list. buy starts a purchase flow, whose listener
 * stores the purchase and passes it to native verifyGPV3Purchase on the GL thread. consumePurchase
 * later consumes it with staggered delays, and the consume listener removes it from the inventory
 * and records the sale. startVerifyUnfinishedOrders re-verifies purchases left in the inventory,
 * requestProductData reports prices back to native code, and purge releases it all.
 */
package com.minelor.spartanwar.utils.store;

import android.content.Intent;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.minelor.ge.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.google.billing.v3.IabHelper;
import com.minelor.spartanwar.google.billing.v3.IabResult;
import com.minelor.spartanwar.google.billing.v3.Purchase;
import com.minelor.spartanwar.google.billing.v3.data.Inventory;
import com.minelor.spartanwar.google.billing.v3.data.SkuDetails;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StoreUtils {

    // (arbitrary) request code for the purchase flow
    private static final int BASE_REQUEST_CODE = 12345;

    private static final boolean DEBUG = true;

    // The tag for all logs in this class.
    private static final String TAG = "StoreUtils";

    /**
     * Wait of 10 * 1000 = 10000 ms before leftover purchases are checked in
     * startVerifyUnfinishedOrders.
     */
    private static final long VERIFY_PURCHASE_DELAY = 10 * 1000;

    /**
     * Created in init and disposed and set to null in purge, so buy and consumePurchase need init
     * to have run and purge not to have run.
     */
    private static IabHelper mHelper = null;

    /**
     * Starts empty in init and is replaced by the queried inventory once setup succeeds. It is
     * null after purge.
     */
    private static Inventory currentInv = null;

    /**
     * Increased before each purchase flow, so every flow gets a code above BASE_REQUEST_CODE;
     * handleActivityResult depends on this.
     */
    private static int latestRequestCode = BASE_REQUEST_CODE;

    /**
     * Holds order ids that consumePurchase was told not to track, checked when their consumption
     * finishes.
     */
    private static HashSet<String> untrackedOrders = new HashSet<String>();

    private static native void stopLoading();

    private static boolean verifyDeveloperPayload(Purchase p) {
        // TODO 验证订单合法性
        return true;
    }

    // Callback for when a purchase is finished
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            // Runs when the purchase flow ends, which happens after handleActivityResult passes
            // the result on to mHelper.
            DebugUtil.LogDebug(TAG, "Purchase finished: " + result + ", purchase: " +
                    purchase);
            if (result.isFailure()) {
                DebugUtil.LogErr(TAG, String.format("Purchase failed, error info: %s", result
                        .getMessage()));
                // On failure the native stopLoading is queued on the GL thread to end the loading
                // state, and nothing is stored.
                GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                    }
                });
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                DebugUtil.LogErr(TAG, "Error purchasing: verifyDeveloperPayload failed.");
                return;
            } else {
                // The purchase is kept in the inventory until consumption erases it, so
                // startVerifyUnfinishedOrders can find it again if verification does not finish.
                currentInv.addPurchase(purchase);
                GameActivity.gameActivity.showDialog(GameActivity.DIALOG_PAYMENT_PURCHASED);

                GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The signature is URL-encoded before it is passed with the order id and
                        // raw JSON to native verification.
                        verifyGPV3Purchase(purchase.getOrderId(), purchase.getOriginalJson(),
                                URLEncoder.encode(purchase.getSignature()));
                    }
                });
            }
        }
    };

    /**
     * Delay in ms for the next consume; each consumePurchase call adds 100, so calls made one
     * after another are spread out (0, 100, 200 ms). It only grows.
     */
    private static long currentDelay = 0;

    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugUtil.LogDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: "
                    + result);

            if (result.isSuccess()) {
                DebugUtil.LogDebug(TAG, "Consumption successful. Provisioning.");
                // Only a successful consume removes the purchase from the inventory. A failed one
                // leaves it there for a later retry.
                currentInv.erasePurchase(purchase.getOrderId());

                // 测试用订单不予统计
                if (!untrackedOrders.contains(purchase.getOrderId())) {
                    // Orders marked in consumePurchase with needTrackPurchase false skip tracking
                    // here.
                    trackPurchaseEvent(purchase);
                } else {
                    DebugUtil.LogDebug(TAG, String.format("order: %s is from test, do not " +
                            "need to be tracked", purchase));
                }
            } else {
                DebugUtil.LogErr(TAG, "Consumption faild. Error info: " + result.getMessage());
            }
        }
    };

    // Callback to consume multi purchases
    private static IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Handles each result separately; any successful result clears every purchase from the
            // inventory.
            for (IabResult result : results) {
                if (result.isSuccess()) {
                    DebugUtil.LogDebug(TAG, "Consumption successful. Provisioning.");
                    currentInv.eraseAllPurchase();
                } else {
                    DebugUtil.LogErr(TAG, "Consumption faild. Error info: " + result.getMessage());
                }
            }
        }
    };

    // Called when QueryInventory is complete
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                DebugUtil.LogErr(TAG, "Failed to query inventory: " + result);
                return;
            } else {
                DebugUtil.LogDebug(TAG, "Query inventory was successful.");
                // Replaces the empty Inventory made in init; a failed query leaves that empty one
                // in place.
                currentInv = inventory;
            }
        }
    };

    private static native void releaseJNI();

    // 初始化 Store 工具类，注册 Google Play Billing v3 回调
    public static void init() {
        initJNI();
        // The helper is built before setup is started below, and setup is the step that queries
        // the inventory.
        mHelper = new IabHelper(GameActivity.gameActivity);

        // 读取 Sku 描述列表
        currentInv = new Inventory();
        final ArrayList<String> skuArray = new ArrayList<String>();

        // Fixed list of 15 SKU ids whose details the inventory query asks for; a new product must
        // be added here and the array size changed.
        String[] GOOGLE_DM_STRING = new String[15];
        GOOGLE_DM_STRING[0] = "enigma_box";
        GOOGLE_DM_STRING[1] = "enigma_box_large";

        GOOGLE_DM_STRING[2] = "ge_10_darkmatter";
        GOOGLE_DM_STRING[3] = "ge_22_darkmatter";
        GOOGLE_DM_STRING[4] = "ge_60_darkmatter";
        GOOGLE_DM_STRING[5] = "ge_125_darkmatter";
        GOOGLE_DM_STRING[6] = "ge_275_darkmatter";
        GOOGLE_DM_STRING[7] = "ge_700_darkmatter";
        GOOGLE_DM_STRING[8] = "ge_1500_darkmatter";

        GOOGLE_DM_STRING[9] = "ge_600_credits";
        GOOGLE_DM_STRING[10] = "ge_1250_credits";
        GOOGLE_DM_STRING[11] = "ge_2750_credits";
        GOOGLE_DM_STRING[12] = "ge_7000_credits";
        GOOGLE_DM_STRING[13] = "ge_15000_credits";

        GOOGLE_DM_STRING[14] = "month_card_1";

        for (int ii = 0; ii < GOOGLE_DM_STRING.length; ii++) {
            skuArray.add(GOOGLE_DM_STRING[ii]);
        }

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    DebugUtil.LogErr(TAG, "Problem setting up in-app billing: " + result);
                } else {
                    // The inventory query is made only after setup succeeds. Passing true requests
                    // SKU details as well, which requestProductData relies on.
                    mHelper.queryInventoryAsync(true, skuArray, mGotInventoryListener);
                }
            }
        });
    }

    // 检查库存中尚未验证的订单
    public static void startVerifyUnfinishedOrders() {
        // Returns when the store was never initialised or has been purged.
        if (currentInv == null) {
            DebugUtil.LogErr(TAG, "currentInv is null");
            return;
        }
        // Takes the purchase list now, but the work runs 10 s later on the handler, so purchases
        // added in between are not included.
        final List<Purchase> unverifiedPurchases = currentInv.getAllPurchases();
        DebugUtil.LogInfo(TAG, String.format("Got unverified purchases size: %d, content: %s",
                unverifiedPurchases.size(),unverifiedPurchases));
        if (unverifiedPurchases.size() > 0) {
            GameActivity.gameHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (final Purchase purchase : unverifiedPurchases) {
                        if (verifyDeveloperPayload(purchase)) {
                            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    DebugUtil.LogInfo(TAG, "start verifyGPV3Purchase in java");
                                    DebugUtil.LogInfo(TAG, "dev orderID = " + purchase.getOrderId());
									DebugUtil.LogInfo(TAG, "dev OriginalJson = "
											+ purchase.getOriginalJson());
									// Purchases with an order id are sent to native verification;
									// one without an id causes a consume of every purchase in the
									// inventory.
									if (!TextUtils.isEmpty(purchase.getOrderId())) {
										verifyGPV3Purchase(purchase.getOrderId(),
												purchase.getOriginalJson(),
												URLEncoder.encode(purchase
														.getSignature()));

									} else {
										DebugUtil.LogInfo(TAG, "delete UnfinishedOrders in java");
										GameActivity.gameHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												// Reads the inventory again when it runs, so this
												// consumes the purchases present at that moment, not
												// only the one without an id.
												mHelper.consumeAsync(currentInv.getAllPurchases(),
														mConsumeMultiFinishedListener);
											}
										}, currentDelay);
									}
								}
                            });
                        }
                    }
                }
            }, VERIFY_PURCHASE_DELAY);
        }
    }

    private static native void initJNI();

    // 触发购买请求
    public static void buy(final String sku, final String payload) {
        // When billing is not supported the call does nothing, and native code gets no
        // stopLoading.
        if (mHelper.iapSupported()) {
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The pre-increment makes the first code 12346, which is above
                        // BASE_REQUEST_CODE so handleActivityResult forwards it.
                        mHelper.launchPurchaseFlow(GameActivity.gameActivity, sku,
                                ++latestRequestCode, mPurchaseFinishedListener, payload);
                    } catch (Exception e) {
                        // If the launch throws, the loading state is cleared through native
                        // stopLoading on the GL thread.
                        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                stopLoading();
                            }
                        });
                        DebugUtil.LogException(TAG, e);
                    }
                }
            });
        }
    }

    // 触发消费行为
    public static void consumePurchase(final String orderId, boolean needTrackPurchase) {
        // Consumes a single purchase only when the id is non-empty and held in the inventory.
        // Otherwise every purchase is consumed through the multi-consume listener.
        if (!TextUtils.isEmpty(orderId) && currentInv.hasPurchase(orderId)) {
            DebugUtil.LogDebug(TAG, String.format("consumePurchase: %s, needTrackPurchase: %s",
                    currentInv.getPurchase(orderId), needTrackPurchase));
            // 不需要统计的订单记录下来，消费后不予统计
            if (!needTrackPurchase) {
                // Must be recorded before the consume is posted, so the consume listener finds the
                // id and skips tracking.
                untrackedOrders.add(orderId);
            }
            try {
                GameActivity.gameHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The purchase is looked up again when the runnable runs, after
                        // currentDelay has passed.
                        mHelper.consumeAsync(currentInv.getPurchase(orderId),
                                mConsumeFinishedListener);
                    }
                }, currentDelay);
                currentDelay += 100;
            } catch (Exception e) {
                DebugUtil.LogException(TAG, e);
            }
        } else {
            DebugUtil.LogInfo(TAG, String.format("orderId is null special deal %s", orderId));
            try {
                GameActivity.gameHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DebugUtil.LogInfo(TAG, "consume all purchase");
                        mHelper.consumeAsync(currentInv.getAllPurchases(),
                                mConsumeMultiFinishedListener);
                    }
                }, currentDelay);
                currentDelay += 100;
            } catch (Exception e) {
                DebugUtil.LogException(TAG, e);
            }
        }
    }

    // args: productIds, prices
    private static native void productDataReceived(String[] productIds, String[] prices);

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode > BASE_REQUEST_CODE) {
            // Only codes above 12345 come from buy, so only those go to the helper; all other
            // results return false for the caller to handle.
            mHelper.handleActivityResult(requestCode, resultCode, data);
            return true;
        } else {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            return false;
        }
    }

    public static void purge() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        currentInv = null;
        // The multi-consume listener is not cleared here. A delayed consume already posted would
        // run with a null mHelper.
        mPurchaseFinishedListener = null;
        mGotInventoryListener = null;
        mConsumeFinishedListener = null;
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Native release is queued on the GL thread, the same thread that runs the other
                // native store calls.
                StoreUtils.releaseJNI();
            }
        });
    }

    public static void requestProductData(Set<String> productList) {
        DebugUtil.LogInfo(TAG, "requestProductData in java: ");
        // Logs every SKU in the inventory before checking it.
        Iterator iter = currentInv.getAllSkuSet().iterator();
        while (iter.hasNext()) {
            DebugUtil.LogInfo(TAG, iter.next().toString());
        }
        // With no SKUs in the inventory nothing is reported back to native code.
        if (currentInv.getAllSkuSet().size() <= 0)
            return;

        // Both arrays are sized to the request. SKUs without details are skipped, leaving trailing
        // null slots; for example, 3 requested with 2 known gives [a, b, null].
        String[] productIdList = new String[productList.size()];
        String[] priceList = new String[productList.size()];
        int index = 0;

        for (String sku : productList) {
            if (currentInv.hasDetails(sku)) {
                SkuDetails skuDtl = currentInv.getSkuDetails(sku);

                productIdList[index] = sku;
                priceList[index] = skuDtl.getPrice();
                DebugUtil.LogInfo(TAG,
                        String.format("itemId: %s, itemPrice: %s", sku, skuDtl.getPrice()));
                index++;
            } else {
                DebugUtil.LogErr(TAG, "requestProductData not exist, sku: " + sku);
            }
        }
        // Called directly on the current thread, unlike the GL-thread calls used elsewhere here.
        productDataReceived(productIdList, priceList);
    }

    // start verify unverified product
    // args: OrderID, originalJson, signature
    private static native void verifyGPV3Purchase(String currentOrderID, String originalJson,
            String signature);

    /**
     * Looks up a string resource by reflection, using the product id with dots turned into
     * underscores; "a.b" reads R.string.a_b.
     */
    static String getProductPriceInUSD(String productId) {
        // Read price from string resources
        String priceStr = "Price not defined";
        try {
            Field price = R.string.class.getField(productId.replace(".", "_"));
            if (price != null) {
                // The static field holds the resource id, so getInt(null) reads it and getString
                // loads the text.
                priceStr = GameActivity.gameActivity.getString(price.getInt(null));
            }
        } catch (Exception e) {
            // A missing field or any other error leaves the default "Price not defined" as the
            // result.
            DebugUtil.LogException(TAG, e);
        }
        DebugUtil.LogDebug(TAG, String.format("getProductPrice, productId: %s, price: %s",
                productId, priceStr));
        return priceStr;
    }

    private static void trackPurchaseEvent(Purchase purchase) {
        try {
            if (purchase != null) {
                // Drops the first character of the price string before parsing. A non-numeric
                // result, such as "Price not defined", throws and is caught below, so nothing is
                // tracked.
                float price = Float.parseFloat(getProductPriceInUSD(purchase.getSku()).substring(1));
                DebugUtil.LogDebug(TAG, String.format("Track purchase event, item: %s, price: %f",
                        purchase.getSku(), price));
                GameActivity.mobileAppTracker.measureAction("Purchase", price, "USD");
                // The same price goes to mobileAppTracker as a USD purchase and to AppsFlyer as a
                // "Sale" event value.
                AppsFlyerLib.sendTrackingWithEvent(GameActivity.gameActivity.getApplicationContext(), "Sale", String.valueOf(price));
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }
}
