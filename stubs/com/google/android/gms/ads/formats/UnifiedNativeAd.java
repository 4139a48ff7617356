// Stand-in for AdMob (ad service): the plain placeholder native ad that the stand-in AdLoader
// delivers: texts that say it is a stand-in ad, one solid image, no video, icon, rating or
// advertiser.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

public class UnifiedNativeAd {
    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;
    private final NativeAd.Image mImage;
    private final VideoController mVideoController = new VideoController();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public UnifiedNativeAd(String headline, String body, String callToAction, NativeAd.Image image) {
        mHeadline = headline;
        mBody = body;
        mCallToAction = callToAction;
        mImage = image;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getBody() {
        return mBody;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.singletonList(mImage);
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public VideoController getVideoController() {
        return mVideoController;
    }
}
