/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here. Only the members the
 * game calls.
 * Results of the SDK's activities come back through the host activity's onActivityResult.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /**
     * Hands each result to the callback registered for its request code: RESULT_OK with data is a
     * success (or an error, with an "error" extra), anything else a cancel.
     */
    class Impl implements CallbackManager {
        private final SparseArray<BiConsumer<Integer, Intent>> handlers = new SparseArray<BiConsumer<Integer, Intent>>();

        /** success makes the callback's result from the activity's data. */
        public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback,
                Function<Intent, RESULT> success) {
            handlers.put(requestCode, (resultCode, data) -> {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(success.apply(data));
                }
            });
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.accept(resultCode, data);
            return true;
        }
    }
}
