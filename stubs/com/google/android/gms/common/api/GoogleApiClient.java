// Stand-in for Google Play services (GoogleApiClient): no service is bound. connect() always
// succeeds: the registered connection callbacks get onConnected on the main looper, so callers
// waiting for them never stay busy.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
    private boolean mIsConnecting = false;
    private boolean mIsConnected = false;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(String api, GoogleSignInOptions options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void connect() {
        if (mIsConnected || mIsConnecting) {
            return;
        }
        mIsConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mIsConnecting) {
                return; // disconnected meanwhile
            }
            mIsConnecting = false;
            mIsConnected = true;
            // a copy: a callback may unregister itself while it runs
            for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mIsConnecting = false;
        mIsConnected = false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnectionCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnectionCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        // the stand-in never fails to connect, so this listener is never called
    }
}
