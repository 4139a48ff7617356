// Stand-in for Google Play services: the outcome code of a call to the Google sign-in stand-in
// (0 success, 4 sign-in required, 12501 sign-in cancelled).
package com.google.android.gms.common.api;

public class Status {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + "}";
    }
}
