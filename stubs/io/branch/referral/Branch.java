// Stand-in for Branch (deep-link and attribution service): nothing is sent; calls are only
// written to logcat under the tag "Branch".
package io.branch.referral;

import android.content.Context;
import android.util.Log;

public class Branch {
    private static final Branch sInstance = new Branch();

    public static Branch getInstance(Context context) {
        return sInstance;
    }

    public void setIdentity(String userIdentity) {
        Log.i("Branch", "identity: " + userIdentity);
    }
}
