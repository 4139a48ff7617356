/*
 * Holds one task run's outcome: the parsed reply and an error message. A run counts as success
 * only when a reply was set and no error message was, so any error message means failure even when
 * a reply is present.
 */
package com.calrozo.rhythmsUserApi.UserApi.Tasks;

import org.json.JSONObject;

public class UserApiTaskReceivedData {

    private JSONObject mServerResponse = null;
    private String mErrorMessage = null;

    public void setErrorMessage(String errorMessage){
        this.mErrorMessage = errorMessage;
    }

    public void setServerResponse(JSONObject serverResponse){
        this.mServerResponse = serverResponse;
    }

    public boolean isSuccess(){
        return mErrorMessage == null && mServerResponse != null;
    }

    public String getErrorMessage(){
        return mErrorMessage;
    }

    public JSONObject getServerResponse(){
        return mServerResponse;
    }
}
