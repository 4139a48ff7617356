/*
 * Tracks which login operation is running as a single int, starting at STATE_IDLE, and reports
 * whether that operation should block new ones.
 */
package com.calrozo.firebaseLoginApi;

public class LoginState {
	private int mState;

	/**
	 * These values are not contiguous and setState accepts any int, so compare against the
	 * constants rather than against ranges.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_SIGN_IN_WITH_EMAIL_IN_PROGRESS = 2;
	public static final int STATE_SEND_RESTORE_PASSWORD_EMAIL_IN_PROGRESS = 5;
	public static final int STATE_SIGN_IN_WITH_GOOGLE_IN_PROGRESS = 7;
	public static final int STATE_SIGN_IN_WITH_FACEBOOK_IN_PROGRESS = 8;
	public static final int STATE_FIREBASE_EMAIL_PASSWORD_UPDATE_IN_PROGRESS = 17;
	public static final int STATE_FIREBASE_SIGN_UP_NEW_USER_IN_PROGRESS = 21;
	public static final int STATE_FIREBASE_LOGOUT_IN_PROGRESS = 19;
	public static final int STATE_FIREBASE_DATA_UPDATE_IN_PROGRESS = 14;

	public LoginState() {
		mState = STATE_IDLE;
	}

	/**
	 * No validation is done, so an unknown value is stored as it is.
	 */
	public void setState(int newState) {
		mState = newState;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Each listed in-progress constant counts as blocking; STATE_IDLE and any unlisted value, such
	 * as 3, return false.
	 */
	public boolean isBlockingTaskInProgress() {
		if (mState == STATE_SIGN_IN_WITH_EMAIL_IN_PROGRESS
				|| mState == STATE_SEND_RESTORE_PASSWORD_EMAIL_IN_PROGRESS
				|| mState == STATE_SIGN_IN_WITH_FACEBOOK_IN_PROGRESS
				|| mState == STATE_SIGN_IN_WITH_GOOGLE_IN_PROGRESS
				|| mState == STATE_FIREBASE_LOGOUT_IN_PROGRESS
				|| mState == STATE_FIREBASE_SIGN_UP_NEW_USER_IN_PROGRESS
				|| mState == STATE_FIREBASE_DATA_UPDATE_IN_PROGRESS
				|| mState == STATE_FIREBASE_EMAIL_PASSWORD_UPDATE_IN_PROGRESS) {
			return true;
		} else {
			return false;
		}
	}
}
