/*
 * Checks how notes are spread across lanes. Notes that overlap in time on the same line get
 * side-by-side lanes, while a note with no overlap, or on another line, keeps one full lane. Notes
 * go in through addNote, and processSubLinePositions then fills each note's subLinesUsed and
 * subLineIndex.
 */
package com.calrozo.rhythms.Screens.Game.Model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteSublinesPreprocessorTest {

    /**
     * Builds a note on pad index starting at cellStart, then sets cellEnd, which the constructor
     * does not take.
     */
    private static Note note(int index, long cellStart, long cellEnd) {
        Note note = new Note(index, cellStart);
        note.cellEnd = cellEnd;
        return note;
    }

    @Test
    public void overlappingNotesOfOneLineShareItsLanesWithoutGaps() {
        // Line 0: pads 0 and 2 overlap (cells 0..3 and 2..2); the note at cell 4 stands alone.
        Note first = note(0, 0, 3);
        Note overlapping = note(2, 2, 2);
        Note alone = note(2, 4, 4);
        Note otherLine = note(4, 0, 0);
        NoteSublinesPreprocessor preprocessor = new NoteSublinesPreprocessor();
        for (Note note : new Note[]{first, otherLine, overlapping, alone}) {
            preprocessor.addNote(note);
        }
        preprocessor.processSubLinePositions();

        assertEquals(2, first.subLinesUsed);
        assertEquals(0, first.subLineIndex);
        assertEquals(2, overlapping.subLinesUsed);
        assertEquals(1, overlapping.subLineIndex);
        assertEquals(1, alone.subLinesUsed);
        assertEquals(0, alone.subLineIndex);
        assertEquals(1, otherLine.subLinesUsed);
        assertEquals(0, otherLine.subLineIndex);
    }
}
