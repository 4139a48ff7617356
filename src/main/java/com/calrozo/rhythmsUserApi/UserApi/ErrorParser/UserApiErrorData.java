/*
 * Carries one server error's code, message and details; the code defaults to 0.
 */
package com.calrozo.rhythmsUserApi.UserApi.ErrorParser;

public class UserApiErrorData {
    public int errorCode = 0;
    public String errorMessage;
    public String errorDetails;
}
