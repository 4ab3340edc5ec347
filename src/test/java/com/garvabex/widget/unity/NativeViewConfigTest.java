/*
 * Tests the global configuration entry points: text language, forwarding of track events, log
 * lines and toasts, request headers and host selection, and the rule that only one media bridge
 * plays at a time. setUp clears the manager singleton before the activity launches. It then
 * installs a global listener that writes every callback into `heard` as one prefixed string. The
 * tests drive the interface and compare what they read back against those strings. The request
 * test talks to a StandInServer and turns each callback into a "success …" or "failed …" string
 * through `post`.
 */
package com.garvabex.widget.unity;

import static com.garvabex.widget.unity.UnityLaunch.await;
import static com.garvabex.widget.unity.UnityLaunch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.HTAudioMediaBridge;
import com.garvabex.widget.bridge.HTVideoMediaBridge;
import com.garvabex.widget.call.request.bean.AgoraTokenBean;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.unity.common.CommonDialogInterface;
import com.garvabex.widget.util.ToastHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NativeViewConfigTest {
    /**
     * Joined to the host that HttpsRequestHelper reports, so the full URL follows the test-mode
     * switch made in the request test.
     */
    private static final String TOKEN_PATH = "/im-business/v1/rtc/token";
    private UnityIdeActivity activity;
    /**
     * CopyOnWriteArrayList, so entries appended while a test reads the list, or from another
     * thread, do not break `contains` or `subList`.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a fresh manager registers itself with the media bridges, as at the first start
        Field instance = NativeViewConfigManage.class.getDeclaredField("instance");
        // The field is static, so `set(null, null)` needs no target object; it runs before
        // `launch` so the launch builds a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
        activity = UnityLaunch.launch();
        new CommonDialogInterface(activity);
        // Each method prefixes its payload with its kind, so one string checks both. For example,
        // onMediaStarted("a.mp3") is stored as "started a.mp3".
        NativeViewConfigInterface.setGlobalCallback(new AndroidConfigListener() {
            @Override
            public void onTrackEvent(String event, String data) {
                heard.add("track " + event + " " + data);
            }

            @Override
            public void log(String msg) {
                heard.add("log " + msg);
            }

            @Override
            public void onMediaStarted(String type) {
                heard.add("started " + type);
            }

            @Override
            public void onMediaStopped(String type) {
                heard.add("stopped " + type);
            }
        });
    }

    /** Posts as the call module does and waits for the answer, which must come on the UI thread. */
    private static String post(String url, Object params) throws Exception {
        // Holds the first callback result; `await` polls until it is non-empty, and only element 0
        // is returned.
        List<String> answer = new CopyOnWriteArrayList<>();
        HttpsRequestHelper.getInstance().post(url, params, AgoraTokenBean.class, new RequestCallBack<AgoraTokenBean>() {
            @Override
            public void onSuccess(AgoraTokenBean data) {
                // Adds "off-ui " when the callback runs off the main looper, so an expected
                // "success …" string also proves the thread. It keeps the token's length rather
                // than the token itself.
                answer.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off-ui ") + "success " + data.appId + " " + data.token.length());
            }

            @Override
            public void onFailed(int code, String msg) {
                answer.add("failed " + code + " " + msg);
            }
        });
        await(() -> !answer.isEmpty());
        return answer.get(0);
    }

    private static Map<String, Object> tokenRequest(String authorization) {
        Map<String, Object> params = new HashMap<>();
        params.put("appName", "onlineclass");
        params.put("userId", 7);
        params.put("channel", "c1");
        params.put("authorization", authorization);
        return params;
    }

    @Test
    public void languageSwitchesTheTexts() {
        NativeViewConfigInterface.setLanguage(true);
        assertEquals("提示", ViewTextManage.getInstance().getText("w_tip"));
        NativeViewConfigInterface.setLanguage(false);
        // The English text has a trailing space, and assertEquals compares it exactly.
        assertEquals("Tip ", ViewTextManage.getInstance().getText("w_tip"));
        // Switching back and reading a different key shows the Chinese table is active again.
        NativeViewConfigInterface.setLanguage(true);
        assertEquals("取消", ViewTextManage.getInstance().getText("w_cancel"));
    }

    @Test
    public void globalCallbackHearsTrackEventsAndLogLinesAndToastsShow() {
        // The event goes through the manager to the global listener. The log line below reaches
        // the listener through WidgetLog with the "log " prefix.
        NativeViewConfigManage.getInstance().onTrackEvent("learning_event", "{\"a\":1}");
        WidgetLog.INSTANCE.e("a log line");
        assertTrue(heard.toString(), heard.contains("track learning_event {\"a\":1}"));
        assertTrue(heard.toString(), heard.contains("log a log line"));

        NativeViewConfigInterface.showToast(activity, "saved");
        idle();
        // The toast uses its own layout, so its text is read from tv_message inside the view.
        assertEquals("saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message)).getText().toString());
        // a toast built a second later is not cancelled by the first one's release
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ToastHelper.build(activity).show("built");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Timeline: first toast at 0 s, second at 1 s, check at 2.5 s. The first toast's release
        // has had time to run, and the latest toast must still be uncancelled.
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void headersAndTestHostReachTheRequestsAndAnswersAreParsed() throws Exception {
        StandInServer server = StandInServer.start();
        // Switches requests to the test host; the finally block switches back so later tests use
        // the normal host.
        NativeViewConfigInterface.configureTestMode(true);
        // Headers are read back under lower-case names, and the number 7 arrives as the text "7".
        NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"user-token\",\"userId\":7}");
        String host = HttpsRequestHelper.getInstance().getHost();
        try {
            assertEquals("success standin-rtc-app 64", post(host + TOKEN_PATH, tokenRequest("user-token")));
            // The last recorded request is the one just sent.
            StandInServer.ImRequest request = server.imRequests.get(server.imRequests.size() - 1);
            assertEquals("im.testing.example", request.host());
            assertEquals("user-token", request.headers().get("authorization"));
            assertEquals("7", request.headers().get("userid"));

            // Each failure arrives through onFailed with the code and message shown. 4003 comes
            // from an empty body authorization. 4001 comes from the other path. 3401 comes after
            // the header authorization is cleared.
            assertEquals("failed 4003 authorization missing", post(host + TOKEN_PATH, tokenRequest("")));
            assertEquals("failed 4001 数据解析失败", post("https://api.logan-upload.example/htlogan-server/logan/mobile", tokenRequest("x")));
            NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"\"}");
            assertEquals("failed 3401 登录已失效，请重新登录", post(host + TOKEN_PATH, tokenRequest("x")));
        } finally {
            NativeViewConfigInterface.configureTestMode(false);
        }
    }

    @Test
    public void oneMediaPlaysAtATime() throws Exception {
        String audioUrl = "https://cdn.upload.example/a.mp3", videoUrl = "https://cdn.upload.example/v.mp4";
        // Registers each URL with the media shadow: 5000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo(5000, 0));
        UnityAudioMediaBridge.getInstance().checkAndInit(activity);
        // Two video bridges are kept apart by key, "Video" and "Prompts"; the bound bridges are
        // fetched only after all three are initialised.
        UnityVideoMediaBridge.getInstance().checkAndInit(activity, "Video");
        UnityVideoMediaBridge.getInstance().checkAndInit(activity, "Prompts");
        HTAudioMediaBridge audio = UnityAudioMediaBridge.getInstance().getBindMediaBridge();
        HTVideoMediaBridge video = UnityVideoMediaBridge.getInstance().getBindMediaBridge("Video");
        HTVideoMediaBridge prompts = UnityVideoMediaBridge.getInstance().getBindMediaBridge("Prompts");
        // Every bridge gets an item named "item", the name later passed to loadMedia and
        // isPlaying. The two bridge types share no addMediaItem, hence the cast.
        for (Object bridge : new Object[]{audio, video, prompts}) {
            DefaultWidgetMediaItem item = new DefaultWidgetMediaItem() {
                @Override
                public String getName() {
                    return "item";
                }
            };
            if (bridge instanceof HTAudioMediaBridge) {
                ((HTAudioMediaBridge) bridge).addMediaItem(item);
            } else {
                ((HTVideoMediaBridge) bridge).addMediaItem(item);
            }
        }
        video.loadMedia("item", videoUrl);
        idle();
        assertTrue(video.isPlaying("item"));
        // Starting audio must stop the playing video; starting prompts next must stop the audio.
        audio.loadMedia("item", audioUrl);
        idle();
        assertTrue(audio.isPlaying("item"));
        assertFalse(video.isPlaying("item"));
        prompts.loadMedia("item", videoUrl);
        idle();
        assertTrue(prompts.isPlaying("item"));
        assertFalse(audio.isPlaying("item"));
        // containsAll ignores order. The next check requires audio's stop to be the last recorded
        // entry, after anything the prompts start added.
        assertTrue(heard.toString(), heard.containsAll(List.of("started " + videoUrl, "stopped " + videoUrl, "started " + audioUrl)));
        assertEquals("stopped " + audioUrl, heard.get(heard.size() - 1));

        // Stops whatever is playing, here the prompts bridge.
        NativeViewConfigInterface.interruptMedia();
        idle();
        assertFalse(prompts.isPlaying("item"));
        audio.loadMedia("item", audioUrl);
        // Six seconds exceed the 5000 ms length, so the audio plays to its end and its start and
        // stop are the last two entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("started " + audioUrl, "stopped " + audioUrl), heard.subList(heard.size() - 2, heard.size()));
    }
}
