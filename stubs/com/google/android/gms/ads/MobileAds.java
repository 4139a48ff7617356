// Stand-in for AdMob (ad service): no ad network is reached; initialisation is only logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "Stand-in ad service initialised for " + applicationCode);
    }
}
