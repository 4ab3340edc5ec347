/*
 * Contract for playback commands addressed to named media items that share one player; loadMedia
 * and play take the media's path or URL.
 */
package com.garvabex.widget.bridge;

public interface WidgetMediaBridge {
    void addMediaItem(WidgetMediaItem item);

    void removeMediaItem(String name);

    void loadMedia(String name, String path);

    boolean isPlaying(String name);

    void interruptMedia();

    void play(String name, String path);

    void pause(String name, boolean isStop);

    void retry(String name);

    void seekTo(String name, long to);

    void release();
}
