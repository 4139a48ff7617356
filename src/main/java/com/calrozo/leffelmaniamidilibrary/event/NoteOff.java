/*
 * MidiTrack creates it for note-off messages and for note-ons with velocity 0.
 */
package com.calrozo.leffelmaniamidilibrary.event;

public class NoteOff extends MidiEvent {
    public NoteOff(long tick, long delta, int size, int channel, int noteValue, int velocity) {
        super(tick, delta, size, channel, noteValue, velocity);
    }
}
