/*
 * Shared base for tasks whose server reply carries lesson statistics. Subclasses call the two
 * parse methods on the reply data, then call updateDataInRealm inside an open write transaction.
 * updateDataInRealm reads both fields that the parse methods fill, so parsing must come first.
 * When the user is signed in, it also stores the returned user and moves anonymous statistics to
 * that user's id.
 */
package com.calrozo.rhythmsUserApi.UserApi.Tasks;

import android.app.Application;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatistic;
import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatisticsManager;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedThreadPoolExecutor;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserApiStatisticsTask extends UserApiTask {

    /**
     * Ids read from data.lessonsDetailedStatistics.savedIds, which updateDataInRealm deletes from
     * local storage.
     */
    protected HashSet<Integer> mSavedLessonDetailStatisticIds;
    /**
     * Best results read from data.lessonsBestStatistics, each merged locally only if it is better.
     */
    protected ArrayList<LessonDetailedStatistic> mLessonBestDetailedStatistics;


    public UserApiStatisticsTask(Application app,
                                 UserApiManager.OnUserApiTaskCompletedListener listener,
                                 QueueBackedThreadPoolExecutor<UserApiTask> executor) {
        super(app, listener, executor);
    }

    protected void parseSavedLessonDetailedStatisticIds() throws JSONException {
        mSavedLessonDetailStatisticIds = new HashSet<>();
        JSONObject lessonsDetailedStatistics = getDataObject().getJSONObject("lessonsDetailedStatistics");

        JSONArray savedIdsArray = lessonsDetailedStatistics.getJSONArray("savedIds");
        for(int i = 0; i < savedIdsArray.length(); i++){
            mSavedLessonDetailStatisticIds.add(savedIdsArray.getInt(i));
        }
    }

    /**
     * The order is: the signed-in user and ownership first, then removal of the saved detailed
     * statistics, then merging the best results, and last recomputing the level statistic. The
     * loop throws NullPointerException if parseLessonBestDetailedStatistics has not run.
     */
    protected void updateDataInRealm(Realm realm, boolean signedIn) throws JSONException {
        String userId = null;

        if(signedIn){
            userId = updateUserWithServerResponse(realm);
            assignUserIdToAnonymousLessonStatistics(realm, userId);
        }

        LessonDetailedStatisticsManager.removeDetailedLessonStatisticsForIds(realm, mSavedLessonDetailStatisticIds);

        for(LessonDetailedStatistic lds : mLessonBestDetailedStatistics){
            LessonBestStatisticsManager.saveLessonResultsIfBetter(realm, lds);
        }

        // When signed in, the level uses the id from the reply; otherwise it uses the id of the
        // user captured when the task was built.
        UserLevelStatisticsManager.updateUserLevelStatistic(realm, signedIn ? userId : mUser.getId());
    }

    /**
     * Statistics stored with an empty userId belong to no account, so every one of both kinds is
     * given the signed-in id. Setters on managed Realm objects need the open write transaction.
     */
    private void assignUserIdToAnonymousLessonStatistics(Realm realm, String userId) {
        RealmResults<LessonBestStatistic> bestResults =
                realm.where(LessonBestStatistic.class)
                        .equalTo("userId", "")
                        .findAll();

        for(LessonBestStatistic result : bestResults){
            result.setUserId(userId);
        }

        RealmResults<LessonDetailedStatistic> detailResults =
                realm.where(LessonDetailedStatistic.class)
                        .equalTo("userId", "")
                        .findAll();

        for(LessonDetailedStatistic result : detailResults){
            result.setUserId(userId);
        }
    }

    /**
     * Each array element is parsed into a new LessonDetailedStatistic. A malformed element throws
     * and stops parsing, leaving the list partly filled.
     */
    protected void parseLessonBestDetailedStatistics() throws JSONException {
        mLessonBestDetailedStatistics = new ArrayList<>();
        JSONArray lessonBestStatisticsArray = getDataObject().getJSONArray("lessonsBestStatistics");
        for(int i = 0; i < lessonBestStatisticsArray.length(); i++){
            JSONObject lessonBestStatistic = lessonBestStatisticsArray.getJSONObject(i);
            LessonDetailedStatistic lds = new LessonDetailedStatistic();
            lds.parseFromJSONObject(lessonBestStatistic);
            mLessonBestDetailedStatistics.add(lds);
        }
    }
}
