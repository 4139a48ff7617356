/*
 * Shared constants for the login code: the name of its shared-preferences file and integer event
 * codes for registration, sign-in, password, profile and logout outcomes, with -1 meaning no
 * event.
 */
package com.calrozo.firebaseLoginApi;

public class FirebaseLoginConstants {
	public static final String FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME = "drum_pads_24_firebase_login_worker_preferences";

	/**
	 * Sentinel that sits below every real event code, marking that no event is set.
	 */
	public static final int EVENT_FIREBASE_NO_EVENT = -1;
	public static final int EVENT_FIREBASE_ON_NEW_USER_REGISTERED = 0;
	public static final int EVENT_FIREBASE_ON_NEW_USER_FAILED_TO_REGISTER = 1;
	public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_EMAIL_NOT_VERIFIED = 2;
	public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_EMAIL_VERIFIED = 3;
	public static final int EVENT_FIREBASE_ON_USER_FAILED_TO_SIGN_IN_WITH_EMAIL = 4;
	public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_WITH_FACEBOOK = 5;
	public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_WITH_GOOGLE = 6;

	/**
	 * Common failure code for credential-based sign-in, separate from the email-specific failure
	 * code 4.
	 */
	public static final int EVENT_FIREBASE_ON_USER_FAILED_TO_SIGN_IN_WITH_CREDENTIALS = 7;
	public static final int EVENT_FIREBASE_ON_USER_RELOADED = 8;
	public static final int EVENT_FIREBASE_RESTORE_PASSWORD_EMAIL_SENT = 9;
	public static final int EVENT_FIREBASE_RESTORE_PASSWORD_EMAIL_SEND_FAILED = 10;
	/**
	 * Numbering jumps from 10 to 13 here, so the codes are distinct but do not form a dense range.
	 */
	public static final int EVENT_FIREBASE_WAITING_FOR_SERVER_WORKER = 13;
	public static final int EVENT_FIREBASE_UPDATE_PROFILE_FAILED = 14;
	public static final int EVENT_FIREBASE_PROFILE_UPDATED = 15;
	public static final int EVENT_FIREBASE_CHANGE_PASSWORD_FAILED = 16;
	public static final int EVENT_FIREBASE_PASSWORD_CHANGED = 17;
	public static final int EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_FAILED = 18;
	public static final int EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_CONFLICT = 19;
	public static final int EVENT_FIREBASE_USER_LOGGED_OUT = 20;

}
