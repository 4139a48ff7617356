package com.calrozo.rhythms.Screens.Game.View;

/**
 * Game view operations. onGameCompleted receives the final game time in ms.
 */
public interface GameView {
    void onGameCompleted(long finalTimeMs);
    void onDestroyActivity();
}
