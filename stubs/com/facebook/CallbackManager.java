// Stand-in for the Facebook SDK (sign-in service): routes activity results to Facebook callbacks.
// The stand-in login starts no activity, so it owns no result and answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
