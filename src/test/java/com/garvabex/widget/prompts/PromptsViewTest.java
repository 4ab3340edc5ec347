/*
 * Exercises the prompts panel through PromptsViewInterface. setUp launches the activity and
 * registers 8-second shadow media for one audio and one video URL. It also installs global and
 * per-view callbacks that record every event as a string in unity, then initialises the view id
 * tips. Each test calls showAndFind, which sets data, shows, idles and stores the PromptsView
 * overlay in view. content() returns the detail of the open prompt, and tests assert on tab rows,
 * detail widgets and the recorded strings for text, audio, video and image prompts.
 */
package com.garvabex.widget.prompts;

import static com.garvabex.widget.unity.UnityLaunch.await;
import static com.garvabex.widget.unity.UnityLaunch.idle;
import static com.garvabex.widget.unity.UnityLaunch.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.R;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.AndroidConfigListener;
import com.garvabex.widget.unity.NativeViewCallback;
import com.garvabex.widget.unity.NativeViewConfigInterface;
import com.garvabex.widget.unity.UnityLaunch;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.unity.prompts.PromptsViewInterface;
import com.garvabex.widget.video.VideoLookView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PromptsViewTest {
    /**
     * Shared by the audio prompt and the answer prompt p5, and registered with the shadow player
     * in setUp.
     */
    private static final String AUDIO = "https://cdn.upload.example/androidPad/audio/tip.mp3";
    private static final String VIDEO = "https://cdn.upload.example/androidPad/video/tip.mp4";
    private UnityIdeActivity activity;
    private PromptsViewInterface prompts;
    private PromptsView view;
    /**
     * Ordered log of every callback. Assertions use contains, or the last entry when order
     * matters.
     */
    private final List<String> unity = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = UnityLaunch.launch();
        // 8000 ms of duration is what the audio detail shows as a total of 00:08.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(8000, 0));
        prompts = new PromptsViewInterface(activity);
        // Records only track events; logging and media start or stop callbacks are ignored.
        NativeViewConfigInterface.setGlobalCallback(new AndroidConfigListener() {
            @Override
            public void onTrackEvent(String event, String data) {
                unity.add("track " + event + " " + data);
            }

            @Override
            public void log(String msg) {
            }

            @Override
            public void onMediaStarted(String type) {
            }

            @Override
            public void onMediaStopped(String type) {
            }
        });
        // The tips id is initialised before the callbacks and the listener are attached to it.
        prompts.init("tips", 900, 20);
        prompts.setNativeViewCallback("tips", new NativeViewCallback() {
            @Override
            public void onShow(String viewId) {
                unity.add("onShow " + viewId);
            }

            @Override
            public void onHide(String viewId, boolean isUserTouch) {
                unity.add("onHide " + viewId + " " + isUserTouch);
            }
        });
        // The listener gets a prompt id and a project id; every prompt carries project 9, so
        // opening p1 logs read p1 9.
        prompts.setPromptsViewListener("tips", (a, b) -> unity.add("read " + a + " " + b));
    }

    /**
     * Builds one prompt object. info is stored as the string form of a JSONObject or JSONArray,
     * and isRead is false so every prompt starts new.
     */
    private static JSONObject prompt(String id, String type, String contentType, Object info) throws Exception {
        return new JSONObject().put("id", id).put("projectId", 9).put("type", type).put("contentType", contentType)
                .put("info", info.toString()).put("isRead", false).put("isDefaultShow", false);
    }

    /** One prompt of each kind, the first given (a text) opening by default. */
    private String fivePrompts() throws Exception {
        // One landscape (40 by 30) and one portrait (30 by 40) PNG are uploaded as the two pages
        // of p4.
        String image1 = UnityLaunch.uploadPng(activity, 40, 30), image2 = UnityLaunch.uploadPng(activity, 30, 40);
        return new JSONObject().put("prompts", new JSONArray()
                .put(prompt("p1", "TIP", "TEXT", new JSONObject().put("alertSection", "Think about loops").put("additionalState", "Look at line 3")))
                .put(prompt("p2", "TIP", "AUDIO", new JSONObject().put("url", AUDIO)))
                .put(prompt("p3", "TIP", "VIDEO", new JSONObject().put("aliVideoUrl", VIDEO)))
                .put(prompt("p4", "TIP", "IMAGES", new JSONArray().put(new JSONObject().put("url", image1)).put(new JSONObject().put("url", image2))))
                .put(prompt("p5", "ANSWER", "PICTURE_CONTENT", new JSONObject().put("audioUrl", AUDIO).put("content", "The answer").put("url", image1))))
                .toString();
    }

    /**
     * The detail of the open prompt is the first child of the prompt_content frame; it is replaced
     * when another prompt opens.
     */
    private View content() {
        return ((ViewGroup) view.findViewById(R.id.prompt_content)).getChildAt(0);
    }

    /**
     * Can be called again; view is re-read from the overlay after each show.
     */
    private void showAndFind(String data) {
        prompts.setData("tips", data);
        prompts.show("tips");
        idle();
        view = overlay(activity, PromptsView.class);
    }

    @Test
    public void panelListsThePromptsAndOpensEach() throws Exception {
        showAndFind(fivePrompts());
        RecyclerView tabs = view.findViewById(R.id.prompt_list);
        // Tabs list prompts newest first with at most four, so of five prompts p5, p4, p3 and p2
        // are tabs and p1 goes to the more list. Tips and answers are numbered separately in the
        // order given, so p5 is the first answer and p4 the fourth tip.
        assertEquals(4, tabs.getAdapter().getItemCount());
        TextView first = tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_prompt_name);
        assertEquals("答案1", first.getText().toString());
        assertEquals("提示4", ((TextView) tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_prompt_name)).getText().toString());
        assertEquals(View.VISIBLE, tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_new_prompt).getVisibility());

        // show opened the first prompt given, a text
        assertEquals("Think about loops", ((TextView) content().findViewById(R.id.tv_text)).getText().toString());
        assertEquals("Look at line 3", ((TextView) content().findViewById(R.id.tv_sub_text)).getText().toString());
        // Opening p1 by default reports it read with its project id.
        assertTrue(unity.toString(), unity.contains("read p1 9"));
        // The check event carries the tip type word and the prompt count 5.
        assertTrue(unity.toString(), unity.contains("track learning_assist_tips_check {\"tipType\":\"word\",\"tipNum\":5}"));

        // Tab 1 is p4, the image prompt, which opens on page 1 of 2.
        tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertTrue(unity.toString(), unity.contains("read p4 9"));
        assertEquals("1/2", ((TextView) content().findViewById(R.id.tv_image_percent)).getText().toString());
        // Tab 0 is p5, whose picture content shows its text as The answer.
        tabs.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(unity.toString(), unity.contains("read p5 9"));
        assertEquals("The answer", ((TextView) content().findViewById(R.id.tv_text)).getText().toString());

        View more = view.findViewById(R.id.iv_more);
        // The more button is visible because one prompt did not fit in the tabs.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idle();
        RecyclerView rows = view.findViewById(R.id.prompt_list_more);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(1, rows.getAdapter().getItemCount());
        // The only row is p1; choosing it hides the more list and opens that prompt.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals("Think about loops", ((TextView) content().findViewById(R.id.tv_text)).getText().toString());

        // the more list, open while a prompt is added, shows the shifted rows
        more.performClick();
        idle();
        // p6 becomes the newest tab and is numbered the fifth tip. This pushes p2 out of the tabs,
        // so the more list now holds p2 and p1.
        prompts.addPromptsList("tips", new JSONObject().put("prompts", new JSONArray()
                .put(prompt("p6", "TIP", "TEXT", new JSONObject().put("alertSection", "More")))).toString());
        idle();
        // The child count checks that the open list was laid out again, not only that its adapter
        // changed.
        assertEquals(2, rows.getChildCount());
        assertEquals("提示2", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_prompt_name)).getText().toString());
        assertEquals("提示5", ((TextView) tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_prompt_name)).getText().toString());
        // text that is not a list adds nothing, as setData does
        prompts.addPromptsList("tips", "not json");
        prompts.addPromptsList("tips", "{}");
        // Neither a non-JSON string nor an object without prompts changed the more list, which
        // still has two rows.
        assertEquals(2, rows.getAdapter().getItemCount());

        // a shorter list given later opens its first prompt
        showAndFind(new JSONObject().put("prompts", new JSONArray()
                .put(prompt("p7", "TIP", "TEXT", new JSONObject().put("alertSection", "Seven")))
                .put(prompt("p8", "TIP", "TEXT", new JSONObject().put("alertSection", "Eight")))).toString());
        // With only two prompts given, the first one, p7, is opened.
        assertEquals("Seven", ((TextView) content().findViewById(R.id.tv_text)).getText().toString());

        view.findViewById(R.id.iv_close).performClick();
        idle();
        // Tapping close reports the hide as a user touch, and it is the last recorded event.
        assertEquals("onHide tips true", unity.get(unity.size() - 1));
    }

    @Test
    public void audioPromptPlaysPausesAndSeeks() throws Exception {
        showAndFind(fivePrompts());
        ((RecyclerView) view.findViewById(R.id.prompt_list)).findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        // The clock is advanced 1200 ms and due tasks are run, so about one second has played and
        // the current time reads 00:01.
        SystemClock.sleep(1200);
        idle();
        assertTrue(UnityAudioMediaBridge.getInstance().getBindMediaBridge().getUrl().equals(AUDIO));
        View status = content().findViewById(R.id.iv_play_status);
        TextView current = content().findViewById(R.id.tv_curr_time), total = content().findViewById(R.id.tv_total_time);
        assertEquals("00:08", total.getText().toString());
        assertEquals("00:01", current.getText().toString());
        // Pausing holds the position, so two more seconds still leave 00:01.
        status.performClick();
        idle();
        SystemClock.sleep(2000);
        idle();
        assertEquals("00:01", current.getText().toString());
        status.performClick();
        SeekBar seek = content().findViewById(R.id.view_audio_progress);
        // SeekBar has no getter for its change listener, so the listener is taken from the
        // Robolectric shadow.
        SeekBar.OnSeekBarChangeListener listener = ((org.robolectric.shadows.ShadowSeekBar) org.robolectric.shadow.api.Shadow.extract(seek)).getOnSeekBarChangeListener();
        // This replays a drag. The touch starts, the user moves to 5000 ms, a player update
        // arrives mid-drag, and releasing the touch seeks.
        listener.onStartTrackingTouch(seek);
        seek.setProgress(5000);
        listener.onProgressChanged(seek, 5000, true);
        // the player's progress update during the drag
        listener.onProgressChanged(seek, 5000, false);
        listener.onStopTrackingTouch(seek);
        idle();
        // 5000 ms plus 600 ms of playback is 5600 ms, which shows as 00:05.
        SystemClock.sleep(600);
        idle();
        assertEquals("00:05", current.getText().toString());
    }

    @Test
    public void videoPromptPlaysInlineAndZoomsIntoTheVideoViewer() throws Exception {
        showAndFind(fivePrompts());
        ((RecyclerView) view.findViewById(R.id.prompt_list)).findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        SystemClock.sleep(300);
        idle();
        // The same video view is followed as it moves between the inline detail and the viewer.
        View videoView = UnityVideoMediaBridge.getInstance().getBindMediaBridge("Prompts").getVideoView();
        assertTrue(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Prompts").getVideoView().isPlaying());
        View control = content().findViewById(R.id.iv_video_zoom);
        control.performClick();
        idle();
        VideoLookView look = overlay(activity, VideoLookView.class);
        assertNotNull(look);
        // Zooming moves the playing video view into the VideoLookView, and playback continues.
        assertTrue(isInside(videoView, look));
        assertTrue(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Prompts").getVideoView().isPlaying());
        // Clicking the first ImageView overlay puts the video view back inside the prompt detail.
        overlay(activity, ImageView.class).performClick();
        idle();
        assertTrue(isInside(videoView, content()));
    }

    /**
     * Walks up the parent chain until a parent is not a View. The child itself never counts as its
     * own ancestor.
     */
    private static boolean isInside(View child, View ancestor) {
        for (Object p = child.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void imagePromptPagesAndOpensThePictureViewer() throws Exception {
        showAndFind(fivePrompts());
        ((RecyclerView) view.findViewById(R.id.prompt_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        TextView counter = content().findViewById(R.id.tv_image_percent);
        ImageView photo = content().findViewById(R.id.iv_prompt_photo);
        await(() -> photo.getDrawable() != null);
        content().findViewById(R.id.iv_next_image).performClick();
        // After next, the counter reads 2/2.
        assertEquals("2/2", counter.getText().toString());
        content().findViewById(R.id.iv_pre_image).performClick();
        content().findViewById(R.id.iv_next_image).performClick();
        // The photo is opened on page 2 of 2, so the viewer shows previous and hides next on the
        // last page.
        photo.performClick();
        idle();
        PictureLookView look = overlay(activity, PictureLookView.class);
        assertEquals(View.VISIBLE, look.findViewById(R.id.iv_pre_image).getVisibility());
        assertEquals(View.INVISIBLE, look.findViewById(R.id.iv_next_image).getVisibility());

        // a page that loads slowly does not replace the page turned to after it
        String slow = UnityLaunch.uploadPng(activity, 40, 30), fast = UnityLaunch.uploadPng(activity, 30, 40);
        CountDownLatch link = new CountDownLatch(1);
        StandInServer.start().slowObjects.put(new URL(slow).getPath(), link);
        showAndFind(new JSONObject().put("prompts", new JSONArray().put(prompt("p9", "TIP", "IMAGES",
                new JSONArray().put(new JSONObject().put("url", slow)).put(new JSONObject().put("url", fast))))).toString());
        // Next is tapped straight after show, while the slow first page is still held by the
        // latch.
        content().findViewById(R.id.iv_next_image).performClick();
        ImageView page = content().findViewById(R.id.iv_prompt_photo);
        await(() -> page.getDrawable() != null);
        link.countDown();
        // Loads finish off the main thread, so real time is allowed to pass before idle runs what
        // they posted.
        Thread.sleep(1000);
        idle();
        // A height greater than the width means the layout followed the portrait fast page, not
        // the late landscape one.
        assertTrue(page.getLayoutParams().height > page.getLayoutParams().width);
    }
}
