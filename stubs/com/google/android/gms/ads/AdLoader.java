// Stand-in for AdMob (ad service): no ad network is reached. Each load delivers, on the main
// looper, a plain placeholder native ad whose headline, body and call to action say that it is a
// stand-in ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mListener;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        mListener = listener;
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mListener);
        }
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> mListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(
                "Stand-in ad",
                "This is a stand-in ad: no ad service is reached in this build.",
                "Stand-in ad",
                new NativeAd.Image(new ColorDrawable(Color.LTGRAY)))));
    }
}
