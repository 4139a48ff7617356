// Stand-in for the Facebook SDK (sign-in service): the error the stand-in login reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
