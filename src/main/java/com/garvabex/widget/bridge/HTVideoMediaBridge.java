/*
 * Drives one BaseVideoView for several named WidgetMediaItems, with one current item that receives
 * player events through a BridgeVideoPlayerListener. Besides loading, it can hand the view to a
 * different item without reloading, and it captures snapshots asynchronously: screenshot asks the
 * view, and the snapshot listener stores the bitmap that getScreenshot later returns. Playback
 * commands are ignored unless addressed to the current item.
 */
package com.garvabex.widget.bridge;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.BaseVideoView;
import com.garvabex.media.view.IVideoView;

import java.util.HashMap;
import java.util.Map;

public class HTVideoMediaBridge implements WidgetMediaBridge {

    protected BaseVideoView videoView;
    private BridgeVideoPlayerListener playerListener;
    private WidgetMediaItem currentItem;
    private Map<String, WidgetMediaItem> items = new HashMap<>();
    /**
     * Last bitmap delivered by the snapshot listener; null until one arrives, and replaced by each
     * later one.
     */
    private Bitmap screenshotBitmap;

    public HTVideoMediaBridge(BaseVideoView videoView) {
        this.videoView = videoView;
        if (videoView != null) {
            playerListener = new BridgeVideoPlayerListener();
            videoView.addVideoPlayerListener(playerListener);
            videoView.addOnSnapShotListener(bitmap -> screenshotBitmap = bitmap);
            // On API level 26 and below the view is switched to TextureView rendering.
            if (Build.VERSION.SDK_INT <= 26) {
                videoView.setRenderViewType(IVideoView.RenderViewType.TextureView);
            }
        }
    }

    public Bitmap getScreenshot() {
        return screenshotBitmap;
    }

    public void screenshot() {
        videoView.getScreenshot();
    }

    public BaseVideoView getVideoView() {
        return videoView;
    }

    public String getUrl() {
        return videoView != null ? videoView.getUrl() : null;
    }

    @Override
    public void addMediaItem(WidgetMediaItem item) {
        if (item != null && !TextUtils.isEmpty(item.getName())) {
            items.put(item.getName(), item);
        }
    }

    @Override
    public void removeMediaItem(String name) {
        // Stops playback only when the name is the current item, since pause goes through
        // intercept.
        pause(name, true);
        items.remove(name);
    }

    /**
     * Switches the current item without touching the player; the listener replays cached duration,
     * progress and state to the new item.
     */
    public void changeWidgetMediaItem(String name) {
        if (currentItem != null) {
            currentItem.updateMediaStatus(VideoStatus.STATE_STOP);
        }
        currentItem = items.get(name);
        if (playerListener != null) {
            playerListener.changeWidgetMediaItem(currentItem);
        }
        // A finished video is moved back to 0.2 s before its end, e.g. a 30.0 s duration seeks to
        // 29.8 s.
        if (this.videoView.getVideoStatus() == VideoStatus.STATE_COMPLETED) {
            this.videoView.seekTo(this.videoView.getDuration() - 0.2f);
        }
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
        // Reset clears the previous source before the new URL starts playing.
        if (currentItem != null) {
            videoView.reset();
            videoView.playVideo(url);
        }
    }

    @Override
    public void interruptMedia() {
        if (videoView != null) {
            // Pauses rather than stops, so play on the current item can resume from the paused
            // position.
            videoView.pause();
        }
    }

    @Override
    public boolean isPlaying(String name) {
        // The name is not checked; this reports the shared view's state.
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
        // Milliseconds to seconds: 2500 becomes 2.5f.
        this.videoView.seekTo((float) to / 1000);
    }

    @Override
    public void release() {
        items.clear();
        // Detaches the listener and calls onDestroy on the view after clearing the registry.
        if (videoView != null) {
            videoView.removeVideoPlayerListener(playerListener);
            videoView.onDestroy();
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
