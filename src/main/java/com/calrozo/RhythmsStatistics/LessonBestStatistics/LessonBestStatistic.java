/*
 * A Realm-persisted record of one user's best points for one lesson in one game mode. It is filled
 * either from a server JSON object through parseFromJSONObject or field by field through the
 * setters. It also keeps a link to the Lesson object, so queries can filter on lesson fields such
 * as level.
 */
package com.calrozo.RhythmsStatistics.LessonBestStatistics;

import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonBestStatistic extends RealmObject{

    /**
     * Primary key, which copyToRealmOrUpdate uses to decide between inserting and replacing a row.
     */
    @PrimaryKey
    private int id;

    @Index
    private int lessonId;

    private Lesson lesson;

    @Index
    private String userId;

    private int gameMode;

    private int points;

    public LessonBestStatistic () {

    }

    /**
     * Reads the keys in order, so a missing or mistyped key throws JSONException and leaves the
     * earlier fields already assigned. The lesson lookup must come after lessonId is set, because
     * it depends on it.
     */
    public void parseFromJSONObject(JSONObject jsonObject) throws JSONException {

        id = jsonObject.getInt("id");
        lessonId = jsonObject.getInt("lessonId");
        userId = jsonObject.getString("userId");
        gameMode = jsonObject.getInt("gameMode");
        points = jsonObject.getInt("points");

        /** Retrieve lesson by its id */
        lesson = LessonsManager.getLessonById(lessonId);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLessonId() {
        return lessonId;
    }

    public void setLessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public void setLesson(Lesson lesson) {
        this.lesson = lesson;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getGameMode() {
        return gameMode;
    }

    public void setGameMode(int gameMode) {
        this.gameMode = gameMode;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
