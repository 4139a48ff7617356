/*
 * Parses presets and lessons from two JSON strings and stores both in one background Realm pass.
 * Both configs are parsed before any write, so a JSON error in either leaves the database
 * unchanged. The writes then run in a single transaction, presets first. For each type, stored ids
 * are collected, ids present in the config are struck off, and the ids left over are deleted. The
 * inherited onPostExecute reports mIsSuccess to the listener.
 */
package com.calrozo.drumpads24.PresetsAndLessonsConfig;

import com.calrozo.analytics.Analytics;
import com.calrozo.drumpads24.presetsConfig.PresetsConfigUpdateTask;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.presets.Presets.Preset;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class PresetsAndLessonsConfigUpdateTask extends PresetsConfigUpdateTask {

    /**
     * Stages recorded in currentProcess to label a failure for analytics; only the parse methods
     * declare JSONException, so the write stages have no case in the switch.
     */
    protected static final int PROCESS_PARSE_PRESETS_CONFIG = 1;
    protected static final int PROCESS_WRITE_PRESETS_CONFIG = 2;
    protected static final int PROCESS_PARSE_LESSONS_CONFIG = 3;
    protected static final int PROCESS_WRITE_LESSONS_CONFIG = 4;
    
    protected RealmResults<Lesson> mExistingLessons;
    /**
     * Ids of stored lessons that were not found in the parsed config; whatever remains after
     * parsing is deleted.
     */
    protected HashSet<Integer> mExistingLessonIds;
    protected ArrayList<Lesson> mParsedLessons = new ArrayList<>();
    protected String mLessonsConfig;

    public PresetsAndLessonsConfigUpdateTask(MyOnTaskCompletedListener<Void, Void> listener, String presetsConfig, String lessonsConfig) {
        super(listener, presetsConfig);
        mLessonsConfig = lessonsConfig;
    }

    @Override
    public void run() {
        MyLog.d("started asyncTask to update lessons config");
        executeOnExecutor(MyThreadPool.getExecutor(MyThreadPool.TASK_TYPE_PRIMARY), new Void[0]);
    }

    /**
     * Overriding this replaces the parent's private presets-only path with the combined one.
     */
    @Override
    protected Void doInBackground(Void... params) {
        processPresetsAndLessonsConfig();
        return null;
    }

    private void processPresetsAndLessonsConfig() {
        Realm realm = Realm.getDefaultInstance();

        int currentProcess = PROCESS_PARSE_PRESETS_CONFIG;
        try {
            parsePresetsConfig(realm);
            currentProcess = PROCESS_PARSE_LESSONS_CONFIG;
            parseLessonConfigs(realm);
            MyLog.d("Starting transaction to write presets and configs to Realm");
            realm.beginTransaction();

            // Presets are written before lessons, so a lesson's preset lookup inside the same
            // transaction can find a preset that this config adds.
            currentProcess = PROCESS_WRITE_PRESETS_CONFIG;
            writePresetsConfigToRealm(realm);
            currentProcess = PROCESS_WRITE_LESSONS_CONFIG;
            writeLessonsConfigToRealm(realm);
            MyLog.d("Presets config written to realm. Items: " + mParsedPresets.size() + ". Lessons config written to realm. Items: " + mParsedLessons.size());
        } catch (JSONException ex) {
            MyLog.d("Error while parsing presets and lessons config: " + ex.getMessage());
            mIsSuccess = false;
            // parse errors happen before the transaction is started
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();

            switch (currentProcess) {
                case PROCESS_PARSE_PRESETS_CONFIG:
                    Analytics.trackInternalEvent("Presets config: failed to parse", ex.getMessage());
                    break;
                case PROCESS_PARSE_LESSONS_CONFIG:
                    Analytics.trackInternalEvent("Lessons config: failed to parse", ex.getMessage());
                    break;
            }

            return;
        }
        realm.commitTransaction();
        realm.close();
    }

    protected void parseLessonConfigs(Realm realm) throws JSONException {
        mExistingLessons = realm.where(Lesson.class).findAll();
        mExistingLessonIds = new HashSet<>();
        for (Lesson db : mExistingLessons) {
            mExistingLessonIds.add(db.getId());
        }

        // An empty array leaves every stored id in the set, so every stored lesson is deleted; an
        // empty string throws JSONException here.
        JSONArray items = new JSONArray(mLessonsConfig);
        for (int i = 0; i < items.length(); i++) {
            Lesson item = new Lesson();
            item.parseFromJSONObject(items.getJSONObject(i));
            mParsedLessons.add(item);
            // Ids are struck off even for entries later rejected as invalid, so a corrupted entry
            // keeps its stored record. For example, stored ids {1, 2, 3} and config ids {2, 3, 4}
            // leave {1} for deletion.
            mExistingLessonIds.remove(item.getId());
        }
    }

    protected void writeLessonsConfigToRealm(Realm realm) {
        for (Lesson lesson : mParsedLessons) {
            copyOrUpdateLessonInRealm(realm, lesson);
        }

        for (int lessonId : mExistingLessonIds) {
            Lesson dbLesson = realm.where(Lesson.class).equalTo("id", lessonId).findFirst();
            if (dbLesson != null) {
                // Child description objects are deleted first, because Realm does not cascade
                // deletes.
                dbLesson.getDescriptionList().deleteAllFromRealm();
                dbLesson.deleteFromRealm();
                MyLog.d("Deleted lesson with id " + lessonId + " from realm because it was removed from the config");
            }
        }
    }

    private void copyOrUpdateLessonInRealm(Realm realm, Lesson lesson) {
        if (!lesson.isConfigValid) {
            MyLog.e("Not saving to realm db - lesson config with id " + lesson.getId() + " is corrupted");
            return;
        }

        Lesson existingDbItem = realm.where(Lesson.class).equalTo("id", lesson.getId()).findFirst();

        boolean itemExist = (existingDbItem != null);
        // existingDbItem is null for a new lesson; isEqual decides whether anything is written.
        boolean needToUpdateItem = !lesson.isEqual(existingDbItem, lesson);

        if (itemExist && needToUpdateItem) {
            // The old description objects are removed before the copy replaces the list, so the
            // previous entries are not left behind.
            existingDbItem.getDescriptionList().deleteAllFromRealm();
        }

        // A lesson with no preset object is linked to the stored preset matching its presetId; if
        // that preset is missing, the link stays null.
        if (lesson.getPreset() == null) {
            Preset realmPreset = realm.where(Preset.class).equalTo("id", lesson.getPresetId()).findFirst();
            lesson.setPreset(realmPreset);
        }

        if (needToUpdateItem) {
            realm.copyToRealmOrUpdate(lesson);
        }
    }

}
