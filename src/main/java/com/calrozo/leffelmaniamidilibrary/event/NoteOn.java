/*
 * MidiTrack creates it for note-on messages with a velocity above 0.
 */
package com.calrozo.leffelmaniamidilibrary.event;

public class NoteOn extends MidiEvent {
    public NoteOn(long tick, long delta, int size, int channel, int noteValue, int velocity) {
        super(tick, delta, size, channel, noteValue, velocity);
    }
}
