/*
 * Holds only the backend enum that SimpleVideoView.switchPlayer stores; the enum has a single
 * value.
 */
package com.garvabex.media.view;

/**
 * Player backends a video view can use. LOCAL is the system MediaPlayer.
 */
public interface VideoPlayerControl {
    enum PlayerType {LOCAL}
}
