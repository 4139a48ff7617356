/*
 * Interface for any object that can hand out a LessonsDownloadManager.
 */
package com.calrozo.lessons;

import com.calrozo.lessons.LessonFiles.LessonsDownloadManager;

public interface LessonsManagerContainer {
    LessonsDownloadManager getLessonsDownloadManager();
}
