/*
 * Callback that receives a non-null result on success or a non-null error on failure.
 */
package com.calrozo.utils.Views;

import androidx.annotation.NonNull;

public interface MyOnTaskCompletedListener<ResultType, ErrorType> {
    void onTaskSuccess(@NonNull ResultType result);
    void onTaskFailed(@NonNull ErrorType error);
}
