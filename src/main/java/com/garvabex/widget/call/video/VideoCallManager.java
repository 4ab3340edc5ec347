/*
 * Runs one incoming video call from notice to hang-up. receiveCall clears the previous call,
 * stores the caller fields in callData, shows the incoming view with a looping ringtone, checks
 * permissions and starts a 60-second timeout. handleAcceptCall fetches a token, starts the RTC
 * engine if needed and joins the channel; the Agora callback then marks the call active and
 * reports success. Reject, remote cancel, timeout, remote user offline and join failure all end in
 * handleRejectCall(long,int,int), which sends the refusal, reports the result, hides the view and
 * leaves the channel. release reports an active call, then destroys and nulls the components.
 */
package com.garvabex.widget.call.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.call.request.bean.AgoraTokenBean;
import com.garvabex.widget.util.ToastHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频通话管理器
 * 1. 接收来电与取消通知，处理接听或拒绝
 * 2. 权限检测与处理
 * 3. 接听后调用HTTP接口获取token
 * 4. 初始化声网引擎并加入频道
 * 5. 来电界面与通话界面的显示与隐藏
 * 6. 来电与挂断音效
 * 7. 挂断时请求退出频道
 * 8. 发送拒接请求并上报结果
 */
public class VideoCallManager {
    private static final String TAG = "VideoCallManager";
    /**
     * Milliseconds, so 60000 is 60 s from receiveCall until an unanswered call is hung up with
     * reason 8.
     */
    private static final long CALL_TIMEOUT_DURATION = 60000; // 60秒超时

    // 回调接口
    public interface BusinessCallback {
        /**
         * type and failReason carry the values handed to reportCallResult: (0, 0) on join success,
         * (reason, code) from handleRejectCall and (1, 9) from release.
         */
        void onCallResult(long messageId, int type, int failReason);
        void onTrackEvent(String event, Map<String, String> params);
    }

    // 核心组件
    private AgoraRtcManager agoraRtcManager;
    private VideoChatView videoChatView;
    private VideoCallPermissionManager permissionManager;
    private HTAudioPlayer audioPlayer;
    private final Context context;
    /**
     * Bound to the main looper; it runs the timeout, the appId retry and the hang-ups posted from
     * Agora and HTTP callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BusinessCallback businessCallback;

    // 通话信息
    private long messageId = 0;
    private String channelName;
    /**
     * Holds teacherName, teacherAvatar, channel, userId and userToken. The view, the token request
     * and getUserId read it; resetCallData clears it.
     */
    private HashMap<String, String> callData = new HashMap<>();
    /**
     * Set true only in onJoinChannelSuccess. It changes the reason 4 toast text and whether
     * release reports the call.
     */
    private boolean isCallActive = false;
    /**
     * Set after preInitializeWithAppId so that accept and initAgora do not initialise the engine
     * twice; only release clears it.
     */
    private boolean isAgoraInitialized = false;

    // 通话超时定时器
    private Runnable callTimeoutRunnable;

    // 初始化声网postRunnable，3秒后执行
    private final Runnable initAgoraRetryRunnable = () -> {
        initAgora();
    };

