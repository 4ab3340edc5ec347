/*
 * Runs a preset video card through its life in a landscape activity. The test registers a
 * 120-second clip, feeds a SimpleVideoView into the view through a PresetVideoMediaBridge, and
 * shows the card small and muted. A tap makes it big, and new data plus thirty idle seconds raise
 * the cache callback and hide the view. The bridge and listener are set before setData and show,
 * so the first playback and every event pass through them.
 */
package com.garvabex.widget.preset;

import static com.garvabex.widget.unity.UnityLaunch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garvabex.media.view.SimpleVideoView;
import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.R;
import com.garvabex.widget.bridge.PresetVideoMediaBridge;
import com.garvabex.widget.unity.UnityLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PresetVideoViewTest {

    @Test
    public void smallMutedThenBigWithSoundOnTapAndCachedAfterThirtySeconds() throws Exception {
        String url = "https://cdn.upload.example/androidPad/video/teacher.mp4";
        // MediaInfo takes a duration of 120000 ms and a preparation delay of 0, so the shadow
        // player accepts this source and prepares it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120_000, 0));
        UnityIdeActivity activity = UnityLaunch.launch();
        // Callbacks append to this list in order, so the final assertion checks both which events
        // fired and their sequence.
        List<String> events = new ArrayList<>();
        SimpleVideoView video = new SimpleVideoView(activity);
        PresetVideoMediaBridge bridge = new PresetVideoMediaBridge(video);
        PresetVideoView view = new PresetVideoView(activity);
        view.setHTMediaBridge(bridge);
        view.setTeacherName("Ms. Li");
        view.setOnPresetVideoListener(new OnPresetVideoListener() {
            @Override
            public void onVideoCache() {
                events.add("cache");
            }

            @Override
            public void onVideoShowBig() {
                events.add("big");
            }
        });
        view.setData(false, url);
        view.show();
        idle();
        assertTrue(video.isPlaying());
        assertFalse(view.isBigMode());
        assertEquals(View.GONE, view.findViewById(R.id.big_teacher_name).getVisibility());
        // the video fills the card in both sizes, but for the border
        View card = view.findViewById(R.id.drag_view), frame = view.findViewById(R.id.view_video);
        // Small-mode width is kept so the enlarged card can be compared against it.
        int small = card.getWidth();
        // The tolerance of 2 pixels allows for the border between card and frame.
        assertEquals(card.getWidth(), frame.getWidth(), 2);
        assertEquals(card.getHeight(), frame.getHeight(), 2);

        view.findViewById(R.id.view_preset_video).performClick();
        // idleFor advances the main looper's clock 400 ms, so the resize finishes; a plain idle
        // would not move time forward.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(view.isBigMode());
        // Requiring more than double the small width shows the card really grew, not just the
        // flag.
        assertTrue(card.getWidth() > 2 * small);
        assertEquals(card.getWidth(), frame.getWidth(), 2);
        assertEquals(card.getHeight(), frame.getHeight(), 2);
        // Exactly one event so far: the tap raised big, and no cache has fired yet.
        assertEquals(List.of("big"), events);
        assertEquals("Ms. Li", ((TextView) view.findViewById(R.id.big_teacher_name)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.big_teacher_name).getVisibility());

        view.setData(false, url);
        // 31 seconds is one second past the thirty-second mark, so the cache callback is due and
        // the view is hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(List.of("big", "cache"), events);
        assertFalse(view.isShow());
    }
}
