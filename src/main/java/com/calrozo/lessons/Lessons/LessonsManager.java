/*
 * Static, read-only queries over lessons in the default Realm. Each method opens its own Realm
 * instance and closes it before returning, so every lesson it returns is first detached with
 * copyFromRealm and stays usable after the close. The ordered queries sort by level, then by
 * orderBy within a level.
 */
package com.calrozo.lessons.Lessons;

import android.os.SystemClock;

import com.calrozo.utils.System.MyLog;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class LessonsManager {

    public static int getLessonsCount() {
        Realm realm = Realm.getDefaultInstance();
        // Realm's count is a long and is narrowed to int here.
        int count = (int)realm.where(Lesson.class).count();
        realm.close();
        return count;
    }

    public static Lesson getLessonById(int lessonId) {
        Realm realmUIThread = Realm.getDefaultInstance();

        // id is the primary key, so at most one lesson matches.
        Lesson queriedLesson = realmUIThread.where(Lesson.class).equalTo("id", lessonId).findFirst();
        if (queriedLesson == null) {
            realmUIThread.close();
            return null;
        }

        // The copy is needed because managed objects become unusable once the Realm closes on the
        // next line.
        Lesson realmLesson = realmUIThread.copyFromRealm(queriedLesson);
        realmUIThread.close();

        return realmLesson;
    }

    public static Lesson getNextLessonById(int lessonId) {
        Realm realmUIThread = Realm.getDefaultInstance();
        // "Next" follows this level-then-orderBy order, so the result can be the first lesson of
        // the following level.
        RealmResults<Lesson> realmLessons = realmUIThread.where(Lesson.class).sort("level", Sort.ASCENDING, "orderBy", Sort.ASCENDING).findAll();
        int position = -1;
        for (Lesson lesson : realmLessons) {
            position++;
            if (lesson.getId() == lessonId) {
                break;
            }
        }
        // Example with ids in order [5, 9, 2]: id 9 stops at position 1, which becomes 2 and gives
        // lesson 2. Id 2 stops at 2, which becomes 3, past the end, so the result is null. An
        // unknown id ends at the list size and an empty result ends at 0, and both give null.
        position++;
        if (position >= realmLessons.size() ) {
            realmUIThread.close();
            return null;
        }

        Lesson lesson = realmLessons.get(position);
        if (lesson == null) {
            realmUIThread.close();
            return null;
        }

        lesson = realmUIThread.copyFromRealm(lesson);
        realmUIThread.close();
        return lesson;
    }

    public static long getLessonsCountForLevel(int level) {
        Realm realm = Realm.getDefaultInstance();
        // The count is narrowed to int and then widened again to the long return type.
        int count = (int)realm.where(Lesson.class).equalTo("level", level).count();
        realm.close();
        return count;
    }

    /**
     * Sum of weight over the level's lessons; 0 when the level has none.
     */
    public static int getLessonsWeightForLevel(int level) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Lesson> realmLessons = realm.where(Lesson.class).equalTo("level", level).findAll();
        int weight = 0;
        for (Lesson lesson : realmLessons) {
            weight += lesson.getWeight();
        }
        realm.close();
        return weight;
    }

    public static List<Lesson> getLessonsList() {
        long startTime = SystemClock.elapsedRealtime();

        Realm realmUIThread = Realm.getDefaultInstance();

        List<Lesson> outputList = new ArrayList<Lesson>();

        // Each managed result is copied out one at a time so the list outlives the closed Realm.
        RealmResults<Lesson> realmLessons = realmUIThread.where(Lesson.class).sort("level", Sort.ASCENDING, "orderBy", Sort.ASCENDING).findAll();
        for (Lesson realmLesson : realmLessons) {
            outputList.add(realmUIThread.copyFromRealm(realmLesson));
        }

        realmUIThread.close();

        long finishTime = SystemClock.elapsedRealtime();
        MyLog.d("Reading lessons list from the realm took: " + (finishTime - startTime) + " ms");
        return outputList;
    }

    public static List<Lesson> getLessonsListForLevel(int level) {
        long startTime = SystemClock.elapsedRealtime();

        Realm realmUIThread = Realm.getDefaultInstance();

        List<Lesson> outputList = new ArrayList<Lesson>();

        // Unlike getLessonsList, this query has no sort, so the order is whatever Realm returns.
        RealmResults<Lesson> realmLessons = realmUIThread.where(Lesson.class).equalTo("level", level).findAll();
        for (Lesson realmLesson : realmLessons) {
            outputList.add(realmUIThread.copyFromRealm(realmLesson));
        }

        realmUIThread.close();

        long finishTime = SystemClock.elapsedRealtime();
        MyLog.d("Reading lessons list from the realm took: " + (finishTime - startTime) + " ms");
        return outputList;
    }
}
