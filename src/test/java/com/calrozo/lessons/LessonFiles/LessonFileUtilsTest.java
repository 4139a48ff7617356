/*
 * Checks when a lesson counts as downloaded: it needs the MIDI file and a version file in its
 * folder, and the written version must be at least the lesson's version.
 */
package com.calrozo.lessons.LessonFiles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.calrozo.lessons.Lessons.Lesson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LessonFileUtilsTest {

    /**
     * Builds an unmanaged lesson with only an id and a version, which is all the file checks here
     * use.
     */
    private static Lesson lesson(int id, int version) {
        Lesson lesson = new Lesson();
        lesson.realmSet$id(id);
        lesson.realmSet$version(version);
        return lesson;
    }

    @Test
    public void downloadedLessonCountsOnlyUpToItsStoredVersion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Lesson stored = lesson(7, 3);

        assertFalse(LessonFileUtils.isLessonDownloaded(context, stored));

        File dir = LessonFileUtils.createLessonDir(context, stored);
        assertTrue(new File(dir, "lesson.mid").createNewFile());
        // The MIDI file alone is not enough.
        assertFalse("no version file yet", LessonFileUtils.isLessonDownloaded(context, stored));

        LessonFileUtils.writeVersionFile(context, stored);
        assertTrue(LessonFileUtils.isLessonDownloaded(context, stored));
        // The version file holds 3. Version 2 still counts as downloaded and version 4 does not,
        // so the check is stored ≥ required.
        assertTrue(LessonFileUtils.isLessonDownloaded(context, lesson(7, 2)));
        assertFalse("a newer lesson version downloads again",
                LessonFileUtils.isLessonDownloaded(context, lesson(7, 4)));
    }
}
