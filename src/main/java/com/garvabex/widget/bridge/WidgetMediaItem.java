/*
 * Interface that a media bridge drives with the duration, progress, playback status, loading state
 * and error text for the item it names.
 */
package com.garvabex.widget.bridge;

import com.garvabex.media.video.VideoStatus;

/**
 * A view that shows one media of a bridge, addressed by its name. Times are in milliseconds.
 */
public interface WidgetMediaItem {
    String getName();

    void setMediaDuration(long duration);

    void setMediaProgress(long position);

    void updateMediaStatus(VideoStatus status);

    void updateLoadingStatus(boolean isLoading);

    void setMediaError(String error);
}
