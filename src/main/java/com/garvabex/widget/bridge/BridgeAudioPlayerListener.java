package com.garvabex.widget.bridge;

/**
 * The audio bridge's listener: the audio player reports the same events as the video view, so it
 * forwards them to the current item the same way.
 */
public class BridgeAudioPlayerListener extends BridgeVideoPlayerListener {
}
