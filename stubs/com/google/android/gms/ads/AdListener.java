// Stand-in for AdMob (ad service): ad events the stand-in ads report; each does nothing unless
// overridden. A stand-in load never fails.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
