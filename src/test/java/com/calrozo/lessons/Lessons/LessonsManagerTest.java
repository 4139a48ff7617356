/*
 * Checks lesson ordering: the list is sorted by level and then by order within a level. The next
 * lesson is the one after the given one in that order, and the last lesson has none. Setup
 * replaces every stored lesson with three known rows.
 */
package com.calrozo.lessons.Lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application: the app's own one starts importing the bundled catalogue into the store.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LessonsManagerTest {

    @Before
    public void storeThreeLessons() {
        // The store lives as long as the process, so rows of earlier tests are deleted first.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Lesson.class).findAll().deleteAllFromRealm();
        realm.copyToRealm(lesson(1, 2, 1));
        realm.copyToRealm(lesson(2, 1, 2));
        realm.copyToRealm(lesson(3, 1, 1));
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void listsLessonsByLevelThenOrderAndFindsTheNextOne() {
        List<Integer> ids = new ArrayList<>();
        for (Lesson lesson : LessonsManager.getLessonsList()) {
            ids.add(lesson.getId());
        }
        // Lesson 3 (level 1, order 1), lesson 2 (level 1, order 2), lesson 1 (level 2, order 1).
        // Level is compared before order, so lesson 1 comes last despite its order of 1.
        assertEquals(Arrays.asList(3, 2, 1), ids);
        assertEquals(2, LessonsManager.getNextLessonById(3).getId());
        assertEquals(1, LessonsManager.getNextLessonById(2).getId());
        // Lesson 1 ends the list, so it has no next lesson.
        assertNull(LessonsManager.getNextLessonById(1));
    }

    private static Lesson lesson(int id, int level, int orderBy) {
        Lesson lesson = new Lesson();
        lesson.realmSet$id(id);
        lesson.realmSet$level(level);
        lesson.realmSet$orderBy(orderBy);
        return lesson;
    }
}
