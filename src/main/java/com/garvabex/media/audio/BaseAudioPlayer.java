/*
 * Wraps one MediaPlayer at a time: every playAudio or retry releases the current one and builds a
 * fresh player through prepare, which copies the remembered surface, volume and loop settings into
 * it and loads asynchronously. MediaPlayer callbacks update the status, the prepared flag and the
 * buffer percent, then fan out to the registered listeners. Callbacks from a player that has
 * already been replaced are dropped by comparing it with the current field. While playing, a
 * main-thread task posts position updates every half second.
 */
package com.garvabex.media.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.garvabex.media.PLog;
import com.garvabex.media.video.VideoStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player core over android.media.MediaPlayer, shared by the audio players and the video view (which
 * gives it a surface). Times are in seconds, callbacks come on the main thread, and pause, stop
 * and reset are safe in any state.
 */
public abstract class BaseAudioPlayer {
    private static final int PROGRESS_INTERVAL_MS = 500;

    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The list is copy-on-write, so a listener may add or remove listeners from inside a callback
     * while the loops below iterate.
     */
    private final List<DefaultAudioPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private VideoStatus status = VideoStatus.STATE_IDLE;
    private String url = "";
    private AssetFileDescriptor assetFile;
    private Surface surface;
    /**
     * True only from onPrepared of the current player until the next release; getDuration, seekTo
     * and isPlaying check it before touching mediaPlayer.
     */
    private boolean prepared;
    /**
     * Used by playAudio to decide whether newly loaded media starts by itself once prepared.
     */
    private boolean playWhenReady = true;
    /**
     * Set by prepare and by a play() call made too early, and read in onPrepared. Cleared by pause
     * and stop, so a pending load then stops at READY.
     */
    private boolean startWhenPrepared;
    private boolean loop;
    private float volume = 1f;
    /**
     * The last buffering percent reported by the current player, from 0 to 100. It is reset to 0
     * on release.
     */
    private int bufferPercent;

    /**
     * Reports position and buffered time, then reposts itself. Once isPlaying turns false it stops
     * without reposting, so play() must post it again.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                float duration = getDuration();
                float position = mediaPlayer.getCurrentPosition() / 1000f;
                for (DefaultAudioPlayerListener l : listeners) {
                    // Buffered time is the duration scaled by the percent: a 120 s media buffered
                    // to 50% reports 60 s.
                    l.onProgressChanged(position, duration * bufferPercent / 100);
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BaseAudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * The video size is known; only a player with a surface cares.
     */
    protected void onVideoSizeChanged(int width, int height) {
    }

