/*
 * Runs the IM chat widget end to end through ChatViewInterface, the calls Unity makes, while a
 * StandInServer records every IM request and upload. setUp gives each test a new user id with a
 * matching Authorization header, makes a chat keyed "chat" and records the callbacks meant for
 * Unity in unity. entry and open load the history and show the floating entry or the chat window.
 * Tests then act on views, push messages with receiveMessage or teacherSends, and check the
 * server's recorded requests through serverMessagesFrom. They mostly do this by awaiting, because
 * requests complete on other threads.
 */
package com.garvabex.widget.im;

import static com.garvabex.widget.unity.UnityLaunch.await;
import static com.garvabex.widget.unity.UnityLaunch.idle;
import static com.garvabex.widget.unity.UnityLaunch.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.R;
import com.garvabex.widget.unity.NativeViewConfigInterface;
import com.garvabex.widget.unity.UnityLaunch;
import com.garvabex.widget.unity.chat.ChatViewCallback;
import com.garvabex.widget.unity.chat.ChatViewInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ChatViewTest {
    /**
     * Static and shared by every test, so each setUp takes the next id from 101 up, and filtering
     * by user keeps one test's messages and requests apart from another's.
     */
    private static final AtomicInteger users = new AtomicInteger(100);
    private UnityIdeActivity activity;
    private ChatViewInterface chat;
    private StandInServer server;
    private String user;
    /**
     * A plain list, checked right after the call that adds to it.
     */
    private final List<String> unity = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        activity = UnityLaunch.launch();
        user = String.valueOf(users.incrementAndGet());
        // The token carries the user id; later tests blank and restore this header to make
        // requests fail and then succeed.
        NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"token-" + user + "\"}");
        chat = new ChatViewInterface(activity);
        // Width 880 and height 420; every later call names the same "chat" key.
        chat.init("chat", 880, 420);
        chat.setChatViewCallback("chat", new ChatViewCallback() {
            @Override
            public void onRequestPermission(String data) {
                unity.add("permission " + data);
            }

            @Override
            public void onImGuideShown(String data) {
                unity.add("guide " + data);
            }
        });
        // Records the view id Unity is asked to capture; the screenshot test expects "chat".
        chat.setScreenshotListener("chat", viewId -> unity.add("screenshot " + viewId));
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The teacher's app sends a message to this user through the IM server. */
    private void teacherSends(JSONObject msgBody) throws Exception {
        // Posts straight to the IM server as the teacher, addressed to "ms:" plus this user.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://im.example/im-business/v1/msgSend").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "teacher-token");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("sender", "teacher:7").put("receivers", new JSONArray().put("ms:" + user))
                    .put("msgBody", msgBody).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole response, so the server has handled each send before the next is posted
        // and the messages arrive in order.
        new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
    }

    private static JSONObject text(String text) throws Exception {
        // A TXT body; tests add msgId, msgTime, extra or recall on top of it when pushing.
        return new JSONObject().put("contentType", "TXT").put("txtMsg", new JSONObject().put("text", text));
    }

    /** setData and show the entry; the first page of the history arrives. */
    private IMChatAssistView entry() throws Exception {
        // The JSON names the teacher and the user whose history is fetched.
        chat.setData("chat", "{\"teacherId\":\"7\",\"teacherName\":\"Ms. Li\",\"teacherAvatar\":\"https://cdn.upload.example/avatar.png\",\"userId\":\"" + user + "\",\"token\":\"t\"}");
        chat.show("chat");
        // Waits until the history request for this user has gone out. The sleep lets real time
        // pass, which idling the looper does not, and idle then runs the UI work the answer
        // posted.
        await(() -> server.imRequests.stream().anyMatch(r -> r.path().endsWith("msgHistory") && r.body().contains("ms:" + user)));
        Thread.sleep(300);
        idle();
        return overlay(activity, IMChatAssistView.class);
    }

    /** As entry, then the user opens the chat window. */
    private IMChatView open() throws Exception {
        // A tap on the entry card opens the chat window, which is found as its own overlay.
        entry().findViewById(R.id.drag_view).performClick();
        idle();
        return overlay(activity, IMChatView.class);
    }

    private static RecyclerView list(IMChatView view) {
        return view.findViewById(R.id.view_chat_message);
    }

    private static View row(IMChatView view, int position) {
        // Idles first so the list has laid out; a row that is not laid out has no view holder and
        // the call fails.
        idle();
        return list(view).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the bodies of this user's msgSend requests, in send order. Every recorded body is
     * parsed as JSON, so a body that isn't JSON throws. The sender must equal both "ms:"+user and
     * the argument, so only this user's own messages come back.
     */
    private List<JSONObject> serverMessagesFrom(String sender) throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        for (StandInServer.ImRequest request : server.imRequests) {
            JSONObject body = new JSONObject(request.body());
            if (request.path().endsWith("msgSend") && ("ms:" + user).equals(body.optString("sender")) && sender.equals(body.optString("sender"))) {
                sent.add(body.getJSONObject("msgBody"));
            }
        }
        return sent;
    }

    /** How many messages this user's app has sent to the IM server so far. */
    private int sentCount() {
        // Any failure counts as none sent, so await can keep polling while requests are still
        // arriving.
        try {
            return serverMessagesFrom("ms:" + user).size();
        } catch (Exception e) {
            return 0;
        }
    }

    private void typeAndSend(IMChatView view, String text) {
        // 600 ms passes before typing and sending; the tests leave the same gap before a button
        // press that follows another.
        run(600);
        ((EditText) view.findViewById(R.id.et_chat_input_text)).setText(text);
        view.findViewById(R.id.btn_chat_send).performClick();
    }

    @Test
    public void entryOpensTheChatWithHistoryReportsItsTextsReadAndLoadsOlderPages() throws Exception {
        // 60 teacher messages, more than the first page of 50 that the entry loads.
        for (int i = 1; i <= 60; i++) {
            teacherSends(text("message " + i));
        }
        IMChatAssistView entry = entry();
        TextView badge = entry.findViewById(R.id.tv_assist_unread);
        // The badge counts the loaded page, 50, not all 60.
        assertEquals("50", badge.getText().toString());
        entry.findViewById(R.id.drag_view).performClick();
        idle();
        IMChatView view = overlay(activity, IMChatView.class);
        assertEquals("Ms. Li", ((TextView) view.findViewById(R.id.tv_chat_teacher_name)).getText().toString());
        assertEquals(50, list(view).getAdapter().getItemCount());
        // Position 0 holds the newest message, so the list runs newest first.
        assertEquals("message 60", ((TextView) row(view, 0).findViewById(R.id.tv_message_text)).getText().toString());
        await(() -> badge.getVisibility() == View.GONE);
        // The last read receipt lists all 50 loaded ids once the window is open.
        StandInServer.ImRequest receipt = server.imRequests.stream().filter(r -> r.path().endsWith("msgReadStatus")).reduce((a, b) -> b).get();
        assertEquals(50, new JSONObject(receipt.body()).getJSONArray("msgIds").length());

        // Scrolling to the oldest loaded row, 49, fetches the next page, and its 10 messages make
        // 60.
        list(view).scrollToPosition(49);
        idle();
        await(() -> list(view).getAdapter().getItemCount() == 60);
    }

    @Test
    public void sendingShowsItsStateTheSensitiveTipAndRetries() throws Exception {
        IMChatView view = open();
        // A latch on the server holds replies back, so the send stays pending until countDown.
        server.imHold = new java.util.concurrent.CountDownLatch(1);
        typeAndSend(view, "hello teacher");
        idle();
        ImageView state = row(view, 0).findViewById(R.id.iv_message_send_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // While the reply is held, the send state shows the loading image; it hides once the reply
        // comes.
        assertEquals(R.mipmap.w_ic_prompt_audio_loading, shadowOf(state.getDrawable()).getCreatedFromResId());
        server.imHold.countDown();
        server.imHold = null;
        await(() -> row(view, 0).findViewById(R.id.iv_message_send_state).getVisibility() == View.GONE);
        assertEquals("hello teacher", serverMessagesFrom("ms:" + user).get(0).getJSONObject("txtMsg").getString("text"));

        typeAndSend(view, "这是敏感词");
        // A message with a sensitive word brings up the tips bar.
        await(() -> view.findViewById(R.id.view_tips).getVisibility() == View.VISIBLE);

        // A blank token makes the next send fail, shown by the fail image on its row; tapping that
        // image after the token is restored sends it again.
        NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"\"}");
        typeAndSend(view, "offline");
        await(() -> shadowOf(((ImageView) row(view, 0).findViewById(R.id.iv_message_send_state)).getDrawable()).getCreatedFromResId() == R.mipmap.w_ic_send_message_fail);
        NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"token-" + user + "\"}");
        row(view, 0).findViewById(R.id.iv_message_send_state).performClick();
        await(() -> row(view, 0).findViewById(R.id.iv_message_send_state).getVisibility() == View.GONE);
        List<JSONObject> sent = serverMessagesFrom("ms:" + user);
        // The resent text is the last one the server received.
        assertEquals("offline", sent.get(sent.size() - 1).getJSONObject("txtMsg").getString("text"));
    }

    @Test
    public void emojiAndQuickReplies() throws Exception {
        IMChatView view = open();
        EditText input = view.findViewById(R.id.et_chat_input_text);
        input.setText("ab");
        // The cursor sits between a and b, so the emoji goes in at the cursor; delete removes it
        // whole, both UTF-16 units, giving back "ab".
        input.setSelection(1);
        run(600);
        view.findViewById(R.id.btn_open_emoji).performClick();
        PopupWindow emoji = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(emoji.isShowing());
        // 320 dp in pixels, which is 320 at mdpi.
        assertEquals(320 * activity.getResources().getDisplayMetrics().density, emoji.getWidth(), 1);
        RecyclerView grid = emoji.getContentView().findViewById(R.id.rv_emoji);
        // The popup's grid is measured and laid out by hand at 600x300 so its first cell has a
        // view holder to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 300);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("a🌲b", input.getText().toString());
        emoji.getContentView().findViewById(R.id.iv_emoji_delete).performClick();
        assertEquals("ab", input.getText().toString());

        // preReplyList in extra supplies the quick replies. There are three here, and the one at
        // position 1 is sent as text.
        chat.receiveMessage("chat", text("Do you understand?").put("msgId", "q1").put("msgTime", 100)
                .put("extra", new JSONObject().put("preReplyList", new JSONArray().put("Yes").put("Not yet").put("No"))).toString());
        run(1100);
        // The replies show 1100 ms after the message and are hidden 1100 ms after one is sent.
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_chat_quick_reply).getVisibility());
        RecyclerView replies = view.findViewById(R.id.view_chat_quick_reply);
        idle();
        replies.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> sentCount() > 0);
        assertEquals("Not yet", serverMessagesFrom("ms:" + user).get(0).getJSONObject("txtMsg").getString("text"));
        run(1100);
        assertEquals(View.GONE, view.findViewById(R.id.layout_chat_quick_reply).getVisibility());

        chat.receiveMessage("chat", text("Anything else?").put("msgId", "q2").put("msgTime", 101)
                .put("extra", new JSONObject().put("preReplyList", new JSONArray().put("Sure").put("No thanks"))).toString());
        run(1100);
        // A second question replaces the replies, now with two.
        assertEquals(2, replies.getChildCount());
        replies.getChildAt(0).performClick();
        // Two sent: the first reply plus this one, whose body is "Sure".
        await(() -> sentCount() == 2);
        assertEquals("Sure", serverMessagesFrom("ms:" + user).get(1).getJSONObject("txtMsg").getString("text"));
    }

    @Test
    public void voiceMessagesAskForTheMicrophoneRecordAndSend() throws Exception {
        IMChatView view = open();
        List<String> files = new ArrayList<>();
        // The recorder is shared; its callback hands over the path of the file being recorded so
        // the test can fill it.
        IMRecordHelper.getHelper().addOnRecordCallback(new IMRecordHelper.OnRecordCallback() {
            @Override
            public void onRecordStart(String recordFile) {
                files.add(recordFile);
            }

            @Override
            public void onRecordFinish(int recordTime) {
            }
        });
        run(600);
        view.findViewById(R.id.btn_open_record).performClick();
        // Without the permission, the record button only asks Unity for it, named by the chat key.
        assertEquals(List.of("permission chat"), unity);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Unity reports the grant. The start view shows 500 ms later, and the recording view after
        // 3500 ms more.
        chat.notifyPermissionResult("chat", true);
        run(500);
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_input_record_start).getVisibility());
        run(3500);
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_input_recording).getVisibility());
        // The only real time spent recording is this 1100 ms sleep, and the sent audioLen is "1".
        // The 61_000 ms run then brings up the end view without a press.
        Thread.sleep(1100);
        run(61_000);
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_input_record_end).getVisibility());
        // The recorded file is written before sending so the upload has content.
        Files.write(new File(files.get(0)).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        view.findViewById(R.id.btn_record_finish).performClick();
        view.findViewById(R.id.btn_record_finish).performClick();
        await(() -> sentCount() > 0);
        JSONObject audio = serverMessagesFrom("ms:" + user).get(0);
        assertEquals("AUDIO", audio.getString("contentType"));
        // The upload lands under the audio path, and the message carries its length in extra.
        assertTrue(audio.getJSONObject("audioMsg").getString("url").startsWith("https://cdn.upload.example/androidPad/im/audio/"));
        assertEquals("1", audio.getJSONObject("extra").getString("audioLen"));

        run(600);
        view.findViewById(R.id.btn_open_record).performClick();
        run(4000);
        view.findViewById(R.id.btn_record_finish).performClick();
        view.findViewById(R.id.btn_record_finish).performClick();
        // Here no real time passes between start and finish, unlike the 1100 ms sleep above, and
        // the result is a toast rather than a message.
        assertEquals("录音时间太短", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message)).getText().toString());

        // finished, then recorded again: the next press stops the new recording instead of sending
        run(600);
        view.findViewById(R.id.btn_open_record).performClick();
        run(4000);
        view.findViewById(R.id.btn_record_finish).performClick();
        view.findViewById(R.id.btn_record_again).performClick();
        run(4000);
        view.findViewById(R.id.btn_record_finish).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_input_record).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_input_record_end).getVisibility());

        String url = "https://cdn.upload.example/androidPad/im/audio/teacher.mp4";
        // A 3000 ms clip at the teacher's URL, ready at once, so tapping the left bubble can play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        chat.receiveMessage("chat", new JSONObject().put("contentType", "AUDIO").put("msgId", "a1").put("msgTime", 200)
                .put("audioMsg", new JSONObject().put("url", url)).put("extra", new JSONObject().put("audioLen", "3")).toString());
        idle();
        row(view, 0).findViewById(R.id.view_left_message).performClick();
        idle();
        // The chat plays audio on the shared audio bridge under the key IMChatView.
        assertTrue(com.garvabex.widget.unity.bridge.UnityAudioMediaBridge.getInstance().getBindMediaBridge().isPlaying("IMChatView"));
    }

    @Test
    public void screenshotsAreAskedOfUnityPreviewedAndSent() throws Exception {
        IMChatView view = open();
        run(600);
        View button = view.findViewById(R.id.btn_open_screenshot);
        // The request goes to Unity, and the button stays disabled until the result is handled.
        button.performClick();
        assertEquals(List.of("screenshot chat"), unity);
        assertFalse(button.isEnabled());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64x36 JPEG encoded with ImageIO on the JVM, handed in as Unity's result.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        chat.notifyScreenshotResult("chat", jpeg.toByteArray());
        idle();
        IMScreenshotImageView preview = overlay(activity, IMScreenshotImageView.class);
        // Cancelling the preview enables the button again without sending.
        preview.findViewById(R.id.tv_cancel).performClick();
        idle();
        assertTrue(button.isEnabled());

        run(600);
        button.performClick();
        chat.notifyScreenshotResult("chat", jpeg.toByteArray());
        idle();
        // Confirming uploads the image and sends an IMG message pointing at the images path.
        overlay(activity, IMScreenshotImageView.class).findViewById(R.id.tv_confirm).performClick();
        await(() -> sentCount() > 0);
        JSONObject image = serverMessagesFrom("ms:" + user).get(0);
        assertEquals("IMG", image.getString("contentType"));
        assertTrue(image.getJSONObject("imgMsg").getString("url").contains("/androidPad/im/images/"));
    }

    @Test
    public void pushedMessagesShowRecallCountAndGetReadReceipts() throws Exception {
        IMChatView view = open();
        // The window is hidden, so pushed messages count as unread on the entry.
        view.hide();
        chat.receiveMessage("chat", new JSONObject().put("contentType", "IMG").put("msgId", "m-push-0").put("msgTime", 299)
                .put("imgMsg", new JSONObject().put("url", "https://cdn.upload.example/y.png")).toString());
        chat.receiveMessage("chat", text("Look at this").put("msgId", "m-push-1").put("msgTime", 300).toString());
        chat.receiveMessage("chat", new JSONObject().put("contentType", "IMG").put("msgId", "m-push-2").put("msgTime", 301)
                .put("imgMsg", new JSONObject().put("url", "https://cdn.upload.example/x.png")).toString());
        chat.receiveMessage("chat", new JSONObject().put("contentType", "PHONE").put("msgId", "m-push-3").put("msgTime", 302)
                .put("phoneMsg", new JSONObject().put("content", "Call ").put("duration", 65).put("type", "video")).toString());
        idle();
        IMChatAssistView entry = overlay(activity, IMChatAssistView.class);
        // The PHONE record adds nothing to the badge: two images and one text make "3".
        assertEquals("3", ((TextView) entry.findViewById(R.id.tv_assist_unread)).getText().toString());
        // Recalling an unread image takes one off, from 3 to 2.
        chat.receiveMessage("chat", new JSONObject().put("recall", 1).put("msgId", "m-push-2").toString());
        idle();
        assertEquals("2", ((TextView) entry.findViewById(R.id.tv_assist_unread)).getText().toString());

        // opening reports the text read; the image stays unread until it is tapped
        entry.findViewById(R.id.drag_view).performClick();
        await(() -> server.imRequests.stream().anyMatch(r -> r.path().endsWith("msgReadStatus") && r.body().contains("m-push-1")));
        // Once the text is reported read, only image m-push-0 is left, so the badge reads 1.
        await(() -> "1".equals(((TextView) entry.findViewById(R.id.tv_assist_unread)).getText().toString()));
        // Rows run newest first. Row 0 is the phone record, whose 65 s prints as 01 minutes and 05
        // seconds. Row 1 is the recall notice with its bubble hidden, row 2 the text and row 3 the
        // first image.
        assertEquals("Call 01分05秒", ((TextView) row(view, 0).findViewById(R.id.tv_message_time)).getText().toString());
        assertEquals("Ms. Li 撤回了一条消息", ((TextView) row(view, 1).findViewById(R.id.tv_message_time)).getText().toString());
        assertEquals(View.GONE, row(view, 1).findViewById(R.id.view_left_message).getVisibility());
        // Tapping the image reports it read and empties the badge.
        row(view, 3).findViewById(R.id.view_left_message).performClick();
        await(() -> server.imRequests.stream().anyMatch(r -> r.path().endsWith("msgReadStatus") && r.body().contains("m-push-0")));
        await(() -> entry.findViewById(R.id.tv_assist_unread).getVisibility() == View.GONE);
    }

    @Test
    public void onlineStateGuideDragHideAndDestroy() throws Exception {
        IMChatView view = open();
        // Hiding through the interface closes the window, and online state still updates its views
        // while it is hidden.
        chat.hideIMView("chat");
        idle();
        assertFalse(view.isShow());
        chat.updateOnlineState("chat", false);
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_offline_tip).getVisibility());
        chat.updateOnlineState("chat", true);
        assertEquals(View.GONE, view.findViewById(R.id.view_offline_tip).getVisibility());

        IMChatAssistView entry = overlay(activity, IMChatAssistView.class);
        // Showing the guide also tells Unity, named by the chat key.
        chat.showIMOnboardingGuide("chat");
        assertEquals(View.VISIBLE, entry.findViewById(R.id.tv_assist_guide).getVisibility());
        assertEquals(List.of("guide chat"), unity);
        chat.hideIMOnboardingGuide("chat");
        assertEquals(View.GONE, entry.findViewById(R.id.tv_assist_guide).getVisibility());

        chat.setEnableDrag("chat", false);
        idle();
        View entryCard = entry.findViewById(R.id.drag_view);
        // With drag off, a zero-length drag on the entry acts as a tap and opens the chat.
        UnityLaunch.drag(entry, entryCard.getLeft() + entryCard.getWidth() / 2f, entryCard.getTop() + entryCard.getHeight() / 2f, 0, 0);
        assertTrue(view.isShow());
        chat.setEnableDrag("chat", true);
        idle();
        int entryLeft = entryCard.getLeft();
        // With drag on, the entry card follows the finger 50 px to the left, which is 50 dp at
        // mdpi.
        UnityLaunch.drag(entry, entryCard.getLeft() + entryCard.getWidth() / 2f, entryCard.getTop() + entryCard.getHeight() / 2f, -50, 0);
        assertEquals(entryLeft - 50, entryCard.getLeft());
        chat.setIMChatEnableDrag("chat", false);
        View card = view.findViewById(R.id.drag_view);
        int left = card.getLeft();
        // setIMChatEnableDrag controls the chat window's own card, separately from the entry's.
        UnityLaunch.drag(view, left + 20, card.getTop() + 20, 50, 0);
        assertEquals(left, card.getLeft());
        chat.setIMChatEnableDrag("chat", true);
        UnityLaunch.drag(view, left + 20, card.getTop() + 20, 50, 0);
        assertEquals(left + 50, card.getLeft());

        // destroy removes both overlays.
        chat.destroy("chat");
        idle();
        assertNull(overlay(activity, IMChatView.class));
        assertNull(overlay(activity, IMChatAssistView.class));
        // a chat made and destroyed leaves the shared recorder's callbacks as they were
        Field callbacks = IMRecordHelper.class.getDeclaredField("list");
        callbacks.setAccessible(true);
        int held = ((List<?>) callbacks.get(IMRecordHelper.getHelper())).size();
        chat.init("chat", 880, 420);
        chat.destroy("chat");
        idle();
        assertEquals(held, ((List<?>) callbacks.get(IMRecordHelper.getHelper())).size());
    }
}
