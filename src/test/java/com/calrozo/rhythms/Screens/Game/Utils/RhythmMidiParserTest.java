/*
 * Builds a small two-track MIDI file byte by byte and stores it as the lesson file of a fresh
 * lesson. It then checks that a Game built from that lesson loads the file and yields the expected
 * pad notes with their start and end cells. Ticks map to grid cells of 24 ticks. The expected end
 * cell of each note is one below its off tick divided by 24, rounded down.
 */
package com.calrozo.rhythms.Screens.Game.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.calrozo.lessons.LessonFiles.LessonFileUtils;
import com.calrozo.lessons.LessonsConstants;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.rhythms.Screens.Game.Model.Game;
import com.calrozo.rhythms.Screens.Game.Model.Note;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RhythmMidiParserTest {

    @Test
    public void lessonMidiFileBecomesGameNotes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Lesson lesson = new Lesson();
        lesson.parseFromJSONObject(new JSONObject("{id:901, presetId:102, name:'Test', weight:1, bpm:120,"
                + " difficulty:1, midi:'', scene:1, level:1}"));

        // Format 1, two tracks, 96 ticks per beat, so a grid cell is 24 ticks.
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        midi.write(bytes(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 1, 0, 2, 0, 96));
        // Deltas add up: 0x18 puts A1 off at 24, and 0x48 adds 72 to reach 96. The variable-length
        // pair 0x81 0x00 adds 128 to reach 224, and 0x30 adds 48 to reach 272.
        writeTrack(midi, bytes(
                0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,   // tempo meta event
                0x00, 0x90, 96, 100,                        // A1 on at tick 0
                0x00, 84, 100,                              // D1 on, running status
                0x18, 0x80, 96, 64,                         // A1 off at tick 24
                0x48, 0x90, 84, 0,                          // D1 off (velocity 0) at tick 96
                0x00, 0xF0, 0x02, 0x7E, 0xF7,               // sysex
                0x81, 0x00, 0x90, 89, 90,                   // C2 on at tick 224 (two-byte delta)
                0x30, 0x80, 89, 0,                          // C2 off at tick 272
                0x00, 0xFF, 0x2F, 0x00));
        // The second track holds one note on pad 98 from tick 0 to 24; only three notes are
        // expected, so it adds no game note.
        writeTrack(midi, bytes(0x00, 0x90, 98, 100, 0x18, 0x80, 98, 0, 0x00, 0xFF, 0x2F, 0x00));
        // The file must be in the lesson directory before the Game is constructed, since nothing
        // runs between construction and the load check.
        File lessonDir = LessonFileUtils.createLessonDir(context, lesson);
        try (FileOutputStream out = new FileOutputStream(new File(lessonDir, LessonsConstants.LESSON_FILE_NAME))) {
            midi.writeTo(out);
        }

        Game game = new Game(context, "", lesson, 0, 0, null);

        assertTrue(game.isLessonMidiFileLoadedSuccessfully());
        List<Note> notes = game.getNotes();
        assertEquals(3, notes.size());
        // D1 from tick 0 to 96 ends in cell 3 (96 / 24 = 4, less one). C2 from 224 to 272 starts
        // in cell 9 (224 / 24 = 9.33) and ends in cell 10 (11.33 rounded down, less one).
        assertNote(notes.get(0), GameConstants.A1, 0, 0);
        assertNote(notes.get(1), GameConstants.D1, 0, 3);
        assertNote(notes.get(2), GameConstants.C2, 9, 10);
    }

    private static void assertNote(Note note, int pad, long cellStart, long cellEnd) {
        assertEquals(pad, note.index);
        assertEquals(cellStart, note.cellStart);
        assertEquals(cellEnd, note.cellEnd);
    }

    private static void writeTrack(ByteArrayOutputStream midi, byte[] events) throws Exception {
        // Only the last of the four length bytes carries the length, so each track's events must
        // stay under 256 bytes; a larger length is cut to its low byte.
        midi.write(bytes(0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, events.length));
        midi.write(events);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so values from 128 to 255, such as 0x90, become
            // the same bytes a file would hold.
            result[i] = (byte) values[i];
        }
        return result;
    }
}
