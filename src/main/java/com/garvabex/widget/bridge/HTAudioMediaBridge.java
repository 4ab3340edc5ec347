/*
 * Drives one BaseAudioPlayer on behalf of several named WidgetMediaItems, of which at most one is
 * current at a time. Items are registered by name, loadMedia makes one current and starts its URL,
 * and the other commands act only when addressed to that current item. A BridgeAudioPlayerListener
 * carries player events back to the current item.
 */
package com.garvabex.widget.bridge;

import android.text.TextUtils;

import com.garvabex.media.audio.BaseAudioPlayer;
import com.garvabex.media.video.VideoStatus;

import java.util.HashMap;
import java.util.Map;

public class HTAudioMediaBridge implements WidgetMediaBridge {

    protected BaseAudioPlayer audioPlayer;
    private BridgeAudioPlayerListener playerListener;

    private WidgetMediaItem currentItem;
    /**
     * Keyed by item name; adding a second item with the same name replaces the first.
     */
    private Map<String, WidgetMediaItem> items = new HashMap<>();

    public HTAudioMediaBridge(BaseAudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
        if (audioPlayer != null) {
            playerListener = new BridgeAudioPlayerListener();
            audioPlayer.addAudioPlayerListener(playerListener);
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
        items.remove(name);
    }

    @Override
    public void loadMedia(String name, String url) {
        if (audioPlayer == null) {
            return;
        }
        // The outgoing item is told it stopped before the player is switched to the new one.
        if (currentItem != null) {
            currentItem.updateMediaStatus(VideoStatus.STATE_STOP);
        }
        // An unregistered name leaves no current item and detaches the listener, and nothing is
        // played.
        currentItem = items.get(name);
        if (playerListener != null) {
            playerListener.setWidgetMediaItem(currentItem);
        }
        if (currentItem != null) {
            audioPlayer.reset();
            audioPlayer.playAudio(url);
        }
    }

    public String getUrl() {
        return audioPlayer != null ? audioPlayer.getUrl() : "";
    }

    @Override
    public void interruptMedia() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    @Override
    public boolean isPlaying(String name) {
        if (currentItem == null) {
            return false;
        }
        // True only for the current item's name while the player reports playing.
        return currentItem.getName().equals(name) && audioPlayer.isPlaying();
    }

    @Override
    public void play(String name, String url) {
        if (intercept(name)) {
            return;
        }
        // A paused player resumes from its position; any other state reloads the URL from the
        // start.
        if (this.audioPlayer.getVideoStatus() == VideoStatus.STATE_PAUSE) {
            this.audioPlayer.play();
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
            this.audioPlayer.stop();
        } else {
            this.audioPlayer.pause();
        }
    }

    @Override
    public void retry(String name) {
        if (intercept(name)) {
            return;
        }
        this.audioPlayer.retry();
    }

    @Override
    public void seekTo(String name, long to) {
        if (intercept(name)) {
            return;
        }
        // Milliseconds to seconds: 1500 becomes 1.5f.
        this.audioPlayer.seekTo((float) to / 1000);
    }

    @Override
    public void release() {
        items.clear();
        if (audioPlayer != null) {
            audioPlayer.removeAudioPlayerListener(playerListener);
        }
    }

    /**
     * Returns true to block a command when there is no current item, the name is empty or not the
     * current item's, or there is no player.
     */
    protected boolean intercept(String name) {
        if (currentItem == null || TextUtils.isEmpty(name)) {
            return true;
        }
        if (!currentItem.getName().equals(name)) {
            return true;
        }
        if (audioPlayer == null) {
            return true;
        }
        return false;
    }
}
