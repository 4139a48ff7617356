package com.calrozo.rhythms.Screens.Game.View;

/**
 * Game view operations. onGameCompleted receives the duration of the done text animation in ms.
 */
public interface GameView {
    void onGameCompleted(long doneTextAnimationDurationMs);
    void onDestroyActivity();
}