    public void addAudioPlayerListener(DefaultAudioPlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAudioPlayerListener(DefaultAudioPlayerListener listener) {
        listeners.remove(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void playAudio(String url) {
        // A null url is stored as empty. An empty one only clears the previous source and loads
        // nothing.
        this.url = url == null ? "" : url;
        this.assetFile = null;
        if (TextUtils.isEmpty(this.url)) {
            return;
        }
        prepare(playWhenReady);
    }

    /**
     * Plays a file from the assets. The descriptor stays open, so it can be played again.
     */
    public void playAudio(AssetFileDescriptor assetFile) {
        this.url = "";
        this.assetFile = assetFile;
        prepare(playWhenReady);
    }

    public String getUrl() {
        return url;
    }

    public void setSurface(Surface surface) {
        // Stored so that the next player created by prepare also receives it; null takes the
        // picture away from the current player.
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    private void prepare(boolean startWhenPrepared) {
        // The old player is released first and mediaPlayer then points at the new one, so late
        // callbacks of the old player fail the identity checks below.
        releasePlayer();
        this.startWhenPrepared = startWhenPrepared;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        // Each callback captures its own player; onPrepared and completion ignore it once it is no
        // longer the current one.
        player.setOnPreparedListener(mp -> onPrepared(player));
        player.setOnCompletionListener(mp -> {
            // When loop is set, completion is ignored here, so state and progress are left as they
            // were.
            if (player != mediaPlayer || loop) {
                return;
            }
            handler.removeCallbacks(progressTask);
            setState(VideoStatus.STATE_COMPLETED);
            for (DefaultAudioPlayerListener l : listeners) {
                l.onCompletion();
            }
        });
        player.setOnSeekCompleteListener(mp -> {
            float position = mp.getCurrentPosition() / 1000f;
            for (DefaultAudioPlayerListener l : listeners) {
                l.onSeekComplete(position);
                // Sends a progress update at once, so the shown position follows the seek without
                // waiting for the next tick.
                l.onProgressChanged(position, getDuration() * bufferPercent / 100);
            }
        });
        // Only stored here; the next progress report reads it.
        player.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
        player.setOnInfoListener((mp, what, extra) -> {
            // Only buffering start and end become loading events, and returning false leaves every
            // info code unhandled.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                for (DefaultAudioPlayerListener l : listeners) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        l.onLoadingStart();
                    } else {
                        l.onLoadingEnd();
                    }
                }
            }
            return false;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> onVideoSizeChanged(width, height));
        player.setOnErrorListener((mp, what, extra) -> {
            onError(what, "media error " + what + ", " + extra);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // Status and loading start are reported before the data source is set. A failure below
        // therefore still arrives after PREPARING, and its loading end pairs with this start.
        setState(VideoStatus.STATE_PREPARING);
        for (DefaultAudioPlayerListener l : listeners) {
            l.onLoadingStart();
        }
        try {
            // An asset takes precedence, and its descriptor is read with the offset and length of
            // the file inside the package.
            if (assetFile != null) {
                player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
            } else {
                player.setDataSource(url);
            }
            // Surface, volume and loop come from the fields, so settings made before or between
            // loads carry over to every new player.
            player.setSurface(surface);
            player.setVolume(volume, volume);
            player.setLooping(loop);
            player.prepareAsync();
        } catch (Exception e) {
            PLog.d("prepare failed: " + e);
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, "media error: " + e.getMessage());
        }
    }

    /**
     * Marks the current player ready, tells listeners the duration in seconds, moves to READY, and
     * starts playback if a start was requested. A callback from a replaced player is ignored.
     */
    private void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        float duration = getDuration();
        for (DefaultAudioPlayerListener l : listeners) {
            l.onLoadingEnd();
            l.onPrepared(duration);
        }
        setState(VideoStatus.STATE_READY);
        if (startWhenPrepared) {
            play();
        }
    }

    private void onError(int what, String msg) {
        // Stops progress and drops the failed player, so play() does nothing until retry() or a
        // new playAudio loads again.
        handler.removeCallbacks(progressTask);
        releasePlayer();
        setState(VideoStatus.STATE_ERROR);
        for (DefaultAudioPlayerListener l : listeners) {
            l.onLoadingEnd();
            l.onError(what, msg);
        }
    }

    public void play() {
        // There is no player in IDLE or ERROR, or before any load, so there is nothing to start.
        if (mediaPlayer == null) {
            return;
        }
        if (!prepared) {
            // Called too early: the start is remembered, and onPrepared calls play() again once
            // loading ends.
            startWhenPrepared = true;
            return;
        }
        mediaPlayer.start();
        setState(VideoStatus.STATE_START);
        // Removing before posting keeps a single progress loop even when play() is called twice.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    public void pause() {
        startWhenPrepared = false;
        // Only a player that is actually playing changes to PAUSE; in every other state, only the
        // deferred start is cancelled.
        if (isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTask);
            setState(VideoStatus.STATE_PAUSE);
        }
    }

    /**
     * Stops and goes back to the start; play() starts again from there.
     */
    public void stop() {
        startWhenPrepared = false;
        // Both states are reached only with a prepared player, so mediaPlayer is not null here.
        // From READY, COMPLETED or any other state, stop changes nothing.
        if (status == VideoStatus.STATE_START || status == VideoStatus.STATE_PAUSE) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // Seeking to 0 fires the seek listener, which reports position 0 to the listeners.
            mediaPlayer.seekTo(0);
            handler.removeCallbacks(progressTask);
            setState(VideoStatus.STATE_STOP);
        }
    }

    public void reset() {
        handler.removeCallbacks(progressTask);
        releasePlayer();
        // Assigned directly, so listeners get no onStateChanged for IDLE.
        status = VideoStatus.STATE_IDLE;
    }

    /**
     * Loads the same media again and plays it.
     */
    public void retry() {
        if (assetFile != null || !TextUtils.isEmpty(url)) {
            // Always starts after loading, whatever setPlayWhenReady said; with no url and no
            // asset it does nothing.
            prepare(true);
        }
    }

    public void seekTo(float seconds) {
        if (prepared) {
            // Seconds become milliseconds, so 12.5 s becomes 12500; before preparation the seek is
            // dropped.
            mediaPlayer.seekTo((int) (seconds * 1000));
        }
    }

    public boolean isPlaying() {
        // The flag guards the call, because mediaPlayer is null or not yet usable while
        // unprepared.
        return prepared && mediaPlayer.isPlaying();
    }

    public VideoStatus getVideoStatus() {
        return status;
    }

    public float getDuration() {
        // Milliseconds become seconds, so 90500 ms gives 90.5; the result is 0 while nothing is
        // prepared.
        return prepared ? mediaPlayer.getDuration() / 1000f : 0;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        // Kept so that a player created later by prepare gets the same volume.
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
    }

    public void onDestroy() {
        reset();
        // Clears listeners after reset, so no further events reach them.
        listeners.clear();
    }

    private void setState(VideoStatus state) {
        status = state;
        for (DefaultAudioPlayerListener l : listeners) {
            l.onStateChanged(state);
        }
    }

    private void releasePlayer() {
        prepared = false;
        bufferPercent = 0;
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before release, so callbacks that check identity treat the old
            // player as stale.
            mediaPlayer = null;
            player.release();
        }
    }
}
