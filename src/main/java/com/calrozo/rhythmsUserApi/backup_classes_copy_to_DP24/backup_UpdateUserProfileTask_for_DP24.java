/*
 * Declares an empty public class with no fields, methods or behavior of its own.
 */
package com.calrozo.rhythmsUserApi.backup_classes_copy_to_DP24;

public class backup_UpdateUserProfileTask_for_DP24 {
}
