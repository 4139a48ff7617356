/*
 * Picks the pool by whether the note is long, then binds the sprite to the note and timing through
 * init. It returns null when the chosen pool is empty, so callers must handle a missing sprite.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import com.calrozo.rhythms.Screens.Game.Model.Note;

public class NoteSpriteProvider {

    public static NoteSprite acquireNoteSprite(Note note, double cellDurationMs){
        if (!note.isLong()) {
            NoteSprite noteSprite = NoteSpritePools.getNotesPoolInstance().acquire();
            if (noteSprite == null) {
                return null;
            }
            noteSprite.init(note, cellDurationMs);
            return noteSprite;
        } else {
            //long note
            LongNoteSprite noteSprite = NoteSpritePools.getLongNotesPoolInstance().acquire();
            if (noteSprite == null) {
                return null;
            }
            noteSprite.init(note, cellDurationMs);
            return noteSprite;
        }
    }
}
