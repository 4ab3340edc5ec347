/*
 * Drives the media bridges under Robolectric. Each test registers a fake clip with
 * ShadowMediaPlayer for one URL, then moves the main looper's clock with run. That way
 * preparation, playback progress, scheduled errors and control-bar timers happen at known times.
 * The audio and video bridges are reached through the Unity singletons, whose getInstance hands
 * back the same object each time, so a bridge and its video view carry over between calls. A
 * VideoControlView, a TextureView render view and a MediaInterruptCallback are each checked
 * against the bridges they talk to.
 */
package com.garvabex.widget.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.IVideoView;
import com.garvabex.media.view.display.IRenderView;
import com.garvabex.widget.R;
import com.garvabex.widget.VideoControlView;
import com.garvabex.widget.unity.bridge.MediaInterruptCallback;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MediaBridgeTest {
    /**
     * The key under which setUp registers the fake clip; every load, play and retry in these tests
     * uses it.
     */
    private static final String URL = "https://cdn.upload.example/media/a.mp4";
    /**
     * Kept in a field so a test can schedule an error on the same clip the player is reading.
     */
    private ShadowMediaPlayer.MediaInfo media;
    private Activity activity;

    /** An item that records what its bridge tells it. */
    static class Recorder extends DefaultWidgetMediaItem {
        /**
         * Every status in arrival order; add always appends, so the tests can compare exact slices
         * of it.
         */
        final List<VideoStatus> states = new ArrayList<>();
        /**
         * The last values the bridge pushed; progress is overwritten rather than summed, so it
         * reads as the current position in ms.
         */
        long duration, progress;
        String error;

        @Override
        public String getName() {
            // The bridge's calls such as loadMedia("item", ...) and isPlaying("item") use this
            // name to reach the item.
            return "item";
        }

        @Override
        public void setMediaDuration(long duration) {
            this.duration = duration;
        }

        @Override
        public void setMediaProgress(long position) {
            progress = position;
        }

        @Override
        public void updateMediaStatus(VideoStatus status) {
            states.add(status);
        }

        @Override
        public void setMediaError(String error) {
            this.error = error;
        }
    }

    @Before
    public void setUp() {
        // The clip is 10_000 ms long and takes 200 ms to prepare. After run(1500) it has played
        // about 1300 ms, so progress is at least 1000 and the video timer reads 00:01 of 00:10.
        media = new ShadowMediaPlayer.MediaInfo(10_000, 200);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Advances the paused main looper's clock by ms and runs everything due by then; nothing timed
     * happens between calls.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void audioBridgePlaysPausesSeeksStopsAndRetries() {
        // checkAndInit must come before getBindMediaBridge, which hands back the bridge the
        // singleton made.
        UnityAudioMediaBridge.getInstance().checkAndInit(activity);
        HTAudioMediaBridge bridge = UnityAudioMediaBridge.getInstance().getBindMediaBridge();
        Recorder item = new Recorder();
        bridge.addMediaItem(item);
        bridge.loadMedia("item", URL);
        run(1500);
        assertEquals(10_000, item.duration);
        assertTrue(item.progress >= 1000);
        // Exactly these three, in order: preparing, then ready once the 200 ms preparation ends,
        // then start.
        assertEquals(List.of(VideoStatus.STATE_PREPARING, VideoStatus.STATE_READY, VideoStatus.STATE_START), item.states);
        assertTrue(bridge.isPlaying("item"));

        bridge.pause("item", false);
        assertFalse(bridge.isPlaying("item"));
        long paused = item.progress;
        bridge.play("item", URL);
        run(600);
        // Indexes 3 and 4 follow the three load statuses: pause, then start again after play.
        assertEquals(List.of(VideoStatus.STATE_PAUSE, VideoStatus.STATE_START), item.states.subList(3, 5));
        // Above the paused position and under 3000 (about 1500 before the pause plus 600 after),
        // so play resumed instead of restarting or jumping.
        assertTrue(item.progress > paused && item.progress < 3000);

        bridge.seekTo("item", 6000);
        run(100);
        assertTrue(item.progress >= 6000);
        // Passing true stops instead of pausing, which is reported as STATE_STOP.
        bridge.pause("item", true);
        assertEquals(VideoStatus.STATE_STOP, item.states.get(item.states.size() - 1));
        assertFalse(bridge.isPlaying("item"));

        // The error fires 2000 ms into playback, inside the 3000 ms run, so play ends in an error
        // and retry has to start it again.
        media.scheduleErrorAtOffset(2000, 1, -1004);
        bridge.play("item", URL);
        run(3000);
        assertNotNull(item.error);
        assertFalse(bridge.isPlaying("item"));
        bridge.retry("item");
        run(1000);
        assertTrue(bridge.isPlaying("item"));
    }

    @Test
    public void videoControlsDriveTheVideoBridge() {
        UnityVideoMediaBridge.getInstance().checkAndInit(activity, "Video");
        HTVideoMediaBridge bridge = UnityVideoMediaBridge.getInstance().getBindMediaBridge("Video");
        VideoControlView control = new VideoControlView(activity);
        control.setShowType(VideoControlView.SHOW_TYPE.COMMON_VIDEO);
        FrameLayout container = new FrameLayout(activity);
        if (bridge.getVideoView().getParent() != null) {
            // the shared view moves between the views that show it
            ((ViewGroup) bridge.getVideoView().getParent()).removeView(bridge.getVideoView());
        }
        // The bridge's view goes under the control, which is added second and fills the container
        // (-1 is MATCH_PARENT).
        container.addView(bridge.getVideoView());
        container.addView(control, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(container);
        control.setHTMediaBridge(bridge);
        control.setVideoUrl(URL);
        View loading = control.findViewById(R.id.iv_video_loading);
        // The error is set 9000 ms into playback. From the 2000 ms seek, the runs of 100, 3100 and
        // 4000 ms bring it to about 9200, so the error row shows only at the run(4000) step.
        media.scheduleErrorAtOffset(9000, 1, -1004);
        control.start();
        // The loading icon is up right after start, before the 200 ms preparation has ended.
        assertEquals(View.VISIBLE, loading.getVisibility());
        run(1700);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(bridge.isPlaying(control.getName()));
        assertEquals("00:01/00:10", ((TextView) control.findViewById(R.id.tv_time)).getText().toString());

        View play = control.findViewById(R.id.iv_video_play);
        play.performClick();
        assertFalse(bridge.isPlaying(control.getName()));
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(bridge.isPlaying(control.getName()));

        SeekBar seekBar = control.findViewById(R.id.seek_bar);
        // The listener is taken from the shadow so a user drag can be replayed as start, change
        // with fromUser true, then stop.
        SeekBar.OnSeekBarChangeListener drag = ((ShadowSeekBar) Shadow.extract(seekBar)).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        drag.onProgressChanged(seekBar, 2000, true);
        drag.onStopTrackingTouch(seekBar);
        run(100);
        // getDuration reads 10 for the 10_000 ms clip while the bar counts in ms; landing between
        // 2000 and 2500 after 100 ms shows the seek took effect.
        assertTrue(bridge.getVideoView().getDuration() == 10 && seekBar.getProgress() >= 2000 && seekBar.getProgress() < 2500);

        View controls = control.findViewById(R.id.ll_video_control);
        // A tap on the control shows the control bar; 3100 ms later it is hidden again, so the
        // hide delay is shorter than that.
        control.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        run(3100);
        assertEquals(View.GONE, controls.getVisibility());

        run(4000);
        assertEquals(View.VISIBLE, control.findViewById(R.id.ll_video_error).getVisibility());
        // Retry clears the error row and plays again within 1000 ms.
        control.findViewById(R.id.tv_video_retry).performClick();
        run(1000);
        assertEquals(View.GONE, control.findViewById(R.id.ll_video_error).getVisibility());
        assertTrue(bridge.isPlaying(control.getName()));

        // hidden and shown again, as the prompt views do: the bridge is taken up again
        control.stop();
        // Detaching and re-attaching the same bridge must leave the control able to start it
        // again.
        control.setHTMediaBridge(null);
        control.setHTMediaBridge(bridge);
        control.start();
        run(1700);
        assertTrue(bridge.isPlaying(control.getName()));
    }

    @Test
    public void theRenderViewIsResizedOnTheMainThread() throws Exception {
        // A TextureView render view, sized to 1920x1080 under a window, is then rotated from a
        // plain thread.
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        IRenderView render = IRenderView.create(parent, IVideoView.RenderViewType.TextureView);
        render.initView();
        render.attachView();
        render.setVideoSize(1920, 1080, 0);
        run(100);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread player = new Thread(() -> render.setRotateMode(IVideoView.RotateMode.ROTATE_90));
        // Any throwable from the thread lands in failure; join makes sure it has been set before
        // the assertion reads it.
        player.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        player.start();
        player.join();
        assertNull(failure.get());
    }

    @Test
    public void unityBridgesReportStartAndStopAndInterrupt() {
        // Entries read "start key isVideo url" or "stop key url"; the audio bridge's key prints
        // empty, hence the two spaces in the first expected line.
        List<String> events = new ArrayList<>();
        MediaInterruptCallback callback = new MediaInterruptCallback() {
            @Override
            public void onMediaStarted(String key, boolean isVideo, String videoUrl) {
                events.add("start " + key + " " + isVideo + " " + videoUrl);
            }

            @Override
            public void onMediaStopped(String key, String videoUrl) {
                events.add("stop " + key + " " + videoUrl);
            }
        };
        UnityAudioMediaBridge audio = UnityAudioMediaBridge.getInstance();
        UnityVideoMediaBridge video = UnityVideoMediaBridge.getInstance();
        audio.checkAndInit(activity);
        video.checkAndInit(activity, "Prompts");
        audio.setMediaCallback(callback);
        video.setMediaCallback(callback);
        Recorder item = new Recorder();
        audio.getBindMediaBridge().addMediaItem(item);
        audio.getBindMediaBridge().loadMedia("item", URL);
        video.getBindMediaBridge("Prompts").addMediaItem(item);
        video.getBindMediaBridge("Prompts").loadMedia("item", URL);
        run(500);
        // Both bridges report their start once loading reaches playback, in the order they were
        // loaded.
        assertEquals(List.of("start  false " + URL, "start Prompts true " + URL), events);

        video.interruptMedia("");
        audio.interruptMedia();
        // video.interruptMedia runs first, so the video stop is the third event.
        assertEquals("stop Prompts " + URL, events.get(2));
        // a bridge made for no key is passed over like any other
        video.checkAndInit(activity, null);
        video.interruptMedia("Prompts");
        assertFalse(video.getBindMediaBridge("Prompts").isPlaying("item"));
        // audio.interruptMedia also leaves the audio player itself in STATE_STOP.
        assertEquals(VideoStatus.STATE_STOP, audio.getBindMediaBridge().audioPlayer.getVideoStatus());
    }
}
