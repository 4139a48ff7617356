/*
 * Converts pad note indices into rows and row letters, and builds indices shifted by octave.
 */
package com.calrozo.rhythms.Screens.Game.Utils;

public class GameUtils {
    public static int getNoteLine(int noteIndex) {
        return noteIndex / 3;
    }

    public static String getNotesLinePrefix(int noteIndex) {
        switch (getNoteLine(noteIndex)) {
            case 0:
                return GameConstants.ROW_PREFIX_1;
            case 1:
                return GameConstants.ROW_PREFIX_2;
            case 2:
                return GameConstants.ROW_PREFIX_3;
            case 3:
                return GameConstants.ROW_PREFIX_4;
            default:
                // Indices of 12 and above fall past row 3 into this default.
                return "";
        }
    }

    public static int getNoteIndex(int column, int octave) {
        // Octave 1 keeps the column; any other octave adds 12, so column 2 in octave 2 gives 14.
        return column + (octave == 1 ? 0 : 12);
    }
}