    // Agora回调
    private final AgoraRtcManager.AgoraRtcCallback agoraCallback = new AgoraRtcManager.AgoraRtcCallback() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            WidgetLog.INSTANCE.i("[视频通话]：加入频道成功");
            // Set before reporting, and reportCallResult(0, 0) runs while messageId still holds
            // the current call's id.
            isCallActive = true;
            Map<String, String> trackParams = new HashMap<>();
            trackParams.put("context_state", "0");
            reportTrackEvent("learning_class_video_answer", trackParams);
            reportCallResult(0, 0);
            handler.post(() -> {
                if (videoChatView != null) {
                    videoChatView.showCallConnected();
                    stopCallTimeoutTimer(); // 连接成功后停止超时计时器
                }
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            WidgetLog.INSTANCE.i("[视频通话]：远端用户加入，uid=" + uid);
            // Runs on the calling thread, unlike the success and offline handlers, which post
            // through the handler.
            if (videoChatView != null) {
                videoChatView.setupRemoteVideo(uid);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            WidgetLog.INSTANCE.i("[视频通话]：远端用户离线，uid=" + uid + ", reason=" + reason);
            // A remote user leaving counts as reason 1, which getRejectMessage maps to the
            // peer-cancel text.
            handler.post(() -> {
                handleRejectCall(messageId, 1, 0);
            });
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            WidgetLog.INSTANCE.i("[视频通话]：连接状态改变，state=" + state + ", reason=" + reason);
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            // A uid of 0 is the local user's own link quality; reports for other users are
            // ignored.
            if (videoChatView != null && uid == 0) {
                videoChatView.updateSignalStrength(txQuality, rxQuality);
            }
        }

        @Override
        public void onError(int err) {
            WidgetLog.INSTANCE.e("[视频通话]：声网错误，err=" + err);
            // Codes 1011 and 1012 are only logged. Any other code ends the call as type 2, which
            // becomes failReason 5.
            if (err == 1011 || err == 1012) {
                return;
            }
            // 除1011、1012外的错误都发送给onJoinChannelFail处理
            onJoinChannelFail(2, err);
        }

        @Override
        public void onLocalAudioVolumeIndication(int volume, int vad) {
            if (videoChatView != null) {
                // A vad of 1 shows the microphone as picking up voice; any other value shows it as
                // silent.
                videoChatView.setAudioInputStatus(vad == 1);
            }
        }

        @Override
        public void onLeaveChannel() {
        }
    };

    /**
     * Every component is built here, and AgoraRtcManager gets agoraCallback, so engine events
     * start flowing to this object.
     */
    public VideoCallManager(Context context) {
        this.context = context;
        initComponents();
    }

    private void initComponents() {
        audioPlayer = new HTAudioPlayer(context);
        permissionManager = new VideoCallPermissionManager(context);
        agoraRtcManager = new AgoraRtcManager(context, agoraCallback);
        videoChatView = new VideoChatView(context);
    }

    public void setBusinessCallback(BusinessCallback callback) {
        this.businessCallback = callback;
    }

    /**
     * 接收视频连麦通知
     */
    public void receiveCall(long messageId, String teacherName, String teacherAvatar, String channel, String userId, String userToken) {
        // The order matters: the reset hides the previous view and stops its timer and ringtone
        // without reporting it. The new data is then stored before the view reads it, and the
        // timer starts last.
        WidgetLog.INSTANCE.i("[视频通话]：接收到视频连麦请求，channelName=" + channel);
        // 先重置状态，清理旧数据
        resetCallData();

        this.messageId = messageId;
        this.channelName = channel;

        callData.put("teacherName", teacherName);
        callData.put("teacherAvatar", teacherAvatar);
        callData.put("channel", channel);
        callData.put("userId", userId);
        callData.put("userToken", userToken);

        showIncomingCall();
        performPermissionCheck();
        startCallTimeoutTimer();
    }

    /**
     * 接收取消连麦信息
     */
    public void receiveCancel(long messageId, int status) {
        // The CRM status becomes the reject reason. handleRejectCall also sends a refusal for this
        // message, and the reset afterwards clears channelName and callData, which
        // handleRejectCall leaves in place.
        WidgetLog.INSTANCE.i("[视频通话]：CRM发出通知取消连麦，status=" + status);
        // 对方取消或超时等情况都需要同步取消UI
        handleRejectCall(messageId, status, 0);
        resetCallData();
    }

    /**
     * 执行权限检查
     */
    private void performPermissionCheck() {
        // Only the granted and denied outcomes send an event, with context_authorizeResult "0" or
        // "1"; the other callbacks do nothing.
        permissionManager.performInitialPermissionCheck(new VideoCallPermissionManager.VideoCallPermissionCallback() {
            @Override
            public void onPermissionCheckCompleted() {
            }

            @Override
            public void onPermissionGranted() {
                WidgetLog.INSTANCE.i("[视频通话]：权限检查通过");
                Map<String, String> trackParams = createPermissionEventParams("0");
                reportTrackEvent("learning_class_video_calling", trackParams);
            }

            @Override
            public void onPermissionDenied(String reason) {
                WidgetLog.INSTANCE.e("[视频通话]：权限检查失败：" + reason);
                Map<String, String> trackParams = createPermissionEventParams("1");
                reportTrackEvent("learning_class_video_calling", trackParams);
            }

            @Override
            public void onShowPermissionGuide(boolean needCamera, boolean needMic) {
            }

            @Override
            public void onPermissionRequestTriggered(String[] deniedPermissions) {
            }
        });
    }

    /**
     * 显示来电界面
     */
    private void showIncomingCall() {
        // The view gets the live callData map, so it must be filled before show.
        if (videoChatView != null) {
            videoChatView.setData(callData);
            videoChatView.show();
        }
        playIncomingCallAudio();
    }

    /**
     * 用户接听通话
     */
    public void handleAcceptCall() {
        WidgetLog.INSTANCE.i("[视频通话]：用户接听通话");
        // The timeout stops before the token request, so it cannot hang up while the request and
        // join are in progress.
        stopCallTimeoutTimer();
        stopIncomingCallAudio();
        // 1. 请求HTTP接口获取token
        requestVideoToken(callData.get("channel"), new RequestCallBack<AgoraTokenBean>() {
            @Override
            public void onSuccess(AgoraTokenBean t) {
                // A null body is sent to onFailed with code -1, which becomes onJoinChannelFail(3,
                // -1) and hangs up with failReason 6.
                if (t == null) {
                    onFailed(-1, "返回值为空");
                    return;
                }
                WidgetLog.INSTANCE.i("[视频通话]：Token获取成功");
                // 2. 初始化声网（如果还未初始化）
                if (!isAgoraInitialized && agoraRtcManager != null) {
                    // The appId comes from the token reply, so the engine can start here even if
                    // initAgora never succeeded.
                    agoraRtcManager.preInitializeWithAppId(t.appId);
                    isAgoraInitialized = true;
                    WidgetLog.INSTANCE.i("[视频通话]：声网引擎初始化成功");
                }
                // 3. 加入频道
                joinChannel(t.appId, t.token);
            }

            @Override
            public void onFailed(int code, String msg) {
                WidgetLog.INSTANCE.e("[视频通话]：Token获取失败，code=" + code +", msg=" + msg);
                // Token failures run their hang-up through the main-thread handler.
                handler.post(() -> onJoinChannelFail(3, code));
            }
        });
    }

    /**
     * 用户拒绝通话
     */
    public void handleRejectCall(int reason, int code) {
        // Uses the stored messageId, so it must be called before any reset zeroes it.
        handleRejectCall(messageId, reason, code);
    }

    /**
     * reportCallResult reads the messageId field, not this parameter, so the field is zeroed only
     * at the very end.
     */
    public void handleRejectCall(long messageId, int reason, int code) {
        WidgetLog.INSTANCE.i("[视频通话]：拒绝通话，原因：" + reason);

        // 1. 停止通话超时定时器与音效
        stopCallTimeoutTimer();

        stopIncomingCallAudio();
        playHangUpAudio();

        // 2. 显示Toast提示
        String toastMessage = getRejectMessage(reason);
        // Every reason maps to a text key; the empty check only skips the toast when that key has
        // no text.
        if (!TextUtils.isEmpty(toastMessage)) {
            ToastHelper.getInstance().show(context, toastMessage);
        }

        // 3. 发送拒绝请求
        IMHelper.getInstance().requestRefuseCall("video", messageId, reason, code);

        // 4. 上报拒绝请求回调
        reportCallResult(reason, code);

        // 5. 隐藏界面
        if (videoChatView != null) {
            videoChatView.hide();
        }

        // 6. 请求退出频道
        if (agoraRtcManager != null) {
            agoraRtcManager.leaveChannel();
        }

        // Only the id and the active flag are cleared here; channelName and callData stay until
        // resetCallData.
        this.messageId = 0;
        isCallActive = false;
    }

    /**
     * 初始化声网
     */
    private void initAgora() {
        // Returns at once if the engine is already up. Otherwise it asks the token endpoint for an
        // appId and, on failure, posts itself again 3000 ms later, repeating until it succeeds or
        // release removes the retry.
        if (isAgoraInitialized) return;
        WidgetLog.INSTANCE.i("[视频通话]：开始获取AppId");

        // 请求AppId（使用空参数）
        requestAppId(new RequestCallBack<AgoraTokenBean>() {
            @Override
            public void onSuccess(AgoraTokenBean t) {
                if (t == null) {
                    onFailed(-1, "返回值为空");
                    return;
                }
                WidgetLog.INSTANCE.i("[视频通话]：appId获取成功，准备初始化 AppId=" + t.appId);
                // 使用获取到的AppId初始化声网引擎
                if (agoraRtcManager != null) {
                    agoraRtcManager.preInitializeWithAppId(t.appId);
                    isAgoraInitialized = true;
                    WidgetLog.INSTANCE.i("[视频通话]：声网引擎初始化成功");
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                WidgetLog.INSTANCE.e("[视频通话]：获取AppId失败，code=" + code + ", msg=" + msg);
                // 3秒后重试
                handler.postDelayed(initAgoraRetryRunnable, 3000);
            }
        });
    }

    /**
     * 启动通话超时计时器
     */
    private void startCallTimeoutTimer() {
        // Clearing any previous timer first keeps at most one timeout pending. reason 8 falls to
        // the default "ended" text in getRejectMessage.
        stopCallTimeoutTimer(); // 先停止之前的计时器

        callTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                WidgetLog.INSTANCE.i("[视频通话]：通话超时，自动挂断");
                handleRejectCall(messageId, 8, 0);
            }
        };

        handler.postDelayed(callTimeoutRunnable, CALL_TIMEOUT_DURATION);
        WidgetLog.INSTANCE.i("[视频通话]：启动超时计时器，60秒后自动挂断");
    }

