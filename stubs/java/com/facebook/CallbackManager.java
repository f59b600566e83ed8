/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here. Only the members the
 * game calls.
 * Results of the SDK's activities come back through the host activity's onActivityResult.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Handles the result of one SDK activity. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Hands each result to the handler registered for its request code. */
    class Impl implements CallbackManager {
        private final SparseArray<ResultHandler> handlers = new SparseArray<ResultHandler>();

        public void registerCallback(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = handlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}
