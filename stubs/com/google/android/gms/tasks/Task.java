// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): a task that is
// already complete when it is handed out. Each completion listener is called on the main looper,
// after the call that returned the task, as the real service calls back.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    /** A successful task when exception is null, a failed one otherwise. */
    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public TResult getResult() {
        if (mException != null) {
            throw new IllegalStateException("The task failed", mException);
        }
        return mResult;
    }

    public Exception getException() {
        return mException;
    }
}
