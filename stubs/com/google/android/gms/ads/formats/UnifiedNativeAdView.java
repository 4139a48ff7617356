// Stand-in for AdMob (ad service): the container that binds a native ad's asset views. It holds
// the views and the ad it is given; the app's code fills the texts and images itself. Clicks reach
// no ad service.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds each asset view and the ad in fields and nothing more: setNativeAd only stores the ad,
 * whereas the real view registers it for impression and click tracking and shows its media in the
 * MediaView.
 */
public class UnifiedNativeAdView extends FrameLayout {
    private View mHeadlineView;
    private View mBodyView;
    private View mCallToActionView;
    private View mIconView;
    private View mStarRatingView;
    private View mAdvertiserView;
    private View mImageView;
    private MediaView mMediaView;
    private UnifiedNativeAd mNativeAd;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaView(MediaView mediaView) {
        mMediaView = mediaView;
    }

    public void setImageView(View imageView) {
        mImageView = imageView;
    }

    public View getHeadlineView() {
        return mHeadlineView;
    }

    public void setHeadlineView(View headlineView) {
        mHeadlineView = headlineView;
    }

    public View getBodyView() {
        return mBodyView;
    }

    public void setBodyView(View bodyView) {
        mBodyView = bodyView;
    }

    public View getCallToActionView() {
        return mCallToActionView;
    }

    public void setCallToActionView(View callToActionView) {
        mCallToActionView = callToActionView;
    }

    public View getIconView() {
        return mIconView;
    }

    public void setIconView(View iconView) {
        mIconView = iconView;
    }

    public View getStarRatingView() {
        return mStarRatingView;
    }

    public void setStarRatingView(View starRatingView) {
        mStarRatingView = starRatingView;
    }

    public View getAdvertiserView() {
        return mAdvertiserView;
    }

    public void setAdvertiserView(View advertiserView) {
        mAdvertiserView = advertiserView;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
