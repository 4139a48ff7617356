/*
 * Realm-stored model of one preset pad. parseFromJSONObject fills it from a JSON object, applying
 * defaults for missing keys and turning the comma-separated "sidechainTrigger" text into pad ids.
 * It then records in the unstored isConfigValid whether color, group, pitch and id are in range.
 * The sound-pool choice starts equal to loop and can be changed later through
 * setShouldUseSeparateSoundPool.
 */
package com.calrozo.presets.Presets;

import com.calrozo.presets.PresetsConstants;
import com.calrozo.utils.System.MyLog;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import org.json.JSONException;
import org.json.JSONObject;

public class Pad extends RealmObject {
    public int id;
    public String fileName;
    // color values: "blue", "purple", "green", "orange"
    public String color;

    public boolean loop;
    // group value: [0..4]
    public int group;
    public boolean playFully;
    // pitch value: [-12..12]
    public int pitch;
    // sidechain: pad ids parsed from the comma-separated "sidechainTrigger" value
    public RealmList<Integer> sidechain;

    public int length;

    @Ignore
    public boolean isConfigValid;

    @Ignore
    public boolean useSeparateSoundPool;

    /**
     * The list is created here so that parsing can append to it and getSidechainAsArray never sees
     * null.
     */
    public Pad() {
        fileName = "";
        color = "blue";

        sidechain = new RealmList<Integer>();
    }

    public void parseFromJSONObject(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        fileName = jsonObject.optString("filename", "");
        // getString throws JSONException when "color" is missing. An empty value falls back to
        // blue below.
        color = jsonObject.getString("color");

        if (color.equals("")) {
            color = "blue";
        }

        if (jsonObject.has("loop")) {
            loop = jsonObject.getInt("loop") == 1;
        } else {
            loop = false;
        }
        // Looping pads default to a separate sound pool. A later setShouldUseSeparateSoundPool
        // call overrides this.
        useSeparateSoundPool = loop;

        if (jsonObject.has("group")) {
            group = jsonObject.getInt("group");
        } else {
            group = 0;
        }

        if (jsonObject.has("playFully")) {
            playFully = jsonObject.getInt("playFully") == 1;
        } else {
            playFully = false;
        }

        if (jsonObject.has("pitchValue")) {
            pitch = jsonObject.getInt("pitchValue");
        } else {
            pitch = 0;
        }

        // Unlike the other fields, length keeps its previous value when the key is absent.
        if (jsonObject.has("length")) {
            length = jsonObject.getInt("length");
        }

        String sidechainTriggerString = jsonObject.optString("sidechainTrigger", "");
        if (!sidechainTriggerString.equals("")) {
            // For example, " 3, 5" splits into " 3" and " 5", which become 3 and 5 once spaces are
            // stripped. A non-numeric entry throws NumberFormatException. Ids are appended to
            // whatever the list already holds.
            String[] sidechainStringArray = sidechainTriggerString.split(",");
            for (int i = 0; i < sidechainStringArray.length; i++) {
                sidechainStringArray[i] = sidechainStringArray[i].replace(" ", "");
                sidechain.add(Integer.parseInt(sidechainStringArray[i]));
            }
        }

        // Runs last, because it reads the color, group, pitch and id set above.
        isConfigValid = validatePadInfo();
    }

    public int getId() {
        return id;
    }

    /**
     * Maps the stored color name to its constant. Any name outside the four known ones yields
     * PAD_COLOR_EMPTY.
     */
    public int getPadColor() {
        switch (color) {
            case "blue":
                return PresetsConstants.PAD_COLOR_BLUE;
            case "purple":
                return PresetsConstants.PAD_COLOR_PURPLE;
            case "green":
                return PresetsConstants.PAD_COLOR_GREEN;
            case "orange":
                return PresetsConstants.PAD_COLOR_ORANGE;
            default:
                return PresetsConstants.PAD_COLOR_EMPTY;
        }
    }

    public void setShouldUseSeparateSoundPool(boolean shouldUseSeparateSoundPool) {
        useSeparateSoundPool = shouldUseSeparateSoundPool;
    }

    /**
     * Unboxes the Realm list into a plain int array, keeping the same order.
     */
    public int[] getSidechainAsArray() {
        int[] sidechainArray = new int[sidechain.size()];

        for (int i = 0; i < sidechain.size(); i++) {
            sidechainArray[i] = sidechain.get(i);
        }

        return sidechainArray;
    }

    /**
     * Checks run in order; only the first failure is logged before returning false. Id must be
     * between 1 and PRESET_PADS_COUNT inclusive.
     */
    private boolean validatePadInfo() {
        if (!color.equals("blue") && !color.equals("purple") && !color.equals("green") && !color.equals("orange")) {
            MyLog.e("Color value for pad id "+id+" is invalid in preset config: "+color);
            return false;
        }

        if (group < 0 || group > 4) {
            MyLog.e("Group value for pad id "+id+" is invalid in preset config: "+group);
            return false;
        }

        if (pitch > 12 || pitch < -12) {
            MyLog.e("Pitch value for pad id "+id+" is invalid in preset config: "+pitch);
            return false;
        }

        if (id < 1 || id > PresetsConstants.PRESET_PADS_COUNT) {
            MyLog.e("Id value for pad id "+id+" is invalid in preset config");
            return false;
        }

        return true;
    }

    /**
     * A pad with no assigned file name counts as empty.
     */
    public boolean isEmpty() {
        return fileName.isEmpty();
    }

    /**
     * This overloads rather than overrides Object.equals, so code calling equals(Object) does not
     * use it. Unstored fields are not compared, and sidechain ids must match in order.
     */
    public boolean equals(Pad otherPad) {
        if (id != otherPad.id ||
                !fileName.equals(otherPad.fileName) ||
                !color.equals(otherPad.color) ||
                loop != otherPad.loop ||
                group != otherPad.group ||
                playFully != otherPad.playFully ||
                pitch != otherPad.pitch ||
                length != otherPad.length ||
                sidechain.size() != otherPad.sidechain.size()) {
            return false;
        }

        for (int i = 0; i < sidechain.size(); i++) {
            if (!sidechain.get(i).equals(otherPad.sidechain.get(i))) {
                return false;
            }
        }

        return true;
    }
}
