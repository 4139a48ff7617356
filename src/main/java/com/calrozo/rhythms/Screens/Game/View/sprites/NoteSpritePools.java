/*
 * Holds two process-wide static pools, one for plain note sprites and one for long note sprites,
 * each keeping up to 100 released sprites. A pool starts empty, so acquire returns null until
 * sprites are released into it.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import androidx.core.util.Pools;

public class NoteSpritePools {
    public static final int POOL_SIZE = 100;

    private static Pools.SimplePool<NoteSprite> notesPoolInstance = new Pools.SimplePool<NoteSprite>(POOL_SIZE);
    private static Pools.SimplePool<LongNoteSprite> longNotesPoolInstance = new Pools.SimplePool<LongNoteSprite>(POOL_SIZE);

    public static Pools.SimplePool<NoteSprite> getNotesPoolInstance() {
        return notesPoolInstance;
    }

    public static Pools.SimplePool<LongNoteSprite> getLongNotesPoolInstance() {
        return longNotesPoolInstance;
    }
}
