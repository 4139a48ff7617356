// Stand-in for Google Play services Tasks: the listener a completed Task calls on the main looper.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
