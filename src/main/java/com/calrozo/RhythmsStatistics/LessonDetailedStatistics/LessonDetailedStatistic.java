/*
 * Holds one played lesson attempt as a Realm row: who played (userId), which lesson (lessonId plus
 * a resolved Lesson link), the game mode and time, click counts, durations, accuracy, points and a
 * finished value. parseFromJSONObject fills an instance from a server JSON object. The public
 * getters and setters route every read and write through the realmGet$/realmSet$ methods, which
 * here touch the plain fields. Because a managed Realm proxy subclass can override those methods
 * to use the database instead, callers should go through the getters and setters, not the fields.
 */
package com.calrozo.RhythmsStatistics.LessonDetailedStatistics;

import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;

import io.realm.LessonDetailedStatisticRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonDetailedStatistic extends RealmObject implements LessonDetailedStatisticRealmProxyInterface {

    /**
     * Primary key. LessonDetailedStatisticsManager overwrites it with an auto-increment value
     * before storing, and copyToRealm throws on a second row with the same id.
     */
    @PrimaryKey
    private int     id;
    /**
     * Not read from JSON but looked up from lessonId, both in parseFromJSONObject and when the
     * manager saves, so it has to be refreshed whenever lessonId changes.
     */
    private Lesson  lesson;     // linked lesson object
    /**
     * Indexed, like userId, to speed equality queries on this column; it is also the key used to
     * find the linked lesson.
     */
    @Index
    private int     lessonId;
    /**
     * Queried by LessonDetailedStatisticsManager.getLessonResultsForUserId, which matches both
     * this value and the empty string.
     */
    @Index
    private String  userId;
    private int     gameMode;
    private Date    gameDate;   // date and time when played
    private int     requiredClicks;
    private int     totalClicks;
    private int     correctClicks;
    private int     wrongClicks;
    private int     missedClicks;
    /**
     * Both durations are longs copied unchanged from JSON or preferences; no unit conversion
     * happens anywhere here.
     */
    private long    requiredDuration;
    private long    actualDuration;
    private int     accuracy;
    private int     points;
    /**
     * Kept as an int rather than a boolean and copied as is from JSON and preferences.
     */
    private int     isFinished;

    /**
     * Realm creates managed instances as RealmObjectProxy subclasses, which need their object
     * context injected while constructing. A plain new instance skips this and stays unmanaged
     * until it is copied into a Realm.
     */
    public LessonDetailedStatistic() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads every key with the throwing getInt/getString/getLong. A missing or mistyped key
     * therefore raises JSONException partway through, leaving the fields set before it already
     * changed. The id taken here is later replaced if the object goes through
     * saveLessonDetailedStatistic.
     */
    public void parseFromJSONObject(JSONObject jsonObject) throws JSONException {
        setId(jsonObject.getInt("id"));
        setLessonId(jsonObject.getInt("lessonId"));
        setUserId(jsonObject.getString("userId"));
        setGameMode(jsonObject.getInt("gameMode"));
        setPoints(jsonObject.getInt("points"));
        // Must come after setLessonId, because the lookup reads getLessonId(); placed earlier it
        // would use the previous lesson id.
        setLesson(LessonsManager.getLessonById(getLessonId()));
        setRequiredClicks(jsonObject.getInt("requiredClicks"));
        setTotalClicks(jsonObject.getInt("totalClicks"));
        setCorrectClicks(jsonObject.getInt("correctClicks"));
        setWrongClicks(jsonObject.getInt("wrongClicks"));
        // server sends the date in seconds
        setGameDate(new Date(jsonObject.getLong("gameDate")*1000));
        setMissedClicks(jsonObject.getInt("missedClicks"));
        setRequiredDuration(jsonObject.getLong("requiredDuration"));
        setActualDuration(jsonObject.getLong("actualDuration"));
        setAccuracy(jsonObject.getInt("accuracy"));
        setIsFinished(jsonObject.getInt("isFinished"));
    }

    // getters and setters
    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public Lesson getLesson() {
        return realmGet$lesson();
    }

    public void setLesson(Lesson lesson) {
        realmSet$lesson(lesson);
    }

    public int getLessonId() {
        return realmGet$lessonId();
    }

    public void setLessonId(int lessonId) {
        realmSet$lessonId(lessonId);
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public int getGameMode() {
        return realmGet$gameMode();
    }

    public void setGameMode(int gameMode) {
        realmSet$gameMode(gameMode);
    }

    public Date getGameDate() {
        return realmGet$gameDate();
    }

    public void setGameDate(Date gameDate) {
        realmSet$gameDate(gameDate);
    }

    public int getRequiredClicks() {
        return realmGet$requiredClicks();
    }

    public void setRequiredClicks(int requiredClicks) {
        realmSet$requiredClicks(requiredClicks);
    }

    public int getTotalClicks() {
        return realmGet$totalClicks();
    }

    public void setTotalClicks(int totalClicks) {
        realmSet$totalClicks(totalClicks);
    }

    public int getCorrectClicks() {
        return realmGet$correctClicks();
    }

    public void setCorrectClicks(int correctClicks) {
        realmSet$correctClicks(correctClicks);
    }

    public int getWrongClicks() {
        return realmGet$wrongClicks();
    }

    public void setWrongClicks(int wrongClicks) {
        realmSet$wrongClicks(wrongClicks);
    }

    public int getMissedClicks() {
        return realmGet$missedClicks();
    }

    public void setMissedClicks(int missedClicks) {
        realmSet$missedClicks(missedClicks);
    }

    public long getRequiredDuration() {
        return realmGet$requiredDuration();
    }

    public void setRequiredDuration(long requiredDuration) {
        realmSet$requiredDuration(requiredDuration);
    }

    public long getActualDuration() {
        return realmGet$actualDuration();
    }

    public void setActualDuration(long actualDuration) {
        realmSet$actualDuration(actualDuration);
    }

    public int getAccuracy() {
        return realmGet$accuracy();
    }

    public void setAccuracy(int accuracy) {
        realmSet$accuracy(accuracy);
    }

    public int getPoints() {
        return realmGet$points();
    }

    public void setPoints(int points) {
        realmSet$points(points);
    }

    public int getIsFinished() {
        return realmGet$isFinished();
    }

    public void setIsFinished(int isFinished) {
        realmSet$isFinished(isFinished);
    }

    // Realm proxy accessors
    @Override
    public int realmGet$accuracy() {
        // These accessors read and write the backing fields directly. On a managed proxy they are
        // replaced, so there the fields themselves need not hold the stored values.
        return accuracy;
    }

    @Override
    public long realmGet$actualDuration() {
        return actualDuration;
    }

    @Override
    public int realmGet$correctClicks() {
        return correctClicks;
    }

    @Override
    public Date realmGet$gameDate() {
        return gameDate;
    }

    @Override
    public int realmGet$gameMode() {
        return gameMode;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$isFinished() {
        return isFinished;
    }

    @Override
    public Lesson realmGet$lesson() {
        return lesson;
    }

    @Override
    public int realmGet$lessonId() {
        return lessonId;
    }

    @Override
    public int realmGet$missedClicks() {
        return missedClicks;
    }

    @Override
    public int realmGet$points() {
        return points;
    }

    @Override
    public int realmGet$requiredClicks() {
        return requiredClicks;
    }

    @Override
    public long realmGet$requiredDuration() {
        return requiredDuration;
    }

    @Override
    public int realmGet$totalClicks() {
        return totalClicks;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public int realmGet$wrongClicks() {
        return wrongClicks;
    }

    @Override
    public void realmSet$accuracy(int accuracy) {
        // The setters store values with no range check, so counts, accuracy and points accept any
        // int, negatives included.
        this.accuracy = accuracy;
    }

    @Override
    public void realmSet$actualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    @Override
    public void realmSet$correctClicks(int correctClicks) {
        this.correctClicks = correctClicks;
    }

    @Override
    public void realmSet$gameDate(Date gameDate) {
        this.gameDate = gameDate;
    }

    @Override
    public void realmSet$gameMode(int gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$isFinished(int isFinished) {
        this.isFinished = isFinished;
    }

    @Override
    public void realmSet$lesson(Lesson lesson) {
        // Stores only the link; lessonId is not updated to match, so the two can disagree if they
        // are set separately.
        this.lesson = lesson;
    }

    @Override
    public void realmSet$lessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    @Override
    public void realmSet$missedClicks(int missedClicks) {
        this.missedClicks = missedClicks;
    }

    @Override
    public void realmSet$points(int points) {
        this.points = points;
    }

    @Override
    public void realmSet$requiredClicks(int requiredClicks) {
        this.requiredClicks = requiredClicks;
    }

    @Override
    public void realmSet$requiredDuration(long requiredDuration) {
        this.requiredDuration = requiredDuration;
    }

    @Override
    public void realmSet$totalClicks(int totalClicks) {
        this.totalClicks = totalClicks;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    @Override
    public void realmSet$wrongClicks(int wrongClicks) {
        this.wrongClicks = wrongClicks;
    }
}
