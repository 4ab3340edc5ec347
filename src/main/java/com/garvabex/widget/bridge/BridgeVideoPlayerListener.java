/*
 * Relays video player callbacks to whichever WidgetMediaItem is attached, caching the last
 * duration, position and state so that a newly attached item can be brought up to date at once.
 */
package com.garvabex.widget.bridge;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.DefaultVideoPlayerListener;

public class BridgeVideoPlayerListener extends DefaultVideoPlayerListener {

    /**
     * May be null, in which case callbacks forward nothing.
     */
    private WidgetMediaItem currentItem;
    private VideoStatus currentState;
    private long currentPosition;
    private long totalDuration;

    public void setWidgetMediaItem(WidgetMediaItem currentItem) {
        this.currentItem = currentItem;

    }

    /**
     * Unlike setWidgetMediaItem, pushes the cached duration, progress and state to the new item,
     * so switching items mid-playback shows current values.
     */
    public void changeWidgetMediaItem(WidgetMediaItem currentItem) {
        setWidgetMediaItem(currentItem);
        if (this.currentItem != null) {
            this.currentItem.setMediaDuration(totalDuration);
            this.currentItem.setMediaProgress(currentPosition);
        }
        if (currentState != null) {
            onStateChanged(currentState);
        }
    }

    @Override
    public void onPrepared(float totalTime) {
        // Player time is in seconds; items get milliseconds, truncated: 12.5f becomes 12500,
        // 0.0015f becomes 1.
        totalDuration = (long) (totalTime * 1000);
        if (currentItem != null) {
            currentItem.setMediaDuration(totalDuration);
        }
    }

    @Override
    public void onProgressChanged(float playTime, float bufferTime) {
        currentPosition = (long) (playTime * 1000);
        if (currentItem != null) {
            currentItem.setMediaProgress(currentPosition);
        }
    }

    @Override
    public void onStateChanged(VideoStatus state) {
        // Cached before forwarding so changeWidgetMediaItem can replay it.
        currentState = state;
        if (currentItem != null) {
            currentItem.updateMediaStatus(state);
        }
    }

    @Override
    public void onLoadingStart() {
        if (currentItem != null) {
            currentItem.updateLoadingStatus(true);
        }
    }

    @Override
    public void onLoadingEnd() {
        if (currentItem != null) {
            currentItem.updateLoadingStatus(false);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Only the message reaches the item; the error code is dropped.
        if (currentItem != null) {
            currentItem.setMediaError(errorMsg);
        }
    }
}
