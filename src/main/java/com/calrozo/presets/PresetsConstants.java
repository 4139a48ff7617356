/*
 * Gathers the fixed values that preset code shares: folder path pieces, string keys named for
 * preset fields, pad colour names with matching integer codes, a date pattern, a pad count and
 * sidechain keys. Holding only static final values, it needs no instance or setup.
 */
package com.calrozo.presets;

public class PresetsConstants {

    /**
     * Both folder paths begin and end with a slash, so they can sit between a base path and a file
     * name with no extra separator.
     */
    public static final String DIR_TEMP_PATH = "/temp/";
    public static final String DIR_DOWNLOAD_PATH = "/Presets/";
    public static final String CUSTOM_PRESET_ID = "customPresetId";

    /**
     * Two separate keys mark a custom sample and a custom preset, so the two flags are stored
     * apart.
     */
    public static final String PRESETS_CONFIG_IS_SAMPLE_CUSTOM = "isCustomSample";
    public static final String PRESETS_CONFIG_IS_PRESET_CUSTOM = "isCustomPreset";

    public static final String PRESETS_CONFIG_NAME = "name";
    public static final String PRESETS_CONFIG_FILENAME = "filename";
    public static final String PRESETS_CONFIG_ID = "id";
    public static final String PRESETS_CONFIG_PATH = "path";
    public static final String PRESETS_CONFIG_PRICE = "price";
    public static final String PRESETS_CONFIG_PLAY_FULLY = "playFully";
    public static final String PRESETS_CONFIG_LOOP = "loop";
    public static final String PRESETS_CONFIG_GROUP = "group";
    public static final String PRESETS_CONFIG_ORDER_BY = "orderBy";
    /**
     * The constant is named TOP but its stored key is "popular", so look for that text when
     * reading saved data.
     */
    public static final String PRESETS_CONFIG_TOP = "popular";
    public static final String PRESETS_CONFIG_LENGTH = "length";
    /**
     * Unlike the other keys, this value starts with an upper-case letter, and string keys match
     * case-sensitively, so it must be written exactly so.
     */
    public static final String PRESETS_CONFIG_SYNC_INTERVAL = "SyncInterval";
    public static final String PRESETS_CONFIG_TEMPO = "tempo";

    /**
     * The pitch key is "pitchValue", not "pitch".
     */
    public static final String PRESETS_CONFIG_PITCH = "pitchValue";
    public static final String PRESETS_CONFIG_COLOR = "color";
    /**
     * Each colour name pairs with the integer code below in the same order: blue is 1, green 2,
     * orange 3, purple 4.
     */
    public static final String PAD_COLOR_BLUE_STRING = "blue";
    public static final String PAD_COLOR_GREEN_STRING = "green";
    public static final String PAD_COLOR_ORANGE_STRING = "orange";
    public static final String PAD_COLOR_PURPLE_STRING = "purple";

    /**
     * Code 0 has no colour name among the strings above.
     */
    public static final int PAD_COLOR_EMPTY = 0;
    public static final int PAD_COLOR_BLUE = 1;
    public static final int PAD_COLOR_GREEN = 2;
    public static final int PAD_COLOR_ORANGE = 3;
    public static final int PAD_COLOR_PURPLE = 4;

    public static final String PRESETS_CONFIG_VERSION = "version";
    public static final String PRESETS_CONFIG_DESCRIPTION = "description";
    public static final String PRESETS_CONFIG_TAGS = "tags";
    public static final String PRESETS_CONFIG_VIDEO_PREVIEW = "videoPreview";
    public static final String PRESETS_CONFIG_AUDIO_PREVIEW = "audioPreview";
    public static final String PRESETS_CONFIG_RICH_PREVIEW = "richPreview";
    public static final String PRESETS_CONFIG_BASE_PRESET_ID = "basePresetId";
    public static final String PRESETS_CONFIG_PAID_PRESET_ID = "paidPresetId";
    public static final String PRESETS_CONFIG_EXTRAS = "extras";
    public static final String PRESETS_CONFIG_COVER_IMAGE = "coverImage";
    public static final String PRESETS_CONFIG_IS_SPONSORED = "isSponsored";

    /**
     * Rich preview buttons come in numbered name and link pairs, 1 and 2.
     */
    public static final String PRESETS_RICH_PREVIEW_PROFILE_IMAGE = "profileImage";
    public static final String PRESETS_RICH_PREVIEW_BUTTON_1_NAME = "extraButton1Name";
    public static final String PRESETS_RICH_PREVIEW_BUTTON_1_LINK = "extraButton1Link";
    public static final String PRESETS_RICH_PREVIEW_BUTTON_2_NAME = "extraButton2Name";
    public static final String PRESETS_RICH_PREVIEW_BUTTON_2_LINK = "extraButton2Link";

    public static final String PRESETS_CONFIG_CREATED_BY = "createdBy";

    public static final String PRESETS_PADS_SWITCHES_ARRAY = "padSwitchesArray";
    public static final String PRESETS_PADS_INFO = "padsInfo";


    public static final String CUSTOM_PRESET_DEEP_LINK = "deepLink";
    public static final String CUSTOM_PRESET_CREATION_DATE = "createdDate";
    public static final String CUSTOM_PRESET_MODIFICATION_DATE = "modifiedDate";
    /**
     * As a date pattern, this gives a four-digit year, two-digit month and day, an underscore,
     * then 24-hour hour, minutes and seconds. That is 15 characters of fixed width, so such
     * strings sort as text in time order.
     */
    public static final String CUSTOM_PRESET_DATE_FORMAT = "yyyyMMdd_HHmmss";

    // General
    public static final int PRESET_PADS_COUNT = 24;

    // Sidechain
    public static final String PRESETS_SIDECHAIN_ATTACK = "sidechainAttack";
    public static final String PRESETS_SIDECHAIN_RELEASE = "sidechainRelease";
    public static final String PRESETS_SIDECHAIN_LEVEL = "sidechainLevel";
    public static final String PRESETS_SIDECHAIN_TRIGGER = "sidechainTrigger";

}
