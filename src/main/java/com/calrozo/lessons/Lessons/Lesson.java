/*
 * A lesson record stored in Realm, filled from one JSON config object and comparable field by
 * field with another lesson. parseFromJSONObject requires most keys, gives a few of them defaults,
 * and signals bad input through isConfigValid instead of throwing. Public getters read through the
 * realmGet$/realmSet$ accessors, so a managed Realm proxy that overrides them reads the database,
 * while an unmanaged instance reads its plain fields. Descriptions are stored as a list of
 * key/value LessonDescription objects and rebuilt into a map for comparison.
 */
package com.calrozo.lessons.Lessons;

import com.calrozo.lessons.LessonsConstants;
import com.calrozo.presets.Presets.Preset;
import com.calrozo.utils.System.MyLog;

import io.realm.LessonRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Lesson extends RealmObject implements LessonRealmProxyInterface {
    /**
     * Realm primary key, so one stored lesson per id.
     */
    @PrimaryKey
    private int id;
    @Index
    private int presetId;
    @Index
    private String name;
    private int orderBy;
    /**
     * Set to an empty list in the constructor so parseDescription can append to it.
     */
    private RealmList<LessonDescription> descriptionList;

    @Index
    private int difficulty;
    private int bpm;
    @Index
    private int level;
    private int weight;

    private String midiPath;
    private String mp3Path;
    private int version;
    @Index
    private int isBonus;
    @Index
    private int scene;

    /**
     * Linked preset set only through setPreset; it is not read from the JSON and not compared by
     * isEqual.
     */
    private Preset preset;

    /**
     * Not persisted by Realm; it reflects only the last parseFromJSONObject call on this instance.
     */
    @Ignore
    public boolean isConfigValid;

    /**
     * Realm needs this no-argument constructor. When the instance is a proxy, its object context
     * is injected before the list is assigned.
     */
    public Lesson() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$descriptionList(new RealmList<LessonDescription>());
    }

    /**
     * Keys read with getInt or getString are required: a missing or wrongly typed one throws
     * JSONException, which is caught here and clears isConfigValid. Fields set before the failing
     * key keep their new values. Keys read with optInt or optString default to 0 or the empty
     * string.
     */
    public void parseFromJSONObject(JSONObject object) {
        isConfigValid = true;
        try {
            realmSet$id(object.getInt(LessonsConstants.LESSON_CONFIG_ID));
            realmSet$presetId(object.getInt(LessonsConstants.LESSON_CONFIG_PRESET_ID));
            realmSet$name(object.getString(LessonsConstants.LESSON_CONFIG_NAME));
            realmSet$orderBy(object.optInt(LessonsConstants.LESSON_CONFIG_ORDER_BY, 0));
            realmSet$weight(object.getInt(LessonsConstants.LESSON_CONFIG_WEIGHT));
            realmSet$bpm(object.getInt(LessonsConstants.LESSON_CONFIG_BPM));
            realmSet$difficulty(object.getInt(LessonsConstants.LESSON_CONFIG_DIFFICULTY));
            realmSet$midiPath(object.getString(LessonsConstants.LESSON_CONFIG_MIDI));
            realmSet$mp3Path(object.optString(LessonsConstants.LESSON_CONFIG_MP3, ""));
            realmSet$scene(object.getInt(LessonsConstants.LESSON_CONFIG_SCENE));
            realmSet$version(object.optInt(LessonsConstants.LESSON_CONFIG_VERSION, 0));
            realmSet$level(object.getInt(LessonsConstants.LESSON_CONFIG_LEVEL));
            realmSet$isBonus(object.optInt(LessonsConstants.LESSON_CONFIG_IS_BONUS, 0));

            // Entries are appended, so parsing into a lesson that already holds descriptions keeps
            // the older entries as well.
            parseDescription(object);

        } catch (JSONException e) {
            e.printStackTrace();
            isConfigValid = false;
            // The name prints as null when id or presetId was the key that failed, since name is
            // set after them.
            MyLog.e("Lesson " + realmGet$name() + " validation failed: " + e.toString());
        }
    }

    public int getId() {
        return realmGet$id();
    }

    public int getPresetId() {
        return realmGet$presetId();
    }

    public String getName() {
        return realmGet$name();
    }

    public int getOrderBy() {
        return realmGet$orderBy();
    }

    public RealmList<LessonDescription> getDescriptionList() {
        return realmGet$descriptionList();
    }

    public int getBpm() {
        return realmGet$bpm();
    }

    public int getDifficulty() { return realmGet$difficulty(); }

    public int getLevel() { return realmGet$level(); }

    public int getWeight() { return realmGet$weight(); }

    public String getMidiPath() {
        return realmGet$midiPath();
    }

    public String getMp3Path() {
        return realmGet$mp3Path();
    }

    public int getVersion() {
        return realmGet$version();
    }

    /**
     * Returns the stored int, which is 0 when the config omitted the key, rather than a boolean.
     */
    public int isBonus() {
        return realmGet$isBonus();
    }

    public int getScene() {
        return realmGet$scene();
    }

    public Preset getPreset() {
        return realmGet$preset();
    }

    public void setPreset(Preset preset) {
        realmSet$preset(preset);
    }

    // Returns true when every field of the two lessons matches
    public boolean isEqual(Lesson oldLesson, Lesson newLesson) {
        // Once one difference is found, the remaining comparisons are skipped. Only the two
        // arguments are compared; this instance is not used.
        boolean isChanged = false;

        // A null old lesson is always reported as different.
        if (oldLesson == null) {
            return false;
        }

        isChanged = isChanged || oldLesson.realmGet$id() != newLesson.realmGet$id();

        isChanged = isChanged || oldLesson.realmGet$presetId() != newLesson.realmGet$presetId();

        isChanged = isChanged || !oldLesson.realmGet$name().equals(newLesson.realmGet$name());

        isChanged = isChanged || oldLesson.realmGet$orderBy() != newLesson.realmGet$orderBy();

        isChanged = isChanged || oldLesson.realmGet$bpm() != newLesson.realmGet$bpm();

        isChanged = isChanged || oldLesson.realmGet$difficulty() != newLesson.realmGet$difficulty();

        isChanged = isChanged || oldLesson.realmGet$level() != newLesson.realmGet$level();

        isChanged = isChanged || oldLesson.realmGet$weight() != newLesson.realmGet$weight();

        isChanged = isChanged || !oldLesson.realmGet$midiPath().equals(newLesson.realmGet$midiPath());

        isChanged = isChanged || !oldLesson.realmGet$mp3Path().equals(newLesson.realmGet$mp3Path());

        isChanged = isChanged || oldLesson.realmGet$version() != newLesson.realmGet$version();

        isChanged = isChanged || oldLesson.realmGet$isBonus() != newLesson.realmGet$isBonus();

        isChanged = isChanged || oldLesson.realmGet$scene() != newLesson.realmGet$scene();

        // Comparing maps makes order irrelevant: {"en":"a","de":"b"} equals {"de":"b","en":"a"}
        // whatever order the list stored them in.
        isChanged = isChanged || !oldLesson.getDescriptionHashMap().equals(newLesson.getDescriptionHashMap());

        return !isChanged;
    }

    /**
     * Builds a fresh map from the stored list on each call; if two entries share a key, the one
     * later in the list wins.
     */
    public HashMap<String, String> getDescriptionHashMap() {
        HashMap<String, String> descriptionHashMap = new HashMap<String, String>();
        RealmList<LessonDescription> descriptionList = realmGet$descriptionList();
        for (LessonDescription description : descriptionList) {
            descriptionHashMap.put(description.realmGet$key(), description.realmGet$value());
        }
        return descriptionHashMap;
    }

    /**
     * Does nothing when the config has no description key. A description that is not a JSON object
     * throws and so invalidates the whole lesson.
     */
    private void parseDescription(JSONObject object) throws JSONException {
        if (object.has(LessonsConstants.LESSON_CONFIG_DESCRIPTION)) {
            JSONObject descriptionJSON = object.getJSONObject(LessonsConstants.LESSON_CONFIG_DESCRIPTION);
            HashMap<String, String> descriptionMap = parseDescriptionMap(descriptionJSON);
            // Entries are added in HashMap iteration order, not in the key order of the JSON text.
            for (String key : descriptionMap.keySet()) {
                String value = descriptionMap.get(key);
                LessonDescription description = new LessonDescription(key, value);
                realmGet$descriptionList().add(description);
            }
        }
    }

    /**
     * Reads every key of the description object with getString; any value it cannot return as a
     * string throws and fails the lesson's parse.
     */
    private HashMap<String, String> parseDescriptionMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> descriptionMap = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            descriptionMap.put(key, value);
        }
        return descriptionMap;
    }

    /**
     * Plain field access on an unmanaged object; the getters and parseFromJSONObject reach the
     * fields only through these methods.
     */
    @Override
    public int realmGet$bpm() {
        return bpm;
    }

    @Override
    public RealmList realmGet$descriptionList() {
        return descriptionList;
    }

    @Override
    public int realmGet$difficulty() {
        return difficulty;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$isBonus() {
        return isBonus;
    }

    @Override
    public int realmGet$level() {
        return level;
    }

    @Override
    public String realmGet$midiPath() {
        return midiPath;
    }

    @Override
    public String realmGet$mp3Path() {
        return mp3Path;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$orderBy() {
        return orderBy;
    }

    @Override
    public Preset realmGet$preset() {
        return preset;
    }

    @Override
    public int realmGet$presetId() {
        return presetId;
    }

    @Override
    public int realmGet$scene() {
        return scene;
    }

    @Override
    public int realmGet$version() {
        return version;
    }

    @Override
    public int realmGet$weight() {
        return weight;
    }

    @Override
    public void realmSet$bpm(int bpm) {
        this.bpm = bpm;
    }

    @Override
    public void realmSet$descriptionList(RealmList descriptionList) {
        this.descriptionList = descriptionList;
    }

    @Override
    public void realmSet$difficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$isBonus(int isBonus) {
        this.isBonus = isBonus;
    }

    @Override
    public void realmSet$level(int level) {
        this.level = level;
    }

    @Override
    public void realmSet$midiPath(String midiPath) {
        this.midiPath = midiPath;
    }

    @Override
    public void realmSet$mp3Path(String mp3Path) {
        this.mp3Path = mp3Path;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$orderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public void realmSet$preset(Preset preset) {
        this.preset = preset;
    }

    @Override
    public void realmSet$presetId(int presetId) {
        this.presetId = presetId;
    }

    @Override
    public void realmSet$scene(int scene) {
        this.scene = scene;
    }

    @Override
    public void realmSet$version(int version) {
        this.version = version;
    }

    @Override
    public void realmSet$weight(int weight) {
        this.weight = weight;
    }
}
