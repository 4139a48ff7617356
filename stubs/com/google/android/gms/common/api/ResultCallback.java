// Stand-in for Google Play services: receives a PendingResult's result on the main looper.
package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

public interface ResultCallback<R> {
    void onResult(@NonNull R result);
}
