/*
 * Stand-in for Google Play services' ResultCallback and PendingResult (the Drive API is not
 * served; Drive is a server behind sign-in). The stand-in Drive does its work when called, so a
 * pending result already holds its result: await() returns it, and a callback gets it on the
 * main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public interface ResultCallback<R> {
    void onResult(R result);

    class PendingResult<R> {
        private final R result;

        public PendingResult(R result) {
            this.result = result;
        }

        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }

        public R await() {
            return result;
        }
    }
}
