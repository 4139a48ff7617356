// Stand-in for the Facebook SDK (Graph API): a Graph response, here always carrying an error.
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError mError;

    public GraphResponse(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
