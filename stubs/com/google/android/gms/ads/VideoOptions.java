// Stand-in for AdMob (ad service): video options; stand-in ads carry no video.
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
