package com.calrozo.leffelmaniamidilibrary;

import com.calrozo.leffelmaniamidilibrary.event.MidiEvent;
import com.calrozo.leffelmaniamidilibrary.event.NoteOff;
import com.calrozo.leffelmaniamidilibrary.event.NoteOn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One MTrk chunk. Note events are kept in file order, which is tick order; other channel events,
 * meta and sysex events are read over and dropped, though their delta times still count.
 */
public class MidiTrack {
    private final ArrayList<MidiEvent> mEvents = new ArrayList<>();
    private final int mSize;
    private long mLengthInTicks;

    MidiTrack(byte[] data) throws IOException {
        mSize = data.length;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long tick = 0;
        int runningStatus = 0;

        while (in.available() > 0) {
            int start = in.available();
            long delta = readVariableLength(in);
            tick += delta;

            int status = in.readUnsignedByte();
            int firstData;
            if (status < 0x80) {
                // Running status: the byte read is the first data byte of the previous status.
                if (runningStatus == 0) {
                    throw new IOException("Data byte without a status at tick " + tick);
                }
                firstData = status;
                status = runningStatus;
            } else if (status == 0xFF) {
                int type = in.readUnsignedByte();
                in.skipBytes((int) readVariableLength(in));
                runningStatus = 0;
                if (type == 0x2F) {
                    // End of track
                    break;
                }
                continue;
            } else if (status == 0xF0 || status == 0xF7) {
                in.skipBytes((int) readVariableLength(in));
                runningStatus = 0;
                continue;
            } else {
                runningStatus = status;
                firstData = in.readUnsignedByte();
            }

            int type = status & 0xF0;
            int channel = status & 0x0F;
            // Program change and channel pressure carry one data byte, the others two.
            int secondData = (type == 0xC0 || type == 0xD0) ? -1 : in.readUnsignedByte();
            int size = start - in.available();

            if (type == 0x90 && secondData > 0) {
                mEvents.add(new NoteOn(tick, delta, size, channel, firstData, secondData));
            } else if (type == 0x80 || type == 0x90) {
                // A NoteOn with velocity 0 ends the note.
                mEvents.add(new NoteOff(tick, delta, size, channel, firstData, secondData));
            }
        }
        mLengthInTicks = tick;
    }

    private static long readVariableLength(DataInputStream in) throws IOException {
        long value = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    public ArrayList<MidiEvent> getEvents() {
        return mEvents;
    }

    public long getLengthInTicks() {
        return mLengthInTicks;
    }

    /**
     * The size of the track's data in bytes, as given in its chunk header.
     */
    public int getSize() {
        return mSize;
    }
}
