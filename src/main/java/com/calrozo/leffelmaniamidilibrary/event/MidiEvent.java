package com.calrozo.leffelmaniamidilibrary.event;

/**
 * A channel event read from a track: its absolute tick, the delta time stored before it in the
 * file, and its size in bytes (delta included).
 */
public abstract class MidiEvent {
    protected long mTick;
    protected long mDelta;
    protected int mSize;

    protected MidiEvent(long tick, long delta, int size) {
        mTick = tick;
        mDelta = delta;
        mSize = size;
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

    @Override
    public String toString() {
        return getClass().getSimpleName() + " tick " + mTick + " delta " + mDelta;
    }
}
