// Stand-in for the Facebook SDK (Graph API): Facebook is not reached, so executeAsync answers, on
// the main looper, with no data and an error saying so.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final GraphJSONObjectCallback mCallback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(GraphJSONObjectCallback callback) {
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(null,
                new GraphResponse(new FacebookRequestError("Facebook is not reachable in this build (stand-in)"))));
    }
}
