/*
 * Lets an object hand out the GoogleApiManager it holds.
 */
package com.calrozo.firebaseLoginApi;

public interface GoogleApiManagerContainer {
	GoogleApiManager getGoogleApiManager();
}
