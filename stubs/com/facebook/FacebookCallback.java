// Stand-in for the Facebook SDK (sign-in service): the login callback; the stand-in login only
// ever calls onError.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
