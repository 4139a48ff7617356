/*
 * Operations on the pad grid: note fade alphas, the onboarding pointer, and teardown.
 */
package com.calrozo.rhythms.Screens.Game.View;

public interface GamePadsView {
    void updateNoteFadeAlphas(double[] fadeAlphas);
    void displayPadPointer(int padIndex);
    void removePadPointer();

    void onDestroyActivity();
}
