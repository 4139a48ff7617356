/*
 * Holds the fixed names and numbers shared by the user API classes: action names, JSON keys,
 * response and task codes, and executor sizes. UserApiManager reads the two thread counts when it
 * builds its executors. Its isTaskInQueue and cancelTasksByCode look tasks up by the integer task
 * codes, so each code must stay distinct. Most members are string keys, and a few are int
 * settings.
 */
package com.calrozo.rhythmsUserApi.UserApi;

public class UserApiConstants {
	public static final String SCRIPT_VERSION_VALUE = "1";

	/**
	 * Not final, so it starts as null and holds whatever value is assigned to it at runtime,
	 * unlike the encoded constant that follows it.
	 */
	public static String SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT;
	public static final String SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT_ENCRYPTED =
			"ZmRnN0U2M2tMZDkySGozcGFtcTM1azdhODFLbg==";

	public static final String AVATAR_TO_UPLOAD_FILE_NAME = "DP24_user_account_avatar_file_to_upload.jpg";

	/**
	 * Action names match most of the task codes below, but there is no action string here for
	 * deleting or restoring a user.
	 */
	public static final String ACTION_GET_USER_DATA = "getUserData";
	public static final String ACTION_SAVE_LESSON_DETAILED_STATISTICS = "saveLessonDetailedStatistic";
	public static final String ACTION_SYNC_SUBSCRIPTION = "syncSubscription";
	public static final String ACTION_UPDATE_USER_PROFILE_DATA = "updateUserProfileData";
	public static final String ACTION_UPDATE_USER_FCM_TOKEN = "updateUserFcmToken";
	public static final String ACTION_UPDATE_NOTIFICATIONS_STATUS = "updateUserNotificationsStatus";

	public static final String OBJECT_ERROR = "error";
	public static final String OBJECT_DATA = "data";
	public static final String OBJECT_USER = "user";
	public static final String OBJECT_SUBSCRIPTION = "subscription";


	/**
	 * Maximum pool sizes for UserApiManager's two executors. Lesson statistics get 4, and every
	 * other task shares an executor capped at 1, so those tasks run one at a time.
	 */
	public static final int PRIMARY_TASKS_MAX_THREADS_COUNT = 4;
	public static final int SEQUENTIAL_EXECUTION_THREAD_COUNT = 1;

	public static final int RESPONSE_CODE_OK = 0;

	/**
	 * Task codes are neither contiguous nor in numeric order (2 comes after 3), and 4, 5, 6 and 10
	 * are unused here. A new code must not reuse one of these, because queue lookups and
	 * cancellation match on the code alone.
	 */
	public static final int TASK_GET_USER_DATA = 1;
	public static final int TASK_SAVE_LESSON_DETAILED_STATISTICS = 3;
	public static final int TASK_SYNC_SUBSCRIPTION = 2;
	public static final int TASK_DELETE_USER = 7;
	public static final int TASK_RESTORE_OLD_USER_DATA = 8;
	public static final int TASK_UPDATE_USER_PROFILE = 9;
	public static final int TASK_UPDATE_USER_FCM_TOKEN = 11;
	public static final int TASK_UPDATE_USER_NOTIFICATIONS_STATUS = 12;

	public static final String PARAM_HASH = "hash";
	public static final String PARAM_SCRIPT_VERSION = "scriptVersion";
	public static final String PARAM_USER_ID = "userId";

	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_DESCRIPTION = "description";
	public static final String PARAM_IMAGE_URL = "imageUrl";
	public static final String PARAM_LINK = "link";

	public static final String PARAM_INTERNAL_USER_ID = "internalUserId";
	public static final String PARAM_CURRENT_COINS = "currentCoins";
	/**
	 * The key string is presetsIds, which differs from the constant's name; only the string value
	 * matters to anything that reads the key.
	 */
	public static final String PARAM_PRESET_IDS = "presetsIds";
	public static final String PARAM_IS_ADS_REMOVED = "isAdsRemoved";
	public static final String PARAM_USER_STATISTICS = "userStatistics";
	public static final String PARAM_SAVED_IDS = "savedIds";

	public static final String PARAM_COUNT_OF_FOLLOWERS = "countOfFollowers";
	public static final String PARAM_COUNT_OF_FOLLOWINGS = "countOfFollowings";
	public static final String PARAM_COUNT_OF_PUBLIC_POSTS = "countOfPublicPosts";
	public static final String PARAM_COUNT_OF_USER_FOLLOWERS = "countOfUserFollowers";
	public static final String PARAM_COUNT_OF_USER_FOLLOWINGS = "countOfUserFollowings";
	public static final String PARAM_ALL_POSTS_COUNT = "countOfAllPosts";

	/**
	 * Same value as PARAM_LESSONS_DETAILED_STATISTICS further down, so both constants name one
	 * key.
	 */
	public static final String PARAM_LESSON_DETAILED_STATISTICS = "lessonsDetailedStatistics";
	public static final String PARAM_LESSON_BEST_STATISTICS = "lessonsBestStatistics";

	public static final String PARAM_ANDROID_SYNCED = "isAndroidSynced";
	public static final String PARAM_DEVICE_DATE = "deviceDate";

	public static final String PARAM_CLIENT_REQUEST_ID = "clientRequestId";

	public static final String PARAM_PLATFORM = "platform";
	/**
	 * A value to pair with the PARAM_PLATFORM key rather than a key of its own.
	 */
	public static final String PARAM_PLATFORM_ANDROID = "android";

	public static final String PARAM_ERROR_CODE = "code";
	public static final String PARAM_ERROR_MESSAGE = "message";
	public static final String PARAM_ERROR_DETAILS = "details";

	public static final String PARAM_USER_PROFILE_IMAGE_FILE = "userProfileImage";

	public static final String PARAM_NOTIFICATIONS = "notifications";
	public static final String PARAM_LESSONS_DETAILED_STATISTICS = "lessonsDetailedStatistics";

	public static final String PARAM_NEW_FCM_TOKEN = "newFcmToken";
	public static final String PARAM_OLD_FCM_TOKEN = "oldFcmToken";
	public static final String PARAM_IS_FCM_TOKEN_UPDATED = "isFcmTokenUpdated";
}
