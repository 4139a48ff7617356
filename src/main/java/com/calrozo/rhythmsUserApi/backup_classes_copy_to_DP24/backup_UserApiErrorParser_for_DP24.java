/*
 * Holds the user account server's error codes as private int constants, one for each condition.
 * Each value is a different power of two, from 2 up to 8388608, so one integer can carry several
 * conditions and each can be tested with a bitwise AND. For example, a code of 2064 is 2048 plus
 * 16, which sets the required-parameters-missed flag and the not-enough-coins flag together.
 */
package com.calrozo.rhythmsUserApi.backup_classes_copy_to_DP24;

public class backup_UserApiErrorParser_for_DP24 {

    // Error codes returned by the user account server (bit flags)
    private static final int ERROR_CODE_USER_ACCOUNT_FIREBASE_SYNCED = 4096;
    /**
     * The declarations are in name order, not bit order. Bits 1 through 23 each appear exactly
     * once and the value 1 is not assigned, so no two flags overlap.
     */
    private static final int ERROR_CODE_USER_ACCOUNT_IMAGE_FILE_NOT_VALID = 2097152;
    private static final int ERROR_CODE_USER_ACCOUNT_IMAGE_NOT_PASSED = 262144;
    private static final int ERROR_CODE_USER_ACCOUNT_INVALID_HASH = 4;
    private static final int ERROR_CODE_USER_ACCOUNT_NOT_ALLOWED_ACTION = 32;
    private static final int ERROR_CODE_USER_ACCOUNT_NOT_ENOUGH_COINS = 16;
    private static final int ERROR_CODE_USER_ACCOUNT_NO_USER_DATA = 8;
    private static final int ERROR_CODE_USER_ACCOUNT_NO_USER_DATA_OLD_ACCOUNT = 32768;
    private static final int ERROR_CODE_USER_ACCOUNT_NO_USER_ID = 2;
    private static final int ERROR_CODE_USER_ACCOUNT_OLD_ACCOUNT_SYNCED = 8192;
    private static final int ERROR_CODE_USER_ACCOUNT_PRESET_ALREADY_PURCHASED = 64;
    private static final int ERROR_CODE_USER_ACCOUNT_PROMO_CODE_DOESNT_EXIST = 128;
    private static final int ERROR_CODE_USER_ACCOUNT_PROMO_CODE_IS_FULLY_USED = 512;
    private static final int ERROR_CODE_USER_ACCOUNT_PROMO_CODE_WAS_USED_BY_USER = 256;
    private static final int ERROR_CODE_USER_ACCOUNT_REQUIRED_PARAMETERS_MISSED = 2048;
    private static final int ERROR_CODE_USER_ACCOUNT_TOO_BIG_IMAGE_SIZE = 1048576;
    private static final int ERROR_CODE_USER_ACCOUNT_TOO_BIG_WIDTH_OR_HEIGHT = 8388608;
    private static final int ERROR_CODE_USER_ACCOUNT_TOO_LONG_STRING = 131072;
    private static final int ERROR_CODE_USER_ACCOUNT_UPLOAD_IMAGE_FAILED = 4194304;
    private static final int ERROR_CODE_USER_ACCOUNT_WRONG_IMAGE_EXTENSION = 524288;
    private static final int ERROR_CODE_USER_ACCOUNT_WRONG_PARAMETER_VALUE = 16384;
    private static final int ERROR_CODE_USER_ACCOUNT_WRONG_PRESET_ID = 65536;
    private static final int ERROR_CODE_USER_ACCOUNT_WRONG_SCRIPT_VERSION = 1024;
}
