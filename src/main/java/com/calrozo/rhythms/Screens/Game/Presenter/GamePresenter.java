package com.calrozo.rhythms.Screens.Game.Presenter;

import com.calrozo.rhythms.Screens.Game.Model.Game;

public interface GamePresenter {
    void setGame(Game game);
    Game getGame();
    void onGameControlEvent(int padIndex, int action);
    void onDestroyActivity();
    void pauseGame();
    void unPauseGame();
    void playSound(int soundIndex, int velocity);
    void playSound(int soundIndex);
    void stopSound(int soundIndex);
    /**
     * Advances the game to presentationTimeMs, then refreshes the views; returns the game's
     * resulting game time.
     */
    long update(long presentationTimeMs);
    void playNote(int midiNote);
    void stopNote(int midiNote);
}
