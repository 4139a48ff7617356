// Stand-in for Google Play services: the reason a GoogleApiClient connection failed. The stand-in
// client always connects, so it never hands one out.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
