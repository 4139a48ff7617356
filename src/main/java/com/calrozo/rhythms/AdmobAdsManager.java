/*
 * Preloads three native ads and one interstitial ad through the Google Mobile Ads SDK and hands
 * them out on request. The constructor initializes the SDK and sizes a fixed slot array.
 * refreshAds either clears every slot and the interstitial, or starts fresh asynchronous loads,
 * where each native load writes into its own slot when the SDK calls back. The getters return
 * whatever a slot holds at that moment, so a caller can get null before a load finishes or after
 * ads are disabled.
 */
package com.calrozo.rhythms;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.System.MyLog;

public class AdmobAdsManager {
    /**
     * Native placement keys that double as positions in mUnifiedNativeAds and as keys for
     * getAdmobAdUnitId, so they must stay within 0 to PRELOADED_ADS_COUNT - 1.
     */
    public static final int NATIVE_AFTER_LESSON_RESULTS = 0;
    public static final int NATIVE_LESSON_RESULTS = 1;
    public static final int NATIVE_PAUSE = 2;

    /**
     * Interstitial key, set apart from the native slot range; it is only passed to
     * getAdmobAdUnitId and never used as an array index.
     */
    public static final int INTERSTITIAL_AFTER_LESSON_RESULTS = 10;

    private static final int PRELOADED_ADS_COUNT = 3;

    private Context mContext;

    private InterstitialAd mInterstitialAd;
    /**
     * One slot per native placement, filled later by the load callbacks started in refreshAds.
     */
    private UnifiedNativeAd mUnifiedNativeAds[];

    public AdmobAdsManager(Context context) {
        mUnifiedNativeAds = new UnifiedNativeAd[PRELOADED_ADS_COUNT];
        mContext = context;
        MobileAds.initialize(context, "ADMOB_APP_ID_PLACEHOLDER");
    }

    /**
     * With bDisable true, every slot and the interstitial are nulled and nothing is loaded.
     * Otherwise one AdLoader is built and fired per slot, plus a new interstitial. Loads finish
     * later, so a slot keeps its previous value until its callback replaces it.
     */
    public void refreshAds(boolean bDisable) {
        for (int i = 0; i < mUnifiedNativeAds.length; i++) {
            if (bDisable) {
                mUnifiedNativeAds[i] = null;
            }
            else {
                // The callback needs an effectively final copy of the loop counter to know which
                // slot to fill.
                final int index = i;
                AdLoader.Builder builder = new AdLoader.Builder(mContext, getAdmobAdUnitId(i));
                builder.forUnifiedNativeAd(
                        unifiedNativeAd -> {
                            mUnifiedNativeAds[index] = unifiedNativeAd;
                        });

                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

                NativeAdOptions adOptions = null;
                // Only slot 0, NATIVE_AFTER_LESSON_RESULTS, gets video options that start muted;
                // the other slots use default native options.
                if (i == 0) {
                    adOptions = new NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .build();
                }
                else {
                    adOptions = new NativeAdOptions.Builder()
                            .build();
                }

                builder.withNativeAdOptions(adOptions);

                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        MyLog.e("Failed to load native ad: "
                                + errorCode);
                    }
                }).build();

                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }

        if (!bDisable) {
            mInterstitialAd = new InterstitialAd(mContext);
            mInterstitialAd.setAdUnitId(getAdmobAdUnitId(INTERSTITIAL_AFTER_LESSON_RESULTS));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        else {
            mInterstitialAd = null;
        }
    }

    /**
     * Returns null while the interstitial is disabled. Otherwise it sets a listener on the shared
     * interstitial, replacing any earlier one, so only the latest onClose runs. Opening the ad
     * records an impression, and closing it runs onClose, which therefore must be non-null.
     */
    public InterstitialAd getInterstitialAd(final Runnable onClose) {
        if (mInterstitialAd == null) {
            return null;
        }
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                Analytics.trackAdGetImpression("after lesson results");
            }

            @Override
            public void onAdClosed() {

                onClose.run();
            }
        });

        return mInterstitialAd;
    }

    /**
     * index must be one of the NATIVE_ constants; values outside 0 to 2 throw
     * ArrayIndexOutOfBoundsException.
     */
    public UnifiedNativeAd getNativeAd(int index) {
        return mUnifiedNativeAds[index];
    }

    private String getAdmobAdUnitId(int adId) {

        // Settings.DEBUG selects the first string of each pair, and a key not listed here falls
        // through to an empty string.
        switch (adId) {
            case NATIVE_AFTER_LESSON_RESULTS:
                return Settings.DEBUG ? "ca-app-pub-3940256099942544/2247696110" : "ADMOB_NATIVE_AFTER_LESSON_RESULTS_UNIT_ID_PLACEHOLDER";
            case NATIVE_LESSON_RESULTS:
                return Settings.DEBUG ? "ca-app-pub-3940256099942544/2247696110" : "ADMOB_NATIVE_LESSON_RESULTS_UNIT_ID_PLACEHOLDER";
            case NATIVE_PAUSE:
                return Settings.DEBUG ? "ca-app-pub-3940256099942544/2247696110" : "ADMOB_NATIVE_PAUSE_UNIT_ID_PLACEHOLDER";

            case INTERSTITIAL_AFTER_LESSON_RESULTS:
                return Settings.DEBUG ? "ca-app-pub-3940256099942544/1033173712" : "ADMOB_INTERSTITIAL_AFTER_LESSON_RESULTS_UNIT_ID_PLACEHOLDER";
        }

        return "";
    }
}
