package com.calrozo.leffelmaniamidilibrary.event;

/**
 * A channel event read from a track: its absolute tick, the delta time stored before it in the
 * file, its size in bytes (delta included), and its channel, note and velocity.
 */
public abstract class MidiEvent {
    protected long mTick;
    protected long mDelta;
    protected int mSize;
    private int mChannel;
    private int mNoteValue;
    private int mVelocity;

    protected MidiEvent(long tick, long delta, int size, int channel, int noteValue, int velocity) {
        mTick = tick;
        mDelta = delta;
        mSize = size;
        mChannel = channel;
        mNoteValue = noteValue;
        mVelocity = velocity;
    }

    public long getTick() {
        return mTick;
    }

    public long getDelta() {
        return mDelta;
    }

    public int getSize() {
        return mSize;
    }

    public int getNoteValue() {
        return mNoteValue;
    }

    public int getVelocity() {
        return mVelocity;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " tick " + mTick + " delta " + mDelta
                + " channel " + mChannel + " note " + mNoteValue + " velocity " + mVelocity;
    }
}
