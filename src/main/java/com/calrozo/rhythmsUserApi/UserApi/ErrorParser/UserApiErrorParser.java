/*
 * Turns a server JSON response into UserApiErrorData and logs it when the response carries an
 * "error" object.
 */
package com.calrozo.rhythmsUserApi.UserApi.ErrorParser;

import com.calrozo.utils.System.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApiErrorParser {

    public UserApiErrorParser() {}

    /**
     * Returns a data object even when there is no "error" key, so code 0 with a null message and
     * null details means no error was reported. Message, details and code are each read only if
     * present. A non-object "error" or a wrongly typed field throws JSONException.
     */
    public UserApiErrorData getErrorFromServerResponse(JSONObject serverResponse) throws JSONException {
        UserApiErrorData errorData = new UserApiErrorData();

        if (serverResponse.has("error")) {
            MyLog.e("Server returned error: " + serverResponse);

            JSONObject errorObject = serverResponse.getJSONObject("error");

            if (errorObject.has("message")) {
                errorData.errorMessage = errorObject.getString("message");
            }

            if (errorObject.has("details")) {
                errorData.errorDetails = errorObject.getString("details");
            }

            if (errorObject.has("code")) {
                errorData.errorCode = errorObject.getInt("code");
            }

            MyLog.e("Server returned error: " + errorData.errorCode + ": " + errorData.errorMessage + ", "
            + errorData.errorDetails);
        }

        return errorData;
    }
}
