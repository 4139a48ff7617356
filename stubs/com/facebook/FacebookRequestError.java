// Stand-in for the Facebook SDK (Graph API): the error of a Graph request, which the stand-in
// always reports since Facebook is not reached.
package com.facebook;

public class FacebookRequestError {
    private final String mErrorMessage;

    public FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
