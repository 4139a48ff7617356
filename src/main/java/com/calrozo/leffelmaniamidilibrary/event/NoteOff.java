package com.calrozo.leffelmaniamidilibrary.event;

public class NoteOff extends MidiEvent {
    private int mChannel;
    private int mNoteValue;
    private int mVelocity;

    public NoteOff(long tick, long delta, int size, int channel, int noteValue, int velocity) {
        super(tick, delta, size);
        mChannel = channel;
        mNoteValue = noteValue;
        mVelocity = velocity;
    }

    public int getNoteValue() {
        return mNoteValue;
    }

    public int getVelocity() {
        return mVelocity;
    }

    @Override
    public String toString() {
        return super.toString() + " channel " + mChannel + " note " + mNoteValue + " velocity " + mVelocity;
    }
}
