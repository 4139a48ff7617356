/*
 * Lets an object hand out the FirebaseLoginManager it holds.
 */
package com.calrozo.firebaseLoginApi;

public interface FirebaseLoginManagerContainer {
	FirebaseLoginManager getFirebaseLoginManager();
}
