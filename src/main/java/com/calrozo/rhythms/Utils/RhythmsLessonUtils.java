/*
 * Maps a lesson's scene to the index of its first pad.
 */
package com.calrozo.rhythms.Utils;

import androidx.annotation.NonNull;

import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.rhythmsshared.RhythmsConstants;

public class RhythmsLessonUtils {
    public static int getFirstScenePadIndex(@NonNull final Lesson lesson){
        // Scene 1 starts at pad 0, and any other scene starts at SCENE_PADS_COUNT.
        return lesson.getScene() == 1
                ? 0 : RhythmsConstants.SCENE_PADS_COUNT;
    }
}
