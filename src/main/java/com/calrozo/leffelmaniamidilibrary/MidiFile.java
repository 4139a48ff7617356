/*
 * Parses a Standard MIDI File from disk. The constructor checks the header chunk and reads the
 * track count and the ticks-per-quarter resolution. It then reads whole chunks and hands the bytes
 * of each MTrk chunk to MidiTrack. The stream is closed when the constructor ends, so the getters
 * serve only what was parsed.
 */
package com.calrozo.leffelmaniamidilibrary;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a Standard MIDI File (format 0 or 1) and all of its tracks.
 */
public class MidiFile {
    private static final int HEADER_MAGIC = 0x4D546864; // "MThd"
    private static final int TRACK_MAGIC = 0x4D54726B;  // "MTrk"

    private int mResolution;
    private final ArrayList<MidiTrack> mTracks = new ArrayList<>();

    public MidiFile(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != HEADER_MAGIC) {
                throw new IOException("Not a MIDI file: " + file.getName());
            }
            int headerLength = in.readInt();
            in.readUnsignedShort(); // format
            int trackCount = in.readUnsignedShort();
            // Ticks per quarter note
            mResolution = in.readUnsignedShort();
            // The header body holds the six bytes read above; a longer header has its extra bytes
            // skipped.
            in.skipBytes(headerLength - 6);

            // Only MTrk chunks count toward trackCount, so a file that ends before that many
            // tracks fails with an EOFException from readInt.
            while (mTracks.size() < trackCount) {
                int chunkType = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // Chunks of other types are skipped.
                if (chunkType == TRACK_MAGIC) {
                    mTracks.add(new MidiTrack(data));
                }
            }
        }
    }

    public int getResolution() {
        return mResolution;
    }

    /**
     * The length of the longest track.
     */
    public long getLengthInTicks() {
        // Starts at 0, which is also the result for a file with no tracks.
        long length = 0;
        for (MidiTrack track : mTracks) {
            length = Math.max(length, track.getLengthInTicks());
        }
        return length;
    }

    public ArrayList<MidiTrack> getTracks() {
        // Returns the list itself, so changes made by a caller show here.
        return mTracks;
    }
}
