/*
 * Operations a game screen exposes: balloon tips tied to a note, moving to results or ending a
 * preview, note and sound playback, and game start and completion callbacks.
 */
package com.calrozo.rhythms.Screens.Game.View;

import android.content.Context;

import com.calrozo.rhythms.Screens.Game.Model.Note;

public interface GameActivityView {
    Context getContext();

    void displayNoteTooEarlyBalloonTip(Note note);
    void displayWaitingForNoteBalloonTip(Note note);
    void displayNoteHitBalloonTip(Note note);

    void proceedToGameResults(boolean isLevelUnlocked, int userLevelImprovementPercent);
    void finishPreview();

    void playNote(int note);
    void stopNote(int note);

    void playSound(int soundType);
    void playSound(int soundType, int velocity);
    void stopSound(int sound);

    void onGameStarted();
    void onGameCompleted();
}
