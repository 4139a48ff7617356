// Stand-in for AdMob (ad service): an interstitial that reports loaded as soon as it is asked to
// load. show() displays nothing; it calls the listener's open and close callbacks on the main
// looper, and the ad is then used up.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private AdListener mAdListener;
    private boolean mIsLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        mIsLoaded = true;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void show() {
        if (!mIsLoaded) {
            return;
        }
        mIsLoaded = false;
        Log.i("InterstitialAd", "Stand-in interstitial shown and closed");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
                mAdListener.onAdClosed();
            }
        });
    }
}
