// Stand-in for Google Play services: a PendingResult that is always done, so get() answers at once.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return getResult();
    }
}
