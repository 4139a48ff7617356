package com.calrozo.rhythms.Screens.Game.Presenter;

import com.calrozo.rhythms.Screens.Game.Model.Game;

public interface GamePresenter {
    void setGame(Game game);
    Game getGame();
    void onGameControlEvent(int eventType, int eventButtonIndex);
    void onDestroyActivity();
    void pauseGame();
    void unPauseGame();
    void playSound(int soundIndex, int keyIndex);
    void playSound(int soundIndex);
    void stopSound(int soundIndex);
    /**
     * Advances the game by timeDiff, then refreshes the views; returns the game's resulting time
     * difference.
     */
    long update(long timeDiff);
    void playNote(int midiNote);
    void stopNote(int midiNote);
}
