// Stand-in for Google Play services: a result the Google sign-in stand-in already holds. The
// callback gets it on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }

    R getResult() {
        return mResult;
    }
}
