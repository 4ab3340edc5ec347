/*
 * BaseAudioPlayer moves through PREPARING and READY, then START, PAUSE, STOP or COMPLETED. It
 * reaches ERROR on failure and IDLE after reset.
 */
package com.garvabex.media.video;

/**
 * State of an audio or video player, as getVideoStatus returns it and onStateChanged reports it.
 */
public enum VideoStatus {
    STATE_IDLE,
    STATE_PREPARING,
    STATE_READY,
    STATE_START,
    STATE_PAUSE,
    STATE_STOP,
    STATE_COMPLETED,
    STATE_ERROR
}
