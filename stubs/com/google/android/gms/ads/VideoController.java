// Stand-in for AdMob (ad service): the video controller of a stand-in ad, which has no video, so
// the lifecycle callbacks are never called.
package com.google.android.gms.ads;

public class VideoController {

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public boolean hasVideoContent() {
        return false;
    }
}
