/*
 * Stand-in for the MobileAppTracker (MAT) SDK: only the members the game calls, each logged under
 * the tag "MobileAppTracker"; nothing is sent.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker instance;

    /**
     * The advertiser id and conversion key are ignored in this stub, while the MAT SDK uses them
     * to identify the advertiser for every event it measures.
     */
    public static void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setSiteId(String siteId) {
        Log.i(TAG, "setSiteId");
    }

    public void setReferralSources(Activity activity) {
        Log.i(TAG, "setReferralSources");
    }

    public void setExistingUser(boolean existing) {
        Log.i(TAG, "setExistingUser " + existing);
    }

    public void setGoogleAdvertisingId(String adId, boolean isLimitAdTrackingEnabled) {
        Log.i(TAG, "setGoogleAdvertisingId");
    }

    public void setAndroidId(String androidId) {
        Log.i(TAG, "setAndroidId");
    }

    public void setDeviceId(String deviceId) {
        Log.i(TAG, "setDeviceId");
    }

    public void setMacAddress(String macAddress) {
        Log.i(TAG, "setMacAddress");
    }

    public void measureSession() {
        Log.i(TAG, "measureSession");
    }

    public void measureAction(String eventName, double revenue, String currency) {
        Log.i(TAG, "measureAction " + eventName + " " + revenue + " " + currency);
    }
}
