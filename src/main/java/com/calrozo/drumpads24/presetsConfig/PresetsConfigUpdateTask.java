/*
 * Parses a presets JSON array on a background thread and mirrors it into Realm. New or changed
 * presets are copied in, stored presets missing from the array are deleted, and identical ones are
 * left alone. Parsing finishes before the write transaction begins, so malformed JSON changes
 * nothing and clears mIsSuccess. onPostExecute then tells the listener which outcome occurred, and
 * subclasses reuse the parse and write methods in their own flow.
 */
package com.calrozo.drumpads24.presetsConfig;

import android.os.AsyncTask;

import com.calrozo.analytics.Analytics;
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

public class PresetsConfigUpdateTask extends AsyncTask<Void, Void, Void> {

    protected RealmResults<Preset> mExistingPresets;
    /**
     * Starts as every stored preset id; parsing removes each id found in the config, which leaves
     * the ids to delete.
     */
    protected HashSet<Integer> mExistingPresetIds;
    protected ArrayList<Preset> mParsedPresets = new ArrayList<>();
    protected String mPresetsConfig;
    /**
     * Stays true unless a JSONException is caught; onPostExecute reads it to choose the callback.
     */
    protected boolean mIsSuccess = true;

    protected MyOnTaskCompletedListener<Void, Void> mListener;

    public PresetsConfigUpdateTask(MyOnTaskCompletedListener<Void, Void> listener, String presetsConfig) {
        super();
        mListener = listener;
        mPresetsConfig = presetsConfig;
    }

    public void run() {
        MyLog.d("started asyncTask to update presets config");
        // Uses MyThreadPool's primary executor instead of the default AsyncTask executor.
        executeOnExecutor(MyThreadPool.getExecutor(MyThreadPool.TASK_TYPE_PRIMARY), new Void[0]);
    }

    @Override
    protected Void doInBackground(Void... params) {
        processPresetsConfig();
        return null;
    }

    /**
     * Runs on the main thread after doInBackground and reports the outcome without a result value.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (mIsSuccess) {
            mListener.onTaskSuccess(null);
        } else {
            mListener.onTaskFailed(null);
        }
    }

    private void processPresetsConfig() {
        // Realm is opened on the worker thread and closed on both the success path and the
        // JSON-error path.
        Realm realm = Realm.getDefaultInstance();
        try {
            parsePresetsConfig(realm);
            realm.beginTransaction();
            writePresetsConfigToRealm(realm);
        } catch (JSONException ex) {
            MyLog.d("Error while parsing presets config: " + ex.getMessage());
            mIsSuccess = false;
            // parse errors happen before the transaction is started
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
            Analytics.trackInternalEvent("Presets config: failed to parse", ex.getMessage());
            return;
        }
        // The commit is reached only when parsing and all writes finish without a JSONException.
        realm.commitTransaction();
        realm.close();
    }

    protected void parsePresetsConfig(Realm realm) throws JSONException {
        mExistingPresets = realm.where(Preset.class).findAll();
        mExistingPresetIds = new HashSet<>();
        for (Preset db : mExistingPresets) {
            mExistingPresetIds.add(db.getId());
        }

        JSONArray items = new JSONArray(mPresetsConfig);
        for (int i = 0; i < items.length(); i++) {
            Preset item = new Preset();
            item.parseFromJSONObject(items.getJSONObject(i));
            mParsedPresets.add(item);
            // For example, stored ids {5, 6} and a config with ids {6, 7} leave {5}, which
            // writePresetsConfigToRealm deletes; invalid entries still remove their id, so their
            // stored record survives.
            mExistingPresetIds.remove(item.getId());
        }
    }

    protected void writePresetsConfigToRealm(Realm realm) {
        for (Preset preset : mParsedPresets) {
            copyOrUpdatePresetsInRealm(realm, preset);
        }
        // тут мы действительно удаляем пресеты из рилма - но не удаляем файлы!!!
        for (int presetId : mExistingPresetIds) {
            Preset dbPreset = realm.where(Preset.class).equalTo("id", presetId).findFirst();
            if (dbPreset != null) {
                // Description, rich description and pad objects are deleted by hand before the
                // preset, because Realm does not cascade deletes.
                dbPreset.getDescriptionList().deleteAllFromRealm();
                dbPreset.getRichDescriptionList().deleteAllFromRealm();
                dbPreset.getPads().deleteAllFromRealm();
                dbPreset.deleteFromRealm();
                MyLog.d("Deleted preset with id " + presetId + " from realm because it was removed from the config");
            }
        }
    }

    protected void copyOrUpdatePresetsInRealm(Realm realm, Preset preset) {
        if (!preset.isConfigValid) {
            MyLog.e("Not saving to realm db - preset config with id " + preset.getId() + " is corrupted");
            return;
        }

        Preset existingDbItem = realm.where(Preset.class).equalTo("id", preset.getId()).findFirst();

        boolean itemExist = (existingDbItem != null);
        // existingDbItem is null for a new preset; isEqual decides whether anything is written.
        boolean needToUpdateItem = !preset.isEqual(existingDbItem, preset);

        if (itemExist && needToUpdateItem) {
            // The old child objects are deleted first, so the copy below does not leave the
            // previous ones orphaned.
            existingDbItem.getDescriptionList().deleteAllFromRealm();
            existingDbItem.getRichDescriptionList().deleteAllFromRealm();
            existingDbItem.getPads().deleteAllFromRealm();
        }

        if (needToUpdateItem) {
            realm.copyToRealmOrUpdate(preset);
        }
    }

}
