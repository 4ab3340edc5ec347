/*
 * Adds three setters over the base video view. Each only stores its value in a field, while
 * playback, surface handling and listeners all come from BaseVideoView.
 */
package com.garvabex.media.view;

import android.content.Context;

/**
 * The video view the widgets use. Only the LOCAL backend exists and nothing is cached, so the
 * backend, cache and quality switches are kept as settings only.
 */
public class SimpleVideoView extends BaseVideoView {
    /**
     * Starts at LOCAL, the one value PlayerType has.
     */
    private VideoPlayerControl.PlayerType playerType = VideoPlayerControl.PlayerType.LOCAL;
    private boolean cacheMode;
    private boolean changeQuality;

    public SimpleVideoView(Context context) {
        super(context);
    }

    public void switchPlayer(VideoPlayerControl.PlayerType playerType) {
        this.playerType = playerType;
    }

    public void enableCacheMode(boolean enable) {
        cacheMode = enable;
    }

    public void enableChangeQuality(boolean enable) {
        changeQuality = enable;
    }
}
