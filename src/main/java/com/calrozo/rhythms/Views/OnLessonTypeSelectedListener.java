/*
 * Callback that reports which lesson type the user selected.
 */
package com.calrozo.rhythms.Views;

public interface OnLessonTypeSelectedListener {
    void OnLessonTypeSelected(int lessonType);
}