    /**
     * 停止通话超时计时器
     */
    private void stopCallTimeoutTimer() {
        // Nulling the field makes repeated stops harmless.
        if (callTimeoutRunnable != null) {
            handler.removeCallbacks(callTimeoutRunnable);
            callTimeoutRunnable = null;
            WidgetLog.INSTANCE.i("[视频通话]：停止超时计时器");
        }
    }

    /**
     * 请求AppId（使用空参数）
     */
    private void requestAppId(RequestCallBack<AgoraTokenBean> callBack) {
        // 使用空参数请求以获取AppId
        requestVideoToken("", callBack);
    }

    /**
     * 请求HTTP接口getToken
     */
    private void requestVideoToken(String channel, RequestCallBack<AgoraTokenBean> callBack) {
        // authorization carries the userToken from callData, and userId is the parsed int from
        // getUserId, so it is 0 when unparsable.
        HashMap<String, Object> map = new HashMap<>();
        map.put("appName", "video");
        map.put("userId", getUserId());
        map.put("channel", channel);
        map.put("authorization", callData.get("userToken"));
        // 日志中不输出用户token
        HashMap<String, Object> logMap = new HashMap<>(map);
        // The log copy drops only the authorization entry; the request still sends it.
        logMap.remove("authorization");
        WidgetLog.INSTANCE.i("[视频通话]：请求v1/rtc/token,jsonBody=" + logMap.toString());
        HttpsRequestHelper.getInstance().post(HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/rtc/token", map, AgoraTokenBean.class,
                callBack);
    }

