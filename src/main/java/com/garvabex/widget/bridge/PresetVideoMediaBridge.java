/*
 * Plays preset clips in one BaseVideoView for named WidgetMediaItems, switching between a small
 * mode that loops muted and a big mode that plays once with sound. The three-argument loadMedia
 * sets the mode and starts playback, and seeking always moves into big mode. As in the other
 * bridges, commands act only on the current item, and player events reach it through a
 * BridgeVideoPlayerListener.
 */
package com.garvabex.widget.bridge;

import android.text.TextUtils;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.BaseVideoView;

import java.util.HashMap;
import java.util.Map;

public class PresetVideoMediaBridge implements WidgetMediaBridge {

    /**
     * True for full-volume single play, false for muted looping; set by the three-argument
     * loadMedia and forced true by seekTo.
     */
    protected boolean isBigMode;
    protected BaseVideoView videoView;
    private BridgeVideoPlayerListener playerListener;
    private WidgetMediaItem currentItem;
    private Map<String, WidgetMediaItem> items = new HashMap<>();

    public PresetVideoMediaBridge(BaseVideoView videoView) {
        this.videoView = videoView;
        if (videoView != null) {
            playerListener = new BridgeVideoPlayerListener();
            videoView.addVideoPlayerListener(playerListener);
        }
    }

    public BaseVideoView getVideoView() {
        return videoView;
    }

    public void setRoundCorner(float roundCorner) {
        if (videoView != null) {
            videoView.setRoundCorner(roundCorner);
        }
    }

    @Override
    public void addMediaItem(WidgetMediaItem item) {
        if (item != null && !TextUtils.isEmpty(item.getName())) {
            items.put(item.getName(), item);
        }
    }

    @Override
    public void removeMediaItem(String name) {
        pause(name, true);
        items.remove(name);
    }

    /**
     * Runs the two-argument load first, which resets and starts the URL, then applies volume, loop
     * and mute for the mode and calls playVideo again; e.g. isBigMode false gives volume 1.0,
     * looping, muted.
     */
    public void loadMedia(String name, boolean isBigMode, String url) {
        this.isBigMode = isBigMode;
        loadMedia(name, url);
        videoView.setVolume(1.0f);
        videoView.setLoop(!isBigMode);
        videoView.setMute(!isBigMode);
        videoView.playVideo(url);
    }

    @Override
    public void loadMedia(String name, String url) {
        if (videoView == null) {
            return;
        }
        if (currentItem != null) {
            currentItem.updateMediaStatus(VideoStatus.STATE_STOP);
        }
        currentItem = items.get(name);
        if (playerListener != null) {
            playerListener.setWidgetMediaItem(currentItem);
        }
        if (currentItem != null) {
            videoView.reset();
            videoView.playVideo(url);
        }
    }

    @Override
    public void interruptMedia() {
    }

    @Override
    public boolean isPlaying(String name) {
        // Ignores the name and reports the shared view's state.
        return videoView.isPlaying();
    }

    @Override
    public void play(String name, String url) {
        if (intercept(name)) {
            return;
        }
        if (this.videoView.getVideoStatus() == VideoStatus.STATE_PAUSE) {
            this.videoView.play();
        } else {
            loadMedia(name, url);
        }
    }

    @Override
    public void pause(String name, boolean isStop) {
        if (intercept(name)) {
            return;
        }
        if (isStop) {
            this.videoView.stop();
        } else {
            this.videoView.pause();
        }
    }

    @Override
    public void retry(String name) {
        if (intercept(name)) {
            return;
        }
        this.videoView.retry();
    }

    @Override
    public void seekTo(String name, long to) {
        if (intercept(name)) {
            return;
        }
        // Any seek switches to big mode, with sound on and no looping, then moves to the position
        // in seconds, e.g. 4000 ms to 4.0f.
        isBigMode = true;
        videoView.setMute(false);
        videoView.setLoop(false);
        this.videoView.seekTo((float) to / 1000);
    }

    @Override
    public void release() {
        items.clear();
        if (videoView != null) {
            videoView.removeVideoPlayerListener(playerListener);
            videoView.onDestroy();
            // The listener reference is dropped, so later loads attach no item to player events.
            playerListener = null;
        }
    }

    protected boolean intercept(String name) {
        if (currentItem == null || TextUtils.isEmpty(name)) {
            return true;
        }
        if (!currentItem.getName().equals(name)) {
            return true;
        }
        if (videoView == null) {
            return true;
        }
        return false;
    }
}
