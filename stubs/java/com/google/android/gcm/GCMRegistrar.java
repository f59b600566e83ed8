/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served by any
 * package registry. Only the members the game calls. It issues registration ids itself in place of
 * Google's servers, and keeps the id and the "registered on the app's server" flag in preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * @throws UnsupportedOperationException when the app declares no service for GCM's intents.
     */
    public static void checkDevice(Context context) {
        if (findService(context, ACTION_REGISTRATION) == null) {
            throw new UnsupportedOperationException("No service handles " + ACTION_REGISTRATION);
        }
    }

    /**
     * Issues a new registration id and hands it to the app's GCM service, as Google's servers would.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, findService(context, ACTION_REGISTRATION));
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91b" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    /**
     * @return the saved id, or "" when none was issued.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * Nothing is held for the context between calls, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String findService(Context context, String action) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(context.getPackageName()), 0);
        return services.isEmpty() ? null : services.get(0).serviceInfo.name;
    }
}