    /**
     * 加入频道
     */
    private void joinChannel(String appId, String token) {
        if (isAgoraInitialized && agoraRtcManager != null) {
            // Joins with the channelName field and the parsed userId; if the engine is not ready,
            // the call is failed as type 1, which becomes failReason 7.
            agoraRtcManager.initializeRtcEngine(appId, token, channelName, getUserId());
        } else {
            WidgetLog.INSTANCE.e("[视频通话]：声网引擎未初始化或agoraRtcManager为null");
            onJoinChannelFail(1, -1);
        }
    }

    /**
     * Called from three places: joinChannel (type 1), onError (type 2) and token failure (type 3).
     * For example, a token failure with code 500 ends as handleRejectCall(messageId, 6, 500).
     */
    private void onJoinChannelFail(int type, int code) {
        WidgetLog.INSTANCE.e("[视频通话]：加入频道失败，type=" + type + ", errorCode=" + code);
        // type: 1-引擎未初始化, 2-声网错误, 3-获取token失败
        int failReason;
        if (type == 1) {
            failReason = 7;
        } else if (type == 2) {
            failReason = 5;
        } else {
            failReason = 6;
        }

        // onError reaches here straight from the Agora callback, so the hang-up is posted to the
        // main thread rather than run inline, through the handler as the view may be released.
        // failReason can be captured by the inner class because each branch assigns it exactly
        // once. The mapping is type 1 to 7, type 2 to 5,
        // and anything else (type 3) to 6.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleRejectCall(messageId, failReason, code);
            }
        });
    }

    /**
     * 解析userId，失败时返回0
     */
    private int getUserId() {
        // A missing or non-numeric userId makes Integer.parseInt throw, so the result is 0. For
        // example, "12345" gives 12345 and "abc" gives 0.
        try {
            return Integer.parseInt(callData.get("userId"));
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[视频通话]：获取userId失败");
            return 0;
        }
    }

    /**
     * 播放来电音效
     */
    private void playIncomingCallAudio() {
        try {
            // The player is rebuilt if release nulled it. reset clears any earlier source before
            // the asset is opened; errors are only logged.
            if (audioPlayer == null) {
                audioPlayer = new HTAudioPlayer(context);
                WidgetLog.INSTANCE.i("[视频通话]：重新创建audioPlayer");
            }

            audioPlayer.reset();
            audioPlayer.setPlayWhenReady(true);
            AssetFileDescriptor afd = context.getAssets().openFd("audio_connect_calling.mp3");
            audioPlayer.playAudio(afd);
            // Looping is turned on after playback starts, and the ringtone keeps playing until
            // stopIncomingCallAudio.
            audioPlayer.setLoop(true);
            WidgetLog.INSTANCE.i("[视频通话]：开始播放来电音效");
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[视频通话]：播放来电音效失败，" + e.getMessage());
        }
    }

    /**
     * 停止来电音效并重置audioPlayer
     */
    private void stopIncomingCallAudio() {
        try {
            if (audioPlayer != null) {
                // stop then reset, so the next playIncomingCallAudio starts from a clean player.
                audioPlayer.stop();
                audioPlayer.reset();
                WidgetLog.INSTANCE.i("[视频通话]：停止来电音效");
            }
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[视频通话]：停止来电音效失败，" + e.getMessage());
        }
    }

    /**
     * 播放挂断音效
     */
    private void playHangUpAudio() {
        try {
            // A new player is made for each hang-up, so stopping the ringtone player just before
            // does not cut off this sound.
            HTAudioPlayer hangUpAudioPlayer = new HTAudioPlayer(context);
            hangUpAudioPlayer.setPlayWhenReady(true);
            AssetFileDescriptor afd = context.getAssets().openFd("audio_connect_refuse.mp3");
            hangUpAudioPlayer.playAudio(afd);
            WidgetLog.INSTANCE.i("[视频通话]：播放挂断音效");
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[视频通话]：播放挂断音效失败，" + e.getMessage());
        }
    }


    /**
     * 获取拒绝通话的Toast消息
     */
    private String getRejectMessage(int reason) {
        // Only reason 1 and reason 4 have their own text. Reason 4 shows the user-cancel text
        // before the call is connected and the ended text once it is active. Every other reason,
        // including 6, 7 and 8, shows the ended text.
        switch (reason) {
            case 1:
                return ViewTextManage.getInstance().getText("w_call_reject_reason_peer_cancel");
            case 2:
                return ViewTextManage.getInstance().getText("w_call_reject_reason_ended");
            case 3:
                return ViewTextManage.getInstance().getText("w_call_reject_reason_ended");
            case 4:
                return isCallActive ? ViewTextManage.getInstance().getText("w_call_reject_reason_ended") : ViewTextManage.getInstance().getText("w_call_reject_reason_user_cancel");
            case 5:
                return ViewTextManage.getInstance().getText("w_call_reject_reason_ended");
            default:
                return ViewTextManage.getInstance().getText("w_call_reject_reason_ended");
        }
    }

    private Map<String, String> createPermissionEventParams(String permissionStatus) {
        Map<String, String> params = new HashMap<>();
        // "0" means granted and "1" means denied, as passed from performPermissionCheck.
        params.put("context_authorizeResult", permissionStatus);
        return params;
    }

    /**
     * The first argument goes out as type and the second as failReason, so handleRejectCall's
     * (reason, code) arrives as (type, failReason).
     */
    private void reportCallResult(int code, int reason) {
        if (businessCallback != null) {
            businessCallback.onCallResult(messageId, code, reason);
        }
    }

    private void reportTrackEvent(String event, Map<String, String> params) {
        if (businessCallback != null) {
            if (params != null) {
                // Adds channel to the caller's map in place when a channel is known; nothing is
                // sent when no callback is set.
                if (!TextUtils.isEmpty(channelName)) {
                    params.put("channel", channelName);
                }
            }
            businessCallback.onTrackEvent(event, params);
        }
    }

    private Map<String, String> createRejectEventParams(int reason) {
        Map<String, String> params = new HashMap<>();
        // contactStatus is "0" only for reason 4; every other reason gives "1".
        params.put("contactStatus", reason == 4 ? "0" : "1");
        params.put("context_failReason", String.valueOf(reason));
        return params;
    }

    public VideoCallPermissionManager getPermissionManager() {
        return permissionManager;
    }

    public AgoraRtcManager getAgoraRtcManager() {
        return agoraRtcManager;
    }

    /**
     * 重置通话数据
     */
    private void resetCallData() {
        // Clears per-call state and the UI but leaves the engine and isAgoraInitialized alone, so
        // a later call can reuse the engine.
        messageId = 0;
        channelName = null;
        callData.clear();
        isCallActive = false;
        stopCallTimeoutTimer();
        if (videoChatView != null) {
            videoChatView.hide();
        }
        stopIncomingCallAudio();
    }

    /**
     * 是否正在通话中
     */
    public boolean isCallActive() {
        return isCallActive;
    }

    public void release() {
        WidgetLog.INSTANCE.i("[视频通话]：释放资源");
        // The report has to come before resetCallData, because reportCallResult reads messageId,
        // which the reset sets to 0.
        if (messageId > 0 && isCallActive) {
            Map<String, String> trackParams = new HashMap<>();
            trackParams.put("contactStatus", "0");
            trackParams.put("context_failReason", "9");
            reportTrackEvent("learning_class_video_reject", trackParams);
            reportCallResult(1, 9);
        }
        resetCallData();
        if (initAgoraRetryRunnable != null) {
            // Cancels a pending appId retry so it cannot call initAgora after the engine is
            // destroyed.
            handler.removeCallbacks(initAgoraRetryRunnable);
        }
        stopCallTimeoutTimer();
        isAgoraInitialized = false;
        if (agoraRtcManager != null) {
            agoraRtcManager.destroy();
            agoraRtcManager = null;
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer = null;
        }

        if (videoChatView != null) {
            videoChatView.destroy();
            videoChatView = null;
        }

        // After this point the view, engine and callbacks are gone; only the audio player is
        // rebuilt on demand by playIncomingCallAudio.
        permissionManager = null;
        businessCallback = null;
    }
}
