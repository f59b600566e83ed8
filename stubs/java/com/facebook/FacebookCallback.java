/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here. Only the members the
 * game calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
