/*
 * Holds one input state per scene pad (released, down or held) in an int array sized by
 * SCENE_PADS_COUNT; each setter overwrites a single pad's slot.
 */
package com.calrozo.rhythms.Screens.Game.Presenter;

import com.calrozo.rhythmsshared.RhythmsConstants;

import java.util.Arrays;

public class GameControlsState {
    public static final int STATE_RELEASED = 0;
    public static final int STATE_DOWN = 1;
    public static final int STATE_HOLD = 2;

    /**
     * All pads start released; any index outside 0 to SCENE_PADS_COUNT - 1 throws
     * ArrayIndexOutOfBoundsException in every method.
     */
    private int[] mStates = new int[RhythmsConstants.SCENE_PADS_COUNT];


    public GameControlsState() {
        Arrays.fill(mStates, STATE_RELEASED);
    }

    public void onPadDown(int keyIndex) {
        mStates[keyIndex] = STATE_DOWN;
    }

    public void onPadUp(int keyIndex) {
        mStates[keyIndex] = STATE_RELEASED;
    }

    public void onPadHold(int keyIndex) {
        mStates[keyIndex] = STATE_HOLD;
    }

    public int getState(int keyIndex) {
        return mStates[keyIndex];
    }
}
