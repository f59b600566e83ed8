/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here. Only the members the
 * game calls. Sharing through the API needs a live token with publish_actions; the post itself is
 * not made, only logged under the tag "ShareApi". The callback hears success, or an error without
 * the permission.
 */
package com.facebook.share;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        boolean allowed = token != null && !token.isExpired() && token.getPermissions().contains("publish_actions");
        Log.i("ShareApi", "share " + content.getContentUrl() + (allowed ? "" : ": refused, publish_actions not granted"));
        if (allowed) {
            callback.onSuccess(new Sharer.Result(null));
        } else {
            callback.onError(new FacebookException("publish_actions not granted"));
        }
    }
}
