/*
 * Shared constants for the game screen: grid and bar sizes, note column colours, two tables of
 * paired thresholds and scores, and the mapping between the twelve pad note indices and their MIDI
 * note numbers.
 */
package com.calrozo.rhythms.Screens.Game.Utils;

import com.calrozo.rhythms.R;

public class GameConstants {
    public static final int UNDEFINED = -1;

    public static final int GAME_TAIL_LENGTH_CELLS = 8;
    public static final int CENTER_LINE_OFFSET = 2;
    public static final float CENTER_LINE_PULSE_WIDTH_FACTOR = 0.75f;

    public static final int NOTE_COLUMN_1_COLOR_RES_ID = R.color.ldp_pad_green;
    public static final int NOTE_COLUMN_2_COLOR_RES_ID = R.color.ldp_pad_blue;
    public static final int NOTE_COLUMN_3_COLOR_RES_ID = R.color.ldp_pad_purple;

    public static final int BASE_NOTES_COUNT_PER_BAR = 4;
    /**
     * RhythmMidiParser divides the MIDI resolution by this value to get the tick span of one grid
     * cell.
     */
    public static final int MIDI_EVENTS_GRID_STEP = 4;
    public static final int BEAT_COUNT_PER_BAR = 4;

    /**
     * AGE thresholds fall from 1.5 to 0.25 as the paired _SCORE rises from 0.1 to 1; the first
     * step drops by 0.25 and each later step by 0.125.
     */
    public static final double AGE_0_1 = 1.5;
    public static final double AGE_1_0 = 0.25;
    public static final double AGE_0_1_SCORE = 0.1;
    public static final double AGE_1_0_SCORE = 1;

    public static final double AGE_0_2 = 1.25;
    public static final double AGE_0_3 = 1.125;
    public static final double AGE_0_4 = 1;
    public static final double AGE_0_5 = 0.875;
    public static final double AGE_0_6 = 0.75;
    public static final double AGE_0_7 = 0.625;
    public static final double AGE_0_8 = 0.5;
    public static final double AGE_0_9 = 0.375;
    public static final double AGE_0_2_SCORE = 0.2;
    public static final double AGE_0_3_SCORE = 0.3;
    public static final double AGE_0_4_SCORE = 0.4;
    public static final double AGE_0_5_SCORE = 0.5;
    public static final double AGE_0_6_SCORE = 0.6;
    public static final double AGE_0_7_SCORE = 0.7;
    public static final double AGE_0_8_SCORE = 0.8;
    public static final double AGE_0_9_SCORE = 0.9;

    /**
     * LONG_AGE values rise by 0.05 from 0.55 to 0.95, and the set has no 0_1 entry.
     */
    public static final double LONG_AGE_0_2 = 0.55;
    public static final double LONG_AGE_0_3 = 0.6;
    public static final double LONG_AGE_0_4 = 0.65;
    public static final double LONG_AGE_0_5 = 0.7;
    public static final double LONG_AGE_0_6 = 0.75;
    public static final double LONG_AGE_0_7 = 0.8;
    public static final double LONG_AGE_0_8 = 0.85;
    public static final double LONG_AGE_0_9 = 0.9;
    public static final double LONG_AGE_1_0 = 0.95;


    /**
     * Row letters chosen by GameUtils.getNotesLinePrefix from a note index divided by 3.
     */
    public static final String ROW_PREFIX_1 = "A";
    public static final String ROW_PREFIX_2 = "B";
    public static final String ROW_PREFIX_3 = "C";
    public static final String ROW_PREFIX_4 = "D";

    /**
     * Pad note indices run from 0 to 11, three per row, so index / 3 gives the row and index % 3
     * the position within it.
     */
    public static final int A1 = 0;
    public static final int A2 = 1;
    public static final int A3 = 2;
    public static final int B1 = 3;
    public static final int B2 = 4;
    public static final int B3 = 5;
    public static final int C1 = 6;
    public static final int C2 = 7;
    public static final int C3 = 8;
    public static final int D1 = 9;
    public static final int D2 = 10;
    public static final int D3 = 11;

    /**
     * Each row uses three consecutive MIDI numbers, and each row sits 4 below the one before it: A
     * at 96 to 98, down to D at 84 to 86.
     */
    public static final int MIDI_A1 = 96;
    public static final int MIDI_A2 = 97;
    public static final int MIDI_A3 = 98;
    public static final int MIDI_B1 = 92;
    public static final int MIDI_B2 = 93;
    public static final int MIDI_B3 = 94;
    public static final int MIDI_C1 = 88;
    public static final int MIDI_C2 = 89;
    public static final int MIDI_C3 = 90;
    public static final int MIDI_D1 = 84;
    public static final int MIDI_D2 = 85;
    public static final int MIDI_D3 = 86;
}
