/*
 * Turns the stored lesson results for one user into a JSON array string.
 * getLessonDetailedStatisticsServerParam loads the list and has
 * formatDetailedStatisticForServerParam turn each entry into a JSON object string. It then joins
 * the non-empty strings with commas inside square brackets.
 */
package com.calrozo.rhythmsUserApi.UserApi;

import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatisticsManager;
import com.calrozo.utils.System.MyLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApiUtils {

    /**
     * With no results this returns "[]". A comma is added only once the builder already holds
     * something, so if the first of A, B and C fails, the result is [B,C] with no leading comma.
     */
    public static String getLessonDetailedStatisticsServerParam(String userId) {
        StringBuilder list = new StringBuilder();
        List<LessonDetailedStatistic> statistics = LessonDetailedStatisticsManager.getLessonResultsForUserId(userId);
        for (int i = 0; i < statistics.size(); i++) {
            String statistic = formatDetailedStatisticForServerParam(userId, statistics.get(i));
            // A statistic that failed to serialise is left out, so the array stays valid JSON.
            if (statistic.isEmpty()) {
                continue;
            }
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(statistic);
        }
        return "[" + list.toString() + "]";
    }

    /**
     * Returns "" if any put throws, which the caller takes as a signal to skip the entry.
     * Otherwise it returns one compact JSON object.
     */
    private static String formatDetailedStatisticForServerParam(String userId, LessonDetailedStatistic statistic) {
        JSONObject statisticObject = new JSONObject();
        try {
            statisticObject.put("id",statistic.getId());
            statisticObject.put("lessonId",statistic.getLessonId());
            String uId = statistic.getUserId();
            // A stored user id of "" is replaced by the userId that was asked for, so results
            // saved without an id are still sent under that user.
            statisticObject.put("userId",uId.equals("") ? userId : uId);
            statisticObject.put("gameMode",statistic.getGameMode());
            statisticObject.put("requiredClicks",statistic.getRequiredClicks());
            statisticObject.put("totalClicks",statistic.getTotalClicks());
            statisticObject.put("correctClicks",statistic.getCorrectClicks());
            statisticObject.put("wrongClicks",statistic.getWrongClicks());
            statisticObject.put("missedClicks",statistic.getMissedClicks());
            statisticObject.put("requiredDuration",statistic.getRequiredDuration());
            statisticObject.put("actualDuration",statistic.getActualDuration());
            statisticObject.put("accuracy",statistic.getAccuracy());
            statisticObject.put("points",statistic.getPoints());
            // The long division drops the milliseconds, so 90,500 ms becomes 90 seconds.
            statisticObject.put("gameDate",(statistic.getGameDate().getTime()/1000L)); //As unix timestamp
            statisticObject.put("isFinished",statistic.getIsFinished());
        } catch (JSONException e) {
            MyLog.e("Filed to prepare JSONObject for LessonDetailedStatistic with id: "
                    + statistic.getId() + ", error:  " + e.toString());
            return "";
        }
        return statisticObject.toString();
    }
}
