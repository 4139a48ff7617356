/*
 * Stores one preset as a Realm record and fills it from a JSON object. parseFromJSONObject reads
 * the scalar fields and hands the plain description, rich description and pads to helper methods.
 * It does not throw on bad input; it clears isConfigValid instead. The pads list is replaced on
 * every parse, but the description, rich-description and rich-button lists are appended to, so
 * parsing the same instance twice duplicates their entries. isEqual compares two instances field
 * by field, with descriptions compared as key/value maps and pads and rich buttons compared in
 * order.
 */
package com.calrozo.presets.Presets;

import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.VersionConfig;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preset extends RealmObject {
    @PrimaryKey
    private int id;
    @Index
    private int paidPresetId;
    @Index
    private String name;
    private int orderBy;
    private RealmList<PresetDescription> descriptionList;
    private RealmList<PresetDescription> richDescriptionList;
    @Index
    private String createdBy;
    private String tags;
    private String audioPreview;
    private String videoId;
    private String coverImage;
    private int version;
    private String color;
    @Index
    private int price;
    private String path;

    private RealmList<Pad> pads;
    /**
     * Filled from the JSON key "popular", not "top".
     */
    private int top;

    /**
     * Filled from the JSON key "tempo".
     */
    private int bpm;
    private int syncInterval;
    /**
     * Kept as the raw int from JSON, not converted to a boolean.
     */
    private int isSponsored;

    private String extras;
    private int sidechainLevel;
    private int sidechainAttack;
    private int sidechainRelease;

    private String richPreviewProfileImage;
    private RealmList<String> richButtonLinks;
    private RealmList<String> richButtonNames;

    /**
     * True when there is an audio or video preview, a nonzero paidPresetId, or a "richPreview"
     * object.
     */
    private boolean hasPreview;
    private boolean hasRichPreview;

    @Ignore
    public boolean isConfigValid;

    /**
     * Lists start empty so the parse helpers can append to them and getters on a new instance
     * return empty lists instead of null.
     */
    public Preset() {
        descriptionList = new RealmList<>();
        richDescriptionList = new RealmList<>();
        pads = new RealmList<>();
        richButtonLinks = new RealmList<>();
        richButtonNames = new RealmList<>();
    }

    /**
     * Any exception stops parsing at that point: fields already set keep their values and later
     * ones keep their defaults. The required keys are "id", "name" and "padsInfo", and a
     * "richPreview" must hold a "description" object.
     */
    public void parseFromJSONObject(JSONObject jsonPreset) {
        isConfigValid = true;

        try {
            // Both flags are reset before parsing because later steps only ever set hasPreview to
            // true, never back to false.
            hasPreview = false;
            hasRichPreview = false;

            id = jsonPreset.getInt("id");
            paidPresetId = jsonPreset.optInt("paidPresetId", 0);
            // FREE_PRESETS overrides whatever paid id the JSON carries.
            if (VersionConfig.FREE_PRESETS) {
                paidPresetId = 0;
            }
            name = jsonPreset.getString("name");

            orderBy = jsonPreset.optInt("orderBy", 0);
            top = jsonPreset.optInt("popular", 0);

            // parseRichDescription sets hasPreview to true when "richPreview" exists, so the reset
            // above must come before this call.
            parseDescription(jsonPreset);
            parseRichDescription(jsonPreset);

            createdBy = jsonPreset.optString("createdBy", "");

            tags = jsonPreset.optString("tags", "");

            audioPreview = jsonPreset.optString("audioPreview", "");
            videoId = jsonPreset.optString("videoPreview", "");

            bpm = jsonPreset.optInt("tempo", 0);
            syncInterval = jsonPreset.optInt("SyncInterval", 0);
            isSponsored = jsonPreset.optInt("isSponsored", 0);
            // Example: audioPreview "", videoId "" and paidPresetId 5 still give hasPreview true.
            if (!audioPreview.equals("") || !videoId.equals("") || paidPresetId != 0) {
                hasPreview = true;
            }

            // optString with no default gives "" when the key is absent, so isEqual can call
            // equals on it.
            coverImage = jsonPreset.optString("coverImage");
            version = jsonPreset.optInt("version", 0);

            // Gives "" when the key is absent or empty, otherwise the lower-cased text, so
            // "#FF00AA" becomes "#ff00aa".
            color = getStringColorParam(jsonPreset, "color", "");

            price = jsonPreset.optInt("price");
            if (VersionConfig.FREE_PRESETS) {
                price = 0;
            }
            path = jsonPreset.optString("path", "");

            // getJSONArray throws when "padsInfo" is missing or is not an array; the catch below
            // then leaves the sidechain, extras and rich-preview fields at their defaults.
            parsePadsData(jsonPreset.getJSONArray("padsInfo"));

            sidechainLevel = jsonPreset.optInt("sidechainLevel", 0);
            sidechainAttack = jsonPreset.optInt("sidechainAttack", 0);
            sidechainRelease = jsonPreset.optInt("sidechainRelease", 0);

            extras = jsonPreset.optString("extras", "");

            // Names and links are added in pairs, so both lists keep the same length and index i
            // refers to the same button in each. A button with an empty name is skipped even if it
            // has a link: with only button 2 named, each list holds one element, the data for
            // button 2.
            if (jsonPreset.has("richPreview")) {
                JSONObject jsonRichPreview = jsonPreset.getJSONObject("richPreview");
                richPreviewProfileImage = jsonRichPreview.optString("profileImage", "");

                String richButtonName1 = jsonRichPreview.optString("extraButton1Name", "");
                String richButtonName2 = jsonRichPreview.optString("extraButton2Name", "");

                String richLink1 = jsonRichPreview.optString("extraButton1Link", "");
                String richLink2 = jsonRichPreview.optString("extraButton2Link", "");

                if (!richButtonName1.equals("")) {
                    richButtonNames.add(richButtonName1);
                    richButtonLinks.add(richLink1);
                }
                if (!richButtonName2.equals("")) {
                    richButtonNames.add(richButtonName2);
                    richButtonLinks.add(richLink2);
                }
            } else {
                richPreviewProfileImage = "";
            }

            // Set last, so a failure earlier in parsing leaves it false even when "richPreview"
            // exists.
            hasRichPreview = jsonPreset.has("richPreview");

        } catch (Exception e) {
            e.printStackTrace();
            isConfigValid = false;
            MyLog.e("Preset " + name + " validation failed: " + e.toString());
        }
    }

    /**
     * Each JSON element becomes one Pad. A pad that fails its own validation is still added but
     * clears isConfigValid. A JSONException on one element skips only that element, and the loop
     * goes on with the rest.
     */
    private void parsePadsData(JSONArray jsonPadsList) {
        pads = new RealmList<>();
        for (int i = 0; i < jsonPadsList.length(); i++) {
            try {
                Pad pad = new Pad();
                pad.parseFromJSONObject(jsonPadsList.getJSONObject(i));

                if (!pad.isConfigValid) {
                    isConfigValid = false;
                }

                pads.add(pad);
            } catch (JSONException e) {
                e.printStackTrace();
                isConfigValid = false;
                MyLog.e("Preset " + name + " validation failed: " + e.toString());
            }
        }
    }

    public int getId() {
        return id;
    }

    public int getPaidPresetId() { return paidPresetId; }

    public String getName() {
        return name;
    }

    public int getOrderBy() {
        return orderBy;
    }

    public RealmList<PresetDescription> getDescriptionList() {
        return descriptionList;
    }

    public RealmList<PresetDescription> getRichDescriptionList() {
        return richDescriptionList;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getTags() {
        return tags;
    }

    public String getAudioPreview() {
        return audioPreview;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public int getVersion() {
        return version;
    }

    public String getColor() {
        return color;
    }

    public int getPrice() {
        return price;
    }

    public String getPath() {
        return path;
    }

    public RealmList<Pad> getPads() {
        return pads;
    }

    public int getSidechainLevel() {
        return sidechainLevel;
    }

    public int getSidechainAttack() {
        return sidechainAttack;
    }

    public int getSidechainRelease() {
        return sidechainRelease;
    }

    public String getRichPreviewProfileImage() {
        return richPreviewProfileImage;
    }

    public RealmList<String> getRichButtonLinks() {
        return richButtonLinks;
    }

    public RealmList<String> getRichButtonNames() {
        return richButtonNames;
    }

    public int getTop() {
        return top;
    }

    public String getExtras() {
        return extras;
    }

    public int getBpm() {
        return bpm;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public boolean getHasPreview() {
        return hasPreview;
    }

    public boolean getHasRichPreview() {
        return hasRichPreview;
    }

    public int isSponsored() {
        return isSponsored;
    }

    /**
     * Always false for this class.
     */
    public boolean isCustom() {
        return false;
    }

    /**
     * Scans the pads for id index+1 instead of using list position: index 0 returns the pad with
     * id 1, wherever it sits in the list. Returns null when no pad has that id.
     */
    public Pad getPadWithIndex(int index) {
        // pad ids are 1-based
        for (Pad pad : pads) {
            if (pad.getId() == (index+1)) {
                return pad;
            }
        }
        return null;
    }

    /**
     * Compares the two arguments and never reads this instance. It returns false when newPreset is
     * null. oldPreset and the string fields of newPreset must be non-null, because equals is
     * called on them. result becomes true on any difference, and the method returns its negation.
     */
    public boolean isEqual(Preset newPreset, Preset oldPreset) {
        if (newPreset == null) {
            return false;
        }
        boolean result = false;

        if (newPreset.getId() != oldPreset.getId() ||
                newPreset.getPaidPresetId() != oldPreset.getPaidPresetId() ||
                !newPreset.getName().equals(oldPreset.getName()) ||
                (newPreset.getOrderBy() != oldPreset.getOrderBy()) ||
                !newPreset.getCreatedBy().equals(oldPreset.getCreatedBy()) ||
                !newPreset.getTags().equals(oldPreset.getTags()) ||
                !newPreset.getAudioPreview().equals(oldPreset.getAudioPreview()) ||
                !newPreset.getVideoId().equals(oldPreset.getVideoId()) ||
                !newPreset.getCoverImage().equals(oldPreset.getCoverImage()) ||
                (newPreset.getVersion() != oldPreset.getVersion()) ||
                !newPreset.getColor().equals(oldPreset.getColor()) ||
                (newPreset.getPrice() != oldPreset.getPrice()) ||
                !newPreset.getPath().equals(oldPreset.getPath()) ||
                newPreset.getSidechainLevel() != (oldPreset.getSidechainLevel()) ||
                newPreset.getSidechainAttack() != (oldPreset.getSidechainAttack()) ||
                newPreset.getSidechainRelease() != (oldPreset.getSidechainRelease()) ||
                !newPreset.getRichPreviewProfileImage().equals(oldPreset.getRichPreviewProfileImage()) ||
                newPreset.getTop() != oldPreset.getTop() ||
                !newPreset.getExtras().equals(oldPreset.getExtras()) ||
                newPreset.getBpm() != oldPreset.getBpm() ||
                newPreset.getSyncInterval() != oldPreset.getSyncInterval() ||
                newPreset.getHasPreview() != oldPreset.getHasPreview() ||
                newPreset.getHasRichPreview() != oldPreset.getHasRichPreview() ||
                newPreset.isSponsored() != oldPreset.isSponsored() ||
                !newPreset.getDescriptionHashMap().equals(oldPreset.getDescriptionHashMap()) ||
                !newPreset.getRichDescriptionHashMap().equals(oldPreset.getRichDescriptionHashMap())) {
            result = true;
        }

        // Rich button links, names and pads are compared in order, so the same items in a
        // different order count as a change.
        if (newPreset.getRichButtonLinks().size() != oldPreset.getRichButtonLinks().size()) {
            result = true;
        } else {
            for (int i=0; i < newPreset.getRichButtonLinks().size(); i++) {
                if (!newPreset.getRichButtonLinks().get(i).equals(oldPreset.getRichButtonLinks().get(i))) {
                    result = true;
                }
            }
        }
        if (newPreset.getRichButtonNames().size() != oldPreset.getRichButtonNames().size()) {
            result = true;
        } else {
            for (int i=0; i < newPreset.getRichButtonNames().size(); i++) {
                if (!newPreset.getRichButtonNames().get(i).equals(oldPreset.getRichButtonNames().get(i))) {
                    result = true;
                }
            }
        }

        if (newPreset.getPads().size() != oldPreset.getPads().size()) {
            result = true;
        } else {
            for (int i=0; i < newPreset.getPads().size(); i++) {
                // Pads are compared pairwise by position using Pad.equals.
                if (!newPreset.getPads().get(i).equals(oldPreset.getPads().get(i))) {
                    result = true;
                }
            }
        }

        return !result;
    }

    /**
     * Builds a map so the description comparison ignores list order; if a key appears twice, the
     * later entry wins.
     */
    private HashMap<String, String> getDescriptionHashMap() {
        HashMap<String, String> result = new HashMap<>();

        for (PresetDescription description : descriptionList) {
            result.put(description.key, description.value);
        }
        return result;
    }

    private HashMap<String, String> getRichDescriptionHashMap() {
        HashMap<String, String> result = new HashMap<>();

        for (PresetDescription description : richDescriptionList) {
            result.put(description.key, description.value);
        }
        return result;
    }

    private String getStringColorParam(JSONObject jsonPreset, String paramName, String defaultValue) throws JSONException {
        if (!jsonPreset.has(paramName)) {
            return defaultValue;
        } else if(jsonPreset.getString(paramName).equals("")) {
            return defaultValue;
        } else {
            return jsonPreset.getString(paramName).toLowerCase();
        }
    }

    /**
     * Entries are appended in HashMap iteration order, so the order of descriptionList is not tied
     * to the order of the JSON keys.
     */
    private void parseDescription(JSONObject jsonPreset) throws JSONException {
        if (jsonPreset.has("description")) {
            HashMap<String, String> descriptionMap = parseDescriptionMap(jsonPreset.getJSONObject("description"));

            for (String key : descriptionMap.keySet()) {
                PresetDescription descriptionItem = new PresetDescription(key, descriptionMap.get(key));
                descriptionList.add(descriptionItem);
            }

        }
    }

    /**
     * When "richPreview" exists but has no "description" object, the JSONException reaches
     * parseFromJSONObject and invalidates the preset.
     */
    private void parseRichDescription(JSONObject jsonPreset) throws JSONException {
        if (jsonPreset.has("richPreview")) {
            hasPreview = true;
            HashMap<String, String> richDescriptionMap = parseDescriptionMap(jsonPreset.getJSONObject("richPreview").getJSONObject("description"));

            for (String key : richDescriptionMap.keySet()) {
                PresetDescription descriptionItem = new PresetDescription(key, richDescriptionMap.get(key));
                richDescriptionList.add(descriptionItem);
            }

        }
    }

    /**
     * Every value is read with getString. The keys iterator is untyped, hence the cast to String.
     */
    private HashMap<String, String> parseDescriptionMap(JSONObject jsonDescription) throws JSONException {
        HashMap<String, String> result = new HashMap<>();

        Iterator<?> keys = jsonDescription.keys();

        while( keys.hasNext() ) {
            String key = (String)keys.next();

            result.put(key, jsonDescription.getString(key));
        }
        return result;
    }

}
