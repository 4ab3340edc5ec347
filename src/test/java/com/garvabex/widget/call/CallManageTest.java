/*
 * Takes incoming calls from ringing to hang-up, using an app activity, a StandInServer for token
 * and message requests, and a fake 120 s clip for every media source. callManage grants the chosen
 * permissions, makes a CallManage and starts its engine. Each test then rings with receiveCall,
 * finds the banner or overlay, clicks through it and waits for the CallCallback events recorded in
 * unity. Refusals print as "refuse type messageId reason", so the asserted numbers show how each
 * ending is reported: 3 for a denied microphone, 4 for hang-up or no answer, 5 for a failed token
 * or engine error, 6 for a cancel and 9 for release. VideoCallManager is checked the same way
 * through its BusinessCallback.
 */
package com.garvabex.widget.call;

import static com.garvabex.widget.unity.UnityLaunch.await;
import static com.garvabex.widget.unity.UnityLaunch.idle;
import static com.garvabex.widget.unity.UnityLaunch.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.R;
import com.garvabex.widget.RippleAvatarView;
import com.garvabex.widget.call.callback.CallCallback;
import com.garvabex.widget.call.video.VideoCallManager;
import com.garvabex.widget.call.video.VideoCallPermissionManager;
import com.garvabex.widget.call.video.VideoChatView;
import com.garvabex.widget.call.view.CallConnectView;
import com.garvabex.widget.call.view.CallIncomingView;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.unity.NativeViewConfigInterface;
import com.garvabex.widget.unity.UnityLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CallManageTest {
    private UnityIdeActivity activity;
    private StandInServer server;
    /**
     * Copy-on-write because a callback can come off the main thread, as the engine error does,
     * while await is reading the list.
     */
    private final List<String> unity = new CopyOnWriteArrayList<>();
    private final CallCallback callback = new CallCallback() {
        @Override
        public void onReceiveCall() {
            unity.add("receive");
        }

        @Override
        public void onStartCall() {
            unity.add("start");
        }

        @Override
        public void onStopCall() {
            unity.add("stop");
        }

        @Override
        public void onTrackEvent(String eventName, Map<String, String> eventProperties) {
        }

        @Override
        public void onRefuseCall(String type, long messageId, int reason, int errorCode) {
            unity.add("refuse " + type + " " + messageId + " " + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Any data source gets a 120_000 ms clip with no preparation delay, so whatever the call
        // screens play has media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 0));
        activity = UnityLaunch.launch();
        // Token requests carry this Authorization value; blanking it is how the tests make the
        // token request fail.
        NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"user-token\"}");
    }

    private CallManage callManage(String... granted) {
        // Grants only the listed permissions, on top of any granted earlier, and reports a camera
        // and microphone present, so a permission is the only thing that can block a call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        CallManage calls = new CallManage(activity);
        calls.setCallback(callback);
        // The engine is started with these two values before any call is rung.
        calls.initAgora("7", "user-token");
        return calls;
    }

    /** The view of that type anywhere in the window. */
    private <T extends View> T find(Class<T> type) {
        // Starts from the decor view, so it also finds views added to the window outside the
        // content view.
        return find((ViewGroup) activity.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first. A later visible match replaces an earlier one, so the last one in child order
     * wins, or null if none. A visible match is not searched into, and a group holding a match is
     * searched twice, once to test and once to take it.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        T found = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && child.getVisibility() == View.VISIBLE) {
                found = type.cast(child);
            } else if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                found = find((ViewGroup) child, type);
            }
        }
        return found;
    }

    /** The teacher's app, already in the channel when the student answers. */
    private RtcEngine teacherJoins(String channel, List<String> teacherHears) throws Exception {
        // A second engine with uid 9000 joins first; its handler records other users joining and
        // leaving, so the student's join and hang-up show as one entry each.
        RtcEngineConfig config = new RtcEngineConfig();
        config.mAppId = "standin-rtc-app";
        config.mEventHandler = new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                teacherHears.add("joined " + uid);
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                teacherHears.add("offline " + uid);
            }
        };
        RtcEngine teacher = RtcEngine.create(config);
        teacher.joinChannel("teacher-token", channel, 9000, null);
        return teacher;
    }

    @Test
    public void audioCallRingsConnectsAndHangsUp() throws Exception {
        CallManage calls = callManage(Manifest.permission.RECORD_AUDIO);
        // An audio call with an empty avatar URL; receive reaches Unity before anything is
        // clicked.
        calls.receiveCall(activity, 11, "Ms. Li", "", "class-audio", CallManage.CallType.AUDIO);
        idle();
        assertEquals(List.of("receive"), unity);
        CallIncomingView banner = find(CallIncomingView.class);
        assertEquals("Ms. Li", ((TextView) banner.findViewById(R.id.tv_teacher_name)).getText().toString());

        banner.findViewById(R.id.btn_call_agree).performClick();
        await(() -> unity.contains("start"));
        // Agreeing fetches a token from the server, and the request body names the call's channel.
        assertTrue(server.imRequests.stream().anyMatch(r -> r.path().endsWith("rtc/token") && r.body().contains("\"channel\":\"class-audio\"")));
        CallConnectView card = overlay(activity, CallConnectView.class);
        TextView timer = card.findViewById(R.id.tv_call_duration);
        assertEquals("00:00:00", timer.getText().toString());
        // frames here cost 1 ms of the clock, not Robolectric's 15, which would hold back each tick
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(1));
        // 65_500 ms holds 65 whole-second ticks, so the timer reads one minute five seconds and
        // not 66.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(65_500));
        assertEquals("00:01:05", timer.getText().toString());
        assertEquals(List.of("receive", "start"), unity);

        card.findViewById(R.id.btn_call_refuse).performClick();
        await(() -> unity.contains("stop"));
        // Hanging up a connected call adds only stop, with no refusal.
        assertFalse(card.isShow());
        assertEquals(List.of("receive", "start", "stop"), unity);

        // an engine started again while one exists is the one that stays
        AgoraHelper agora = AgoraHelper.getInstance();
        agora.initEngine(AgoraHelper.getDefaultEngineConfig(activity, "standin-rtc-app"));
        agora.initEngine(AgoraHelper.getDefaultEngineConfig(activity, "standin-rtc-app"));
        agora.joinChannel(false, "token", "class-again", 7);
        idle();
        // The engine that was kept still joins and reaches the connected state.
        assertEquals(io.agora.rtc2.Constants.CONNECTION_STATE_CONNECTED, agora.getConnectionState());
        // Released so the singleton's engine does not stay joined to this channel.
        agora.releaseEngine();
    }

    @Test
    public void microphoneIsAskedInTheAppThenBySystemThenInSettings() throws Exception {
        // Nothing is granted, so the in-app explanation dialog comes before any system request.
        CallManage calls = callManage();
        calls.receiveCall(activity, 12, "Ms. Li", "", "class-mic", CallManage.CallType.AUDIO);
        idle();
        CommonDialogView dialog = overlay(activity, CommonDialogView.class);
        assertEquals("权限申请", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
        // The framework PermissionFragment does the system request; its result is fed in by hand
        // as a denial for request code 0.
        android.app.Fragment asking = activity.getFragmentManager().getFragments().get(0);
        assertTrue(asking instanceof com.garvabex.widget.permission.PermissionFragment);
        asking.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // the call is refused for the permission, and the settings dialog opens the app's settings
        assertEquals(List.of("receive", "refuse audio 12 3"), unity);
        CommonDialogView settings = overlay(activity, CommonDialogView.class);
        assertEquals("去设置", ((TextView) settings.findViewById(R.id.tv_confirm)).getText().toString());
        settings.findViewById(R.id.tv_confirm).performClick();
        // The settings button opens the app's details settings screen instead of asking again.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // with the microphone allowed and the camera not, a video call is told of the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With only the camera missing, getPermissionDeniedReason returns this text.
        assertEquals("设备没有摄像头或未授权摄像头权限，只能进行语音通话", new VideoCallPermissionManager(activity).getPermissionDeniedReason());
    }

    @Test
    public void videoCallShowsBothSidesFlipsTurnsCameraOffAndHangsUp() throws Exception {
        List<String> teacherHears = new CopyOnWriteArrayList<>();
        // The teacher is in class-video before the call rings, so the student's join is the first
        // thing it hears.
        RtcEngine teacher = teacherJoins("class-video", teacherHears);
        CallManage calls = callManage(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        calls.receiveCall(activity, 21, "Ms. Li", "https://cdn.upload.example/avatar.png", "class-video", CallManage.CallType.VIDEO);
        idle();
        VideoChatView card = overlay(activity, VideoChatView.class);
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_video_chat_calling).getVisibility());
        // the rings spread around the teacher's avatar, over the ripple's own default avatar
        RippleAvatarView ripple = card.findViewById(R.id.ripple_avatar);
        View avatar = card.findViewById(R.id.iv_teacher_avatar);
        int[] rippleAt = new int[2], avatarAt = new int[2];
        ripple.getLocationInWindow(rippleAt);
        avatar.getLocationInWindow(avatarAt);
        // The centres agree within 1 px across and down; the ripple is wider than the avatar it
        // rings, and its own avatar image matches the avatar's width.
        assertEquals(rippleAt[0] + ripple.getWidth() / 2f, avatarAt[0] + avatar.getWidth() / 2f, 1);
        assertEquals(rippleAt[1] + ripple.getHeight() / 2f, avatarAt[1] + avatar.getHeight() / 2f, 1);
        assertEquals(avatar.getWidth(), ripple.getAvatarImageView().getWidth());
        assertTrue(ripple.getWidth() > avatar.getWidth());
        // Tapping the connecting animation answers, which swaps the calling layout for the in-call
        // one.
        card.findViewById(R.id.lottie_connecting).performClick();
        await(() -> card.findViewById(R.id.ll_video_chat_call_in).getVisibility() == View.VISIBLE);
        // Both the start callback and the teacher's joined entry must arrive; size 1 means the
        // join was heard once.
        await(() -> unity.contains("start") && teacherHears.size() == 1);
        FrameLayout remote = card.findViewById(R.id.remote_video_view_container);
        // A child in each container shows both sides' video views were attached.
        await(() -> remote.getChildCount() > 0);
        assertTrue(((FrameLayout) card.findViewById(R.id.local_video_view_container)).getChildCount() > 0);

        // The teacher turning off its camera swaps the remote video for the teacher's avatar.
        teacher.enableLocalVideo(false);
        await(() -> card.findViewById(R.id.iv_remote_avatar).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.iv_reverse_camera).performClick();
        // The status button toggles the local camera: the first press shows the local avatar and
        // the second hides it.
        card.findViewById(R.id.iv_video_status).performClick();
        idle();
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_local_avatar).getVisibility());
        card.findViewById(R.id.iv_video_status).performClick();
        idle();
        assertEquals(View.GONE, card.findViewById(R.id.iv_local_avatar).getVisibility());

        // Hanging up while connected asks for confirmation. Confirming refuses with reason 4 and
        // makes the student leave, which is the teacher's second entry.
        card.findViewById(R.id.iv_hang_up_connecting).performClick();
        idle();
        CommonDialogView confirm = overlay(activity, CommonDialogView.class);
        confirm.findViewById(R.id.tv_confirm).performClick();
        await(() -> unity.contains("refuse video 21 4"));
        await(() -> teacherHears.size() == 2);
        // The teacher engine was made by the test, so the test leaves its channel.
        teacher.leaveChannel();
    }

    @Test
    public void cancelReleaseAndAFailedTokenEndTheCallWithTheirReasons() throws Exception {
        CallManage calls = callManage(Manifest.permission.RECORD_AUDIO);
        calls.receiveCall(activity, 31, "Ms. Li", "", "class-c", CallManage.CallType.AUDIO);
        // A cancel while ringing ends the call with the cancel's own reason, here 6.
        calls.receiveCancel(6);
        await(() -> unity.contains("refuse audio 31 6"));

        calls.receiveCall(activity, 32, "Ms. Li", "", "class-c", CallManage.CallType.AUDIO);
        // Release while ringing refuses with reason 9.
        calls.release();
        await(() -> unity.contains("refuse audio 32 9"));

        calls = callManage(Manifest.permission.RECORD_AUDIO);
        // A new manager, then a blank token header: agreeing makes the token request fail, and the
        // refusal's prefix carries reason 5.
        NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"\"}");
        calls.receiveCall(activity, 33, "Ms. Li", "", "class-c", CallManage.CallType.AUDIO);
        idle();
        find(CallIncomingView.class).findViewById(R.id.btn_call_agree).performClick();
        await(() -> unity.stream().anyMatch(line -> line.startsWith("refuse audio 33 5")));

        // a banner nobody answers is refused after a minute
        NativeViewConfigInterface.setRequestHeader("{\"Authorization\":\"user-token\"}");
        // The header is restored first, so this ending cannot be a token failure; 61 s is just
        // past the one-minute limit.
        calls.receiveCall(activity, 34, "Ms. Li", "", "class-c", CallManage.CallType.AUDIO);
        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        await(() -> unity.contains("refuse audio 34 4"));

        // an engine error comes on the engine's thread; the refusal names the call it ended
        calls.receiveCall(activity, 35, "Ms. Li", "", "class-c", CallManage.CallType.AUDIO);
        idle();
        find(CallIncomingView.class).findViewById(R.id.btn_call_agree).performClick();
        await(() -> unity.contains("start"));
        // eventHandler is private, so it is fetched by reflection. onError(1001) is then raised on
        // a separate thread, and the refusal must still reach Unity with reason 5 for call 35.
        Field handler = CallManage.class.getDeclaredField("eventHandler");
        handler.setAccessible(true);
        IRtcEngineEventHandler events = (IRtcEngineEventHandler) handler.get(calls);
        Thread engine = new Thread(() -> events.onError(1001));
        engine.start();
        engine.join();
        await(() -> unity.contains("refuse audio 35 5"));
    }

    @Test
    public void videoCallManagerRingsAcceptsRefusesAndTimesOut() throws Exception {
        // VideoCallManager takes its app id and token with each call, so only permissions are set
        // up here, with microphone and camera both granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        List<String> results = new CopyOnWriteArrayList<>();
        VideoCallManager.BusinessCallback business = new VideoCallManager.BusinessCallback() {
            @Override
            public void onCallResult(long messageId, int type, int failReason) {
                // Results print as "messageId type failReason"; "41 0 0" is the accepted call.
                results.add(messageId + " " + type + " " + failReason);
            }

            @Override
            public void onTrackEvent(String event, Map<String, String> params) {
            }
        };
        VideoCallManager calls = new VideoCallManager(activity);
        calls.setBusinessCallback(business);
        calls.receiveCall(41, "Ms. Li", "", "class-vcm", "7", "user-token");
        idle();
        assertNotNull(overlay(activity, VideoChatView.class));
        // Accepting fetches the token and joins, and the result comes only after those steps, so
        // it is awaited.
        calls.handleAcceptCall();
        await(() -> results.contains("41 0 0"));
        assertTrue(calls.isCallActive());

        calls.receiveCall(42, "Ms. Li", "", "class-vcm2", "7", "user-token");
        // Rejecting sends a CMD message through msgSend that names message 42.
        calls.handleRejectCall(4, 0);
        await(() -> server.imRequests.stream().anyMatch(r -> r.path().endsWith("msgSend") && r.body().contains("\"CMD\"") && r.body().contains("42")));

        calls.receiveCall(43, "Ms. Li", "", "class-vcm3", "7", "user-token");
        // No answer for 61 s. The prefix "43 8" checks that the type field is 8 and leaves the
        // fail reason open.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        await(() -> results.stream().anyMatch(line -> line.startsWith("43 8")));

        // an engine that cannot start ends the call
        server.rtcAppId = "";
        try {
            calls = new VideoCallManager(activity);
            calls.setBusinessCallback(business);
            calls.receiveCall(44, "Ms. Li", "", "class-vcm4", "7", "user-token");
            calls.handleAcceptCall();
            // Only the message id is matched, so any type and reason will do.
            await(() -> results.stream().anyMatch(line -> line.startsWith("44 ")));
        } finally {
            server.rtcAppId = "standin-rtc-app";
        }

        // accepted, then the page is left before the token's answer comes back
        calls.receiveCall(45, "Ms. Li", "", "class-vcm5", "7", "");
        calls.handleAcceptCall();
        calls.release();
        // the token's refusal (reason 6) still goes out
        await(() -> server.imRequests.stream().anyMatch(r -> r.path().endsWith("msgSend") && r.body().contains("\"reason\":6")));
    }
}
