/*
 * Base item with no-op media callbacks, so a subclass implements getName and overrides only the
 * events it displays.
 */
package com.garvabex.widget.bridge;

import com.garvabex.media.video.VideoStatus;

/**
 * An item that ignores every event; subclasses give the name and override what they show.
 */
public abstract class DefaultWidgetMediaItem implements WidgetMediaItem {

    @Override
    public void setMediaDuration(long duration) {
    }

    @Override
    public void setMediaProgress(long position) {
    }

    @Override
    public void updateMediaStatus(VideoStatus status) {
    }

    @Override
    public void updateLoadingStatus(boolean isLoading) {
    }

    @Override
    public void setMediaError(String error) {
    }
}
