/*
 * Reads the first track of a MIDI file into game notes placed on a grid whose cell spans a quarter
 * of the file's resolution in ticks. Each NoteOn creates a Note at its start cell and adds it to
 * the ringing list; each NoteOff closes the oldest ringing note on the same pad and records its
 * own cell as the track end. The notes, in NoteOn order, and that last cell are handed to
 * Game.setData; a file with no tracks is logged and reported with false instead.
 */
package com.calrozo.rhythms.Screens.Game.Utils;

import com.calrozo.leffelmaniamidilibrary.MidiFile;
import com.calrozo.leffelmaniamidilibrary.MidiTrack;
import com.calrozo.leffelmaniamidilibrary.event.MidiEvent;
import com.calrozo.leffelmaniamidilibrary.event.NoteOff;
import com.calrozo.leffelmaniamidilibrary.event.NoteOn;
import com.calrozo.rhythms.Screens.Game.Model.Game;
import com.calrozo.rhythms.Screens.Game.Model.Note;
import com.calrozo.utils.System.MyLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RhythmMidiParser {
    public static boolean fromMidiFile(Game game, File midiFile) throws IOException {
        ArrayList<Note> processedNotes = new ArrayList<>();

        ArrayList<Note> stillRingingNotes = new ArrayList<>();
        MidiFile midi = new MidiFile(midiFile);

        long midiFileLengthTicks = midi.getLengthInTicks();
        int midiFileResolution = midi.getResolution();
        ArrayList<MidiTrack> tracks = midi.getTracks();
        MyLog.d("Midi file lengthTicks: " + midiFileLengthTicks + ", resolution: " + midiFileResolution + ", tracks: " + tracks.size());
        if (tracks.isEmpty()) {
            MyLog.e("Error: midi file has no data in it. File size: " + midiFile.length());
            MyLog.logCrashlyticsNonFatal("Failed to load midi file " +
                    midiFile.getAbsolutePath() + ", because it has no tracks in it. File size is: " + midiFile.length());
            // Returns before game.setData, so the game receives no notes.
            return false;
        }
        // Only the first track is read; any further tracks are ignored.
        MidiTrack firstTrack = tracks.get(0);
        MyLog.d("Track 0 lengthTicks: " + firstTrack.getLengthInTicks() + ", size: " + firstTrack.getSize() + " events: " + firstTrack.getEvents().size());

        // Grid cell of the latest NoteOff seen; each NoteOff overwrites it, so after the loop it
        // holds the last NoteOff in track order.
        long lastNoteEndTick = 0;
        for (MidiEvent midiEvent : firstTrack.getEvents()) {
            MyLog.d("Event: " + midiEvent.toString() + ", size: " + midiEvent.getSize()
                    + ", delta: " + midiEvent.getDelta() + ", tick: " + midiEvent.getTick());

            // isAssignableFrom also accepts subclasses of NoteOn, and the NoteOff check below is a
            // separate if rather than an else.
            if (NoteOn.class.isAssignableFrom(midiEvent.getClass())){
                NoteOn noteOnEvent = (NoteOn) midiEvent;
                MyLog.d("Event is NoteOn. OldNote: " + noteOnEvent.getNoteValue() + ", velocity: " + noteOnEvent.getVelocity());

                Note note = new Note(getNoteIndex(noteOnEvent.getNoteValue()),
                        noteTickToGridCell(midiEvent.getTick(), midiFileResolution));
                // The same Note object sits in both lists, so setting cellEnd through the ringing
                // list also updates the returned note.
                stillRingingNotes.add(note);
                processedNotes.add(note);
            }
            if (NoteOff.class.isAssignableFrom(midiEvent.getClass())){
                NoteOff noteOffEvent = (NoteOff) midiEvent;
                MyLog.d("Event is NoteOff. OldNote: " + noteOffEvent.getNoteValue()
                        + ", velocity: " + noteOffEvent.getVelocity());

                setNoteEndTick(noteOffEvent, stillRingingNotes, midiFileResolution);
                // Keeps the NoteOff cell itself, without the -1 applied to cellEnd, and is set
                // even when no ringing note matched.
                lastNoteEndTick = noteTickToGridCell(noteOffEvent.getTick(), midiFileResolution);
            }
        }
        game.setData(processedNotes, lastNoteEndTick);
        return true;
    }

    /**
     * Scans ringing notes from the oldest, so overlapping notes on one pad close first in, first
     * out; a NoteOff with no match changes nothing. The end is inclusive: a NoteOff at cell 10
     * gives cellEnd 9.
     */
    private static void setNoteEndTick(NoteOff midiEvent, List<Note> stillRingingNotes, int resolution) {
        for (int i = 0; i < stillRingingNotes.size(); i++) {
            Note note = stillRingingNotes.get(i);
            if (note.index == getNoteIndex(midiEvent.getNoteValue())) {
                note.cellEnd = noteTickToGridCell(midiEvent.getTick(), resolution) - 1;
                stillRingingNotes.remove(i);
                return;
            }
        }
    }

    /**
     * Uses integer division twice: at resolution 480 a cell spans 120 ticks, so tick 970 falls in
     * cell 8. A resolution below 4 makes the divisor 0, and the division throws
     * ArithmeticException.
     */
    private static long noteTickToGridCell(long tick, int resolution) {
        return tick / (resolution / GameConstants.MIDI_EVENTS_GRID_STEP);
    }

    private static int getNoteIndex(int midiNote) {
        switch (midiNote) {
            case GameConstants.MIDI_A1: return GameConstants.A1;
            case GameConstants.MIDI_A2: return GameConstants.A2;
            case GameConstants.MIDI_A3: return GameConstants.A3;
            case GameConstants.MIDI_B1: return GameConstants.B1;
            case GameConstants.MIDI_B2: return GameConstants.B2;
            case GameConstants.MIDI_B3: return GameConstants.B3;
            case GameConstants.MIDI_C1: return GameConstants.C1;
            case GameConstants.MIDI_C2: return GameConstants.C2;
            case GameConstants.MIDI_C3: return GameConstants.C3;
            case GameConstants.MIDI_D1: return GameConstants.D1;
            case GameConstants.MIDI_D2: return GameConstants.D2;
            case GameConstants.MIDI_D3: return GameConstants.D3;
            // Any MIDI note outside the twelve mapped values becomes A1, index 0.
            default: return GameConstants.A1;
        }
    }
}
