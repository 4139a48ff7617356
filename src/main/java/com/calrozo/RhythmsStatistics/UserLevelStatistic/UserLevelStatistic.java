/*
 * Stores one user's level progress as a Realm object: a numeric primary key, the user id, the
 * current level, the points needed for that level and the points earned toward it.
 * getUserLevelProgressPercent turns the two point counts into a whole-number percentage.
 */
package com.calrozo.RhythmsStatistics.UserLevelStatistic;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserLevelStatistic extends RealmObject {
    @PrimaryKey
    private int id;

    private String userId;
    private int userLevel;
    private int requiredPoints;
    private int userPoints;

    /**
     * A new object starts at level 1 with no points, so a user without a stored row reads as level
     * 1 at 0 percent.
     */
    public UserLevelStatistic() {
        this.userId = "";
        this.userLevel = 1;
        this.requiredPoints = 0;
        this.userPoints = 0;
    }

    /**
     * Integer division truncates, so 45 of 60 points gives 4500 / 60 = 75, and 59 of 60 gives 98.
     * Zero required points returns 0 instead of dividing by zero. The result goes above 100 when
     * userPoints is larger than requiredPoints.
     */
    public int getUserLevelProgressPercent() {
        if (requiredPoints == 0) {
            return 0;
        } else {
            return 100 * userPoints / requiredPoints;
        }
    }

    //==============================================================================================
    // Getters and setters
    //==============================================================================================
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public int getUserLevel() { return userLevel; }
    public void setUserLevel(int userLevel) { this.userLevel = userLevel; }
    public int getRequiredPoints() { return requiredPoints; }
    public void setRequiredPoints(int requiredPoints) { this.requiredPoints = requiredPoints; }
    public int getUserPoints() { return userPoints; }
    public void setUserPoints(int userPoints) { this.userPoints = userPoints; }
}
