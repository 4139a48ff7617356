/*
 * Hosts a native ad layout inflated from R.layout.ad_unified and fills it from a UnifiedNativeAd
 * in either full or banner form. The constructors inflate the layout and look up the ad view and
 * the close button. If setCallToActionView is called before populating, the ad's action is routed
 * to that external button. populateUnifiedNativeAdView wires the close button, picks video or
 * image media and a headline view, and registers the asset views. It then fills text, icon, rating
 * and advertiser, and binds the ad with setNativeAd, but only if every registered view was found.
 */
package com.calrozo.rhythms.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.calrozo.rhythms.R;

import java.util.List;

public class RhythmsNativeAdsView extends FrameLayout {

    /**
     * Root UnifiedNativeAdView from the layout. Every asset view is looked up and registered
     * through it.
     */
    private UnifiedNativeAdView mAdView;
    private View mCloseButton;
    /**
     * External call-to-action button. While it is null, the layout's own button is used, so it
     * must be set before populating to have any effect.
     */
    private Button mCallToActionView;


    public RhythmsNativeAdsView(Context context) {
        super(context);
        init();
    }

    public RhythmsNativeAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RhythmsNativeAdsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RhythmsNativeAdsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates directly into this FrameLayout. The ids must exist in the layout, or the fields
     * stay null.
     */
    private void init() {
        inflate(getContext(), R.layout.ad_unified, this);
        mAdView = findViewById(R.id.ad_main);
        mCloseButton = findViewById(R.id.ad_close);
    }

    public UnifiedNativeAdView getAdView() {
        return mAdView;
    }

    public void setCallToActionView(Button callToActionView) {
        mCallToActionView = callToActionView;
    }

    /**
     * isBanner hides the media, body, rating and advertiser, and switches to the banner headline.
     * onCloseListener is attached to the close button.
     */
    public void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, boolean isBanner, View.OnClickListener onCloseListener) {
        mCloseButton.setOnClickListener(onCloseListener);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
        // VideoController will call methods on this object when events occur in the video
        // lifecycle.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaView = mAdView.findViewById(R.id.ad_media);
        ImageView mainImageView = mAdView.findViewById(R.id.ad_image);

        // The banner layout shows no main media; otherwise show video if present, else the image.
        if (!isBanner) {
            // Video ads register the MediaView. Otherwise the ImageView is registered and shows
            // the first image from the ad's image list.
            if (vc.hasVideoContent()) {
                mAdView.setMediaView(mediaView);
                mediaView.setVisibility(View.VISIBLE);
                mainImageView.setVisibility(View.GONE);
            } else {
                mAdView.setImageView(mainImageView);
                mainImageView.setVisibility(View.VISIBLE);
                mediaView.setVisibility(View.GONE);

                List<NativeAd.Image> images = nativeAd.getImages();
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            mediaView.setVisibility(View.GONE);
            mainImageView.setVisibility(View.GONE);
        }

        TextView headlineFullView = mAdView.findViewById(R.id.ad_headline_full);
        TextView headlineBannerView = mAdView.findViewById(R.id.ad_headline_banner);
        View bodyView = mAdView.findViewById(R.id.ad_body);
        // The layout has two headline views. Only the one matching the mode is shown and
        // registered.
        if(isBanner) {
            headlineFullView.setVisibility(GONE);
            headlineBannerView.setVisibility(VISIBLE);
            bodyView.setVisibility(GONE);
        } else {
            headlineFullView.setVisibility(VISIBLE);
            headlineBannerView.setVisibility(GONE);
            bodyView.setVisibility(VISIBLE);
        }

        mAdView.setHeadlineView(isBanner? headlineBannerView : headlineFullView);
        mAdView.setBodyView(bodyView);

        // Use the built-in call to action button unless an external one was supplied.
        if(mCallToActionView == null) {
            // With the built-in button, the stars container is hidden. With an external button,
            // the stars container is shown and the built-in button is hidden.
            mAdView.findViewById(R.id.ad_call_to_action_button).setVisibility(VISIBLE);
            mAdView.findViewById(R.id.ad_full_view_stars_container).setVisibility(GONE);
            mAdView.setCallToActionView(mAdView.findViewById(R.id.ad_call_to_action_button));
        } else {
            mAdView.findViewById(R.id.ad_call_to_action_button).setVisibility(GONE);
            mAdView.findViewById(R.id.ad_full_view_stars_container).setVisibility(VISIBLE);
            mAdView.setCallToActionView(mCallToActionView);
        }
        mAdView.setIconView(mAdView.findViewById(R.id.ad_app_icon));
        mAdView.setStarRatingView(mAdView.findViewById(R.id.ad_stars));
        mAdView.setAdvertiserView(mAdView.findViewById(R.id.ad_advertiser));

        // Only populate the ad when all asset views are present.
        if(mAdView.getHeadlineView() != null &&
                mAdView.getBodyView() != null &&
                mAdView.getIconView() != null &&
                mAdView.getStarRatingView() != null &&
                mAdView.getAdvertiserView() != null &&
                mAdView.getCallToActionView() != null) {

            ((TextView) mAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            // The body text is set only in full mode, because the banner layout hides the body
            // view.
            if (!isBanner) {
                ((TextView) mAdView.getBodyView()).setText(nativeAd.getBody());
            }
            ((Button) mAdView.getCallToActionView()).setText(nativeAd.getCallToAction());

            // These assets may be missing, so check before trying to display them.
            if (nativeAd.getIcon() == null) {
                mAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) mAdView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                mAdView.getIconView().setVisibility(View.VISIBLE);
            }

            // Rating and advertiser show only in full mode, and only when the ad provides them.
            // Otherwise they are hidden.
            if (nativeAd.getStarRating() != null && !isBanner) {
                ((RatingBar) mAdView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                mAdView.getStarRatingView().setVisibility(View.VISIBLE);
            } else {
                mAdView.getStarRatingView().setVisibility(View.GONE);
            }

            if (nativeAd.getAdvertiser() != null && !isBanner) {
                ((TextView) mAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                mAdView.getAdvertiserView().setVisibility(View.VISIBLE);
            } else {
                mAdView.getAdvertiserView().setVisibility(View.GONE);
            }

            // Assign native ad object to the native view.
            mAdView.setNativeAd(nativeAd);
        }
    }
}
