/*
 * Builds a player core whose video-size hook forwards to the current render view, then a render
 * view whose surface events feed that core. A new surface is set on the player, and a destroyed
 * one is replaced by null. Most public methods pass straight through to the player, except the
 * volume and mute pair, which keeps the last chosen volume here. Screenshots are asynchronous: the
 * render view answers through onScreenshot, which fans out to the snapshot listeners.
 */
package com.garvabex.media.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.widget.FrameLayout;

import com.garvabex.media.audio.BaseAudioPlayer;
import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.display.IRenderView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video view: the player core draws into the render view it holds. The surface may come and go
 * (the view is moved between parents) without stopping play.
 */
public abstract class BaseVideoView extends FrameLayout {
    /**
     * The list is copy-on-write, so listeners can be added while a screenshot is being delivered.
     * The same listener added twice is called twice.
     */
    private final List<IVideoView.OnSnapShotListener> snapShotListeners = new CopyOnWriteArrayList<>();
    protected final BaseAudioPlayer player;
    private IRenderView renderView;
    /**
     * Holds the volume last chosen by setVolume, which setMute(false) restores. For example,
     * setVolume(0.6f) then setMute(true) sets 0, and setMute(false) sets 0.6 again.
     */
    private float volume = 1f;

    public BaseVideoView(Context context) {
        super(context);
        // Created before setRenderViewType below, because the surface callbacks installed there
        // use player.
        player = new BaseAudioPlayer(context) {
            @Override
            protected void onVideoSizeChanged(int width, int height) {
                // Reads renderView when the event fires, so after a type switch the size goes to
                // the new render view.
                renderView.setVideoSize(width, height, 0);
            }
        };
        setRenderViewType(IVideoView.RenderViewType.SurfaceView);
    }

    public void setRenderViewType(IVideoView.RenderViewType type) {
        if (renderView != null) {
            // The old render view is detached before its replacement is attached to this same
            // parent.
            renderView.detachView();
        }
        renderView = IRenderView.create(this, type);
        renderView.setOnRenderStatusListener(new IRenderView.OnRenderStatusListener() {
            @Override
            public void onSurfaceCreated(Surface surface) {
                player.setSurface(surface);
            }

            @Override
            public void onSurfaceSizeChanged() {
            }

            @Override
            public void onSurfaceDestroy() {
                // Only the surface is cleared and the play state is untouched; the next
                // onSurfaceCreated gives the player a new surface.
                player.setSurface(null);
            }

            @Override
            public void onScreenshot(Bitmap bitmap) {
                for (IVideoView.OnSnapShotListener l : snapShotListeners) {
                    l.onSnapShot(bitmap);
                }
            }
        });
        // The status listener is already set when the view is initialised and attached.
        renderView.initView();
        renderView.attachView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderView.parentSizeChanged();
    }

    public void addVideoPlayerListener(DefaultVideoPlayerListener listener) {
        player.addAudioPlayerListener(listener);
    }

    public void removeVideoPlayerListener(DefaultVideoPlayerListener listener) {
        player.removeAudioPlayerListener(listener);
    }

    public void addOnSnapShotListener(IVideoView.OnSnapShotListener listener) {
        snapShotListeners.add(listener);
    }

    /**
     * The picture arrives through the snapshot listeners.
     */
    public void getScreenshot() {
        renderView.getBitmap();
    }

    public void setRoundCorner(float radius) {
        renderView.setRoundCorner(radius);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void playVideo(String url) {
        player.playAudio(url);
    }

    public String getUrl() {
        return player.getUrl();
    }

    public VideoStatus getVideoStatus() {
        return player.getVideoStatus();
    }

    public float getDuration() {
        return player.getDuration();
    }

    public void seekTo(float seconds) {
        player.seekTo(seconds);
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
    }

    public void retry() {
        player.retry();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume);
    }

    public void setMute(boolean mute) {
        player.setVolume(mute ? 0 : volume);
    }

    public void setLoop(boolean loop) {
        player.setLoop(loop);
    }

    public void onDestroy() {
        player.onDestroy();
    }
}
