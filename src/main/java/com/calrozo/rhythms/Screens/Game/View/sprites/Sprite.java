/*
 * Contract for game elements: update with system and game time, draw, and a z index.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Canvas;

public interface Sprite {
    int getZindex();
    void update(long systemTimeMS, long gameTimeMs);
    void draw(Canvas canvas);
}
