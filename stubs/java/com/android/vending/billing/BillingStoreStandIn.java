/*
 * Stand-in for the Play store's billing service, which is not rebuilt here. It answers unpaid:
 * billing v3 is supported, nothing is owned, and a buy comes back as cancelled by the user. Only
 * a test's own calls change that: payNextPurchase makes the next buy succeed, and listSku gives a
 * SKU its details. A buy's answer (what the store's purchase screen would return) is carried in
 * the extras of the PendingIntent that getBuyIntent hands out. Purchases are signed with a key
 * made for this store.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStoreStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair key;
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    /** purchase token -> {sku, purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean payNext = false;
    private int buyCount = 0;

    public BillingStoreStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = generator.generateKeyPair();
    }

    public synchronized void payNextPurchase() {
        payNext = true;
    }

    public synchronized void listSku(String sku, String price) {
        prices.put(sku, price);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the "inapp" type counts as supported here; the Play store's billing v3 can also
        // answer OK for "subs" (subscriptions).
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku))
                            .put("title", sku).toString());
                }
            }
        } catch (JSONException e) {
            return response(ERROR);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        Intent answer = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        answer.putExtra("RESPONSE_CODE", payNext ? OK : USER_CANCELED);
        if (payNext) {
            payNext = false;
            try {
                String token = UUID.randomUUID().toString();
                String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(key.getPrivate());
                signer.update(data.getBytes("UTF-8"));
                String signature = Base64.getEncoder().encodeToString(signer.sign());
                owned.put(token, new String[] {sku, data, signature});
                answer.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
            } catch (Exception e) {
                return response(ERROR);
            }
        }
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++buyCount, answer, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
