/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here. Only the members the
 * game calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The stand-in has nothing to set up. */
    public static void sdkInitialize(Context context) {
    }
}
