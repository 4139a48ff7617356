/*
 * Gives callers a way to reach a UserApiManager through any class that implements this.
 */
package com.calrozo.rhythmsUserApi.UserApi;

public interface UserApiManagerContainer {
    UserApiManager getUserApiManager();
}
