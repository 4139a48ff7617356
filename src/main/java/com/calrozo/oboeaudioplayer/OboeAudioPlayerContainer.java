/*
 * Lets any holder hand out its OboeAudioPlayer through one accessor.
 */
package com.calrozo.oboeaudioplayer;

import BelroTix.OboeAudioPlayer;

public interface OboeAudioPlayerContainer {

    OboeAudioPlayer getOboeAudioPlayer();
}
