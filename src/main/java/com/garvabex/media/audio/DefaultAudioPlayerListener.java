/*
 * Supplies empty bodies for every player event, so a subclass overrides only what it needs.
 * BaseAudioPlayer calls onLoadingEnd right before onPrepared and right before onError.
 */
package com.garvabex.media.audio;

import com.garvabex.media.video.VideoStatus;

/**
 * Player events, all on the main thread; times are in seconds. Override the ones you need.
 */
public class DefaultAudioPlayerListener {

    public void onPrepared(float totalTime) {
    }

    public void onProgressChanged(float playTime, float bufferTime) {
    }

    public void onStateChanged(VideoStatus state) {
    }

    public void onLoadingStart() {
    }

    public void onLoadingEnd() {
    }

    public void onError(int what, String msg) {
    }

    public void onCompletion() {
    }

    public void onSeekComplete(float position) {
    }
}
