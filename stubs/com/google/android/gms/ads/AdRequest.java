// Stand-in for AdMob (ad service): an ad request; the stand-in needs nothing from it.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
