/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here. Only the members the
 * game calls.
 */
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
    }
}
