/*
 * Drives one incoming teacher call at a time, audio or video, from ringing to hang-up. receiveCall
 * stores the channel and messageId, rings, shows the incoming view and checks permissions.
 * Accepting (handleAcceptCall for video, viewCallback.onAgreeCall for audio) calls requestToken,
 * whose success starts the Agora engine and joins the channel; from then on eventHandler drives
 * the views and the caller's CallCallback. Every failure goes through onJoinChannelFail, and every
 * ending through endCall, which leaves the channel, releases the engine and calls resetData. A
 * nonzero messageId marks a call in progress, and initAgora must supply a numeric userId before
 * any call is accepted.
 */
package com.garvabex.widget.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvabex.media.audio.DefaultAudioPlayerListener;
import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.callback.CallCallback;
import com.garvabex.widget.call.callback.CallViewCallback;
import com.garvabex.widget.call.request.bean.AgoraTokenBean;
import com.garvabex.widget.call.request.model.CallTokenModel;
import com.garvabex.widget.call.video.VideoCallPermissionManager;
import com.garvabex.widget.call.video.VideoChatView;
import com.garvabex.widget.call.view.CallConnectView;
import com.garvabex.widget.call.view.CallIncomingView;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.permission.PermissionChecker;
import com.garvabex.widget.unity.AutoSizeAdapter;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.util.ToastHelper;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import java.util.HashMap;
import java.util.Map;

public class CallManage {
    // 常量定义
    private final String PERMISSION = Manifest.permission.RECORD_AUDIO;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True from a successful channel join until onLeaveChannel, the only place that clears it. It
     * blocks handleAcceptCall and changes the wording for reason 4 in getRejectMessage; resetData
     * does not touch it.
     */
    private boolean isCallActive = false;

    // 私有变量定义
    private long messageId;
    /**
     * Created on the first token request and reused for every later one.
     */
    private CallTokenModel tokenModel;
    private String channelName;
    private Context mContext;

    private Intent initService;
    /**
     * Shared with callConnectView and used for the looping ringtone. release destroys and nulls
     * it, and playIncomingCallAudio creates a new one if it is null.
     */
    private HTAudioPlayer audioPlayer;
    private CallIncomingView callIncomingView;
    private CallConnectView callConnectView;

    private CallType currentCallType; // 当前通话类型
    private CallCallback callCallback; // 回调

    /**
     * Opened from the assets on the first ring that succeeds and kept for later rings.
     */
    private AssetFileDescriptor sound_call_income;

    // 视频通话相关变量
    private VideoChatView videoChatView; // 视频通话界面
    private VideoCallPermissionManager permissionManager; //权限管理
    /**
     * Set only by initAgora. requestToken sends userId and userToken, and joinChannelWithToken
     * parses userId with Integer.parseInt, so it must be a decimal int string before a call is
     * accepted.
     */
    private String userId; // 用户ID
    private String userToken; // 用户Token

    /**
     * Set when handleAcceptCall starts an accept so that a repeated tap is ignored; endCall and
     * resetData clear it.
     */
    private boolean isAcceptingCall = false; // 防止重复处理接听请求

    /**
     * 枚举状态
     */
    // 拨打电话类型
    public enum CallType {
        AUDIO,
        VIDEO
    }

    /**
     * Builds both audio views around one player and one viewCallback, adapts them to the screen
     * and links the video view back to this manager. The Agora engine is not touched until a token
     * arrives.
     */
    public CallManage(Context context) {
        this.mContext = context;
        WidgetLog.INSTANCE.i("CallManage init");

        audioPlayer = new HTAudioPlayer(context);
        callIncomingView = new CallIncomingView(context);
        // viewCallback is a field with an initializer, so Java has already assigned it before this
        // constructor body runs, and the views receive a non-null callback.
        callIncomingView.setOnCallViewCallback(viewCallback);

        callConnectView = new CallConnectView(context, audioPlayer);
        callConnectView.setOnCallViewCallback(viewCallback);

        // 屏幕适配
        AutoSizeAdapter.getInstance().adaptView(callIncomingView);
        AutoSizeAdapter.getInstance().adaptView(callConnectView);

        videoChatView = new VideoChatView(context);
        videoChatView.setCallManage(this);

        // 初始化权限管理器
        permissionManager = new VideoCallPermissionManager(context);
    }

    /**
     * 初始化声网引擎（使用已保存的用户信息）
     *
     * @param userId    用户ID
     * @param userToken 用户token
     */
    public void initAgora(String userId, String userToken) {
        // 保存用户信息，供后续使用
        this.userId = userId;
        // Only stores the credentials. The engine is created later in initAgoraEngine because the
        // appId arrives with the token response.
        this.userToken = userToken;

        WidgetLog.INSTANCE.i("[连麦] 保存用户信息，延迟初始化声网引擎");
    }

    /**
     * 使用appId初始化声网引擎（在获取Token时使用）
     * @param tokenBean 包含appId的Token信息
     */
    private void initAgoraEngine(AgoraTokenBean tokenBean) {
        // With an empty appId the engine is not started and no join happens; the call ends as
        // an engine that could not start (reason 7).
        if (TextUtils.isEmpty(tokenBean.appId)) {
            WidgetLog.INSTANCE.i("[连麦] tokenBean为空，获取AppId失败");
            onJoinChannelFail(1, -1);
            return;
        }
        WidgetLog.INSTANCE.i("[连麦] 使用tokenBean中的appId初始化声网引擎");
        // Each accepted call builds a fresh config and engine, and endCall releases it again, so
        // the per-call order is init, join, leave, release.
        RtcEngineConfig config = AgoraHelper.getDefaultEngineConfig(mContext, tokenBean.appId);
        AgoraHelper.getInstance().initEngine(config);

        WidgetLog.INSTANCE.i("[连麦] 引擎初始化完成，开始加入频道");
        joinChannelWithToken(tokenBean);
    }

    /**
     * 使用token加入频道
     * @param tokenBean 包含token和appId的信息
     */
    private void joinChannelWithToken(AgoraTokenBean tokenBean) {
        // Registered before joining so the join-success callback cannot be missed. onLeaveChannel
        // removes it again, which is why it is added again on every join.
        AgoraHelper.getInstance().addEventHandler(eventHandler);

        // 根据通话类型加入频道
        boolean isVideoCall = (currentCallType == CallType.VIDEO);
        // For example, a userId of "12345" joins as uid 12345. A null or non-numeric userId makes
        // parseInt throw NumberFormatException here.
        int result = AgoraHelper.getInstance().joinChannel(isVideoCall, tokenBean.token, channelName, Integer.parseInt(userId));

        // The SDK returns 0 on success and a negative code on failure. Math.abs turns, for
        // example, -2 into 2 for getErrorDescription, and the failure is passed on as type 3,
        // which maps to reason 6.
        if (result != 0) {
            NativeHelper.getInstance().runUIThread(() -> {
                ToastHelper.getInstance().show(mContext, RtcEngine.getErrorDescription(Math.abs(result)));
            });
            WidgetLog.INSTANCE.i("[连麦] 错误信息:" + RtcEngine.getErrorDescription(Math.abs(result)));

            onJoinChannelFail(3, result);
        }
    }

    /**
     * 重置数据
     */
    private void resetData() {
        WidgetLog.INSTANCE.i("[连麦] 重置数据");
        // Zeroing messageId is what makes isCallInProgress return false. Clearing isAcceptingCall
        // lets the next call be accepted.
        messageId = 0;
        isAcceptingCall = false;
        if (callIncomingView != null) {
            callIncomingView.closeView();
        }
        if (callConnectView != null) {
            callConnectView.closeView();
        }
        if (videoChatView != null) {
            videoChatView.hide();
        }
        if (audioPlayer != null) {
            audioPlayer.reset();
        }
        // resetData leaves channelName, currentCallType and the Agora engine as they are;
        // receiveCall overwrites the first two for the next call.
        stopIncomingCallAudio();
    }

    /**
     * 结束通话：上报埋点，离开频道并释放声网引擎
     */
    private void endCall(String contactStatus, String failReason) {
        // Callers pass contactStatus "1" for a refusal or failure and "0" for the user's own
        // hang-up, along with the numeric reason as text; for example, onHangUpCall calls
        // endCall("0", "4").
        WidgetLog.INSTANCE.i("[连麦] 通话结束，释放声网资源");
        isAcceptingCall = false;
        Map<String, String> map = new HashMap<>();
        map.put("context_contactStatus", contactStatus);
        map.put("context_failReason", failReason);
        trackEvent("u3d_class_assist_reject", map);
        // The channel is left before the engine is released, and only then are the views and the
        // player reset.
        AgoraHelper.getInstance().leaveChannel();
        AgoraHelper.getInstance().releaseEngine();
        resetData();
    }

    /**
     * Final teardown. If a call is still pending, it is reported as refused with reason 9; then
     * the views, player, event handler, service and engine are released. Afterwards
     * callIncomingView and callConnectView are null, and the code that uses them checks for null
     * first.
     */
    public void release() {
        WidgetLog.INSTANCE.i("[连麦] 释放资源");

        // trackEvent still reports here because callCallback is cleared only later, inside the
        // posted runnable.
        if (messageId > 0) {
            Map<String, String> map = new HashMap<>();
            map.put("context_contactStatus", "0");
            map.put("context_failReason", "0");
            trackEvent("u3d_class_assist_reject", map);

            // Read now: resetData below clears messageId before a posted report would run.
            long refusedMessageId = messageId;
            NativeHelper.getInstance().runUIThread(() -> {
                if (callCallback != null) {
                    String type = currentCallType == CallType.AUDIO ? "audio" : "video";
                    callCallback.onRefuseCall(type, refusedMessageId, 9, 0);
                }
                // Cleared after the refusal has been delivered. Later trackEvent calls and
                // callback calls do nothing until setCallback is called again.
                callCallback = null;
            });
        }

        isAcceptingCall = false;
        resetData();

        AutoSizeAdapter.getInstance().cancelAdapt(callIncomingView);
        AutoSizeAdapter.getInstance().cancelAdapt(callConnectView);
        callIncomingView = null;
        callConnectView = null;

        if (audioPlayer != null){
            audioPlayer.onDestroy();
            audioPlayer = null;
        }
        if (eventHandler != null) {
            AgoraHelper.getInstance().removeEventHandler(eventHandler);
            eventHandler = null;
        }
        if (initService != null) {
            mContext.stopService(initService);
            initService = null;
        }
        // Released even when no call was active.
        AgoraHelper.getInstance().releaseEngine();
    }

    /**
     * 当前是否正在通话
     */
    public boolean isCallInProgress() {
        // Nonzero from receiveCall until resetData, so a call that is ringing but not yet accepted
        // also counts.
        return messageId != 0l;
    }

    /**
     * Without a callback, trackEvent drops every report and no call results are delivered
     * anywhere.
     */
    public void setCallback(CallCallback callCallback) {
        this.callCallback = callCallback;
    }

    /**
     * 接收连麦信息
     * @param activity  活动上下文
     * @param messageId 消息ID
     * @param teacherName 教师名称
     * @param teacherAvatar 教师头像URL
     */
    public void receiveCall(Activity activity, long messageId,String teacherName, String teacherAvatar, String channelName, CallType callType) {
        // onReceiveCall fires before resetData, so the callback hears of the new call before the
        // previous call's views are closed.
        WidgetLog.INSTANCE.i("[连麦] 接收到连麦请求,callType=" + callType);
        if (callCallback != null) {
            callCallback.onReceiveCall();
        }

       // 重置数据，避免数据混乱
        resetData();

        // These must be set after resetData, which zeroes messageId; setting them first would lose
        // the new id.
        this.channelName = channelName;
        this.messageId = messageId;
        currentCallType = callType;

        // 播放来电音效
        playIncomingCallAudio();

        // For video, permission handling is handed to permissionManager, whose callbacks here only
        // send analytics. For audio, the microphone is checked directly and the consent dialog may
        // be shown.
        if (callType == CallType.VIDEO) {
            // 显示视频通话界面
            if (videoChatView != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("teacherName", teacherName);
                params.put("teacherAvatar", teacherAvatar);
                videoChatView.setData(params);
                videoChatView.show();
            }

            // 进行权限检测
            permissionManager.performInitialPermissionCheck(new VideoCallPermissionManager.VideoCallPermissionCallback() {
                // authorizeResult "0" is sent when the check passes and "1" when it fails, the
                // same values the audio branch below uses.
                @Override
                public void onPermissionGranted() {
                    WidgetLog.INSTANCE.i("[连麦] 视频权限检查通过");
                    Map<String, String> map = new HashMap<>();
                    map.put("context_authorizeResult", "0");
                    trackEvent("u3d_class_assist_calling", map);
                }

                @Override
                public void onPermissionDenied(String reason) {
                    WidgetLog.INSTANCE.e("[连麦] 视频权限检查失败：" + reason);
                    Map<String, String> map = new HashMap<>();
                    map.put("context_authorizeResult", "1");
                    trackEvent("u3d_class_assist_calling", map);
                }

                // The video branch reports popupType "0" when a system request is triggered and
                // "2" when the settings guide is shown.
                @Override
                public void onPermissionRequestTriggered(String[] permissions) {
                    Map<String, String> map = new HashMap<>();
                    map.put("context_popupType", "0");
                    trackEvent("u3d_class_assist_authority", map);

                }

                @Override
                public void onShowPermissionGuide(boolean needCamera, boolean needAudio) {
                    Map<String, String> map = new HashMap<>();
                    map.put("context_popupType", "2");
                    trackEvent("u3d_class_assist_authority", map);
                }

                @Override
                public void onPermissionCheckCompleted() {
                }
            });

        }else {
            // 显示来电界面（语音通话）
            if (callIncomingView != null) {
                callIncomingView.showView(teacherName);
            }

            // 检测录音权限
            int recordPermission = ContextCompat.checkSelfPermission(mContext, PERMISSION);
            Map<String, String> map = new HashMap<>();
            // When the microphone is missing, the ringtone and the incoming view are already
            // running. If the activity is null, showPermission returns without a dialog, but
            // authorizeResult "1" is still reported.
            if(recordPermission != PackageManager.PERMISSION_GRANTED) {
                map.put("context_authorizeResult", "1");
                showPermission(activity);
            } else {
                map.put("context_authorizeResult", "0");
                WidgetLog.INSTANCE.i("[连麦] 录音权限已授权");
            }
            trackEvent("u3d_class_assist_calling", map);
        }
    }


    /**
     * 处理接听通话
     */
    public void handleAcceptCall() {
        // isAcceptingCall stops a repeated accept while the token and join are still pending, and
        // isCallActive stops one after the join has succeeded.
        if (isAcceptingCall || isCallActive) {
            WidgetLog.INSTANCE.i("[连麦] 通话接听被忽略 - 已经在处理或激活状态");
            return;
        }

        isAcceptingCall = true;
        WidgetLog.INSTANCE.i("[连麦] 开始处理通话接听，设置状态标志");

        // Only video calls proceed here; the audio views accept through viewCallback.onAgreeCall
        // instead.
        if (currentCallType == CallType.VIDEO) {
            WidgetLog.INSTANCE.i("[连麦]：用户接听视频通话");
            stopIncomingCallAudio();
            requestToken();
        }else {
            WidgetLog.INSTANCE.i("[连麦]：当前通话类型错误");
        }
    }

    /**
     * 拒绝通话
     * @param failReason 拒绝原因
     * @param errorCode  错误码
     */
    public void handleRejectCall(int failReason, int errorCode) {
        // Handles endings that come from outside the views, including onUserOffline. It stops the
        // ring, plays the hang-up sound and shows a toast before reporting.
        WidgetLog.INSTANCE.i("[连麦]：结束通话，原因：" + failReason);
        stopIncomingCallAudio();
        playHangUpCall();

        String msg = getRejectMessage(failReason);
        if (!TextUtils.isEmpty(msg)) {
            ToastHelper.getInstance().show(mContext, msg);
        }

        // messageId is read before endCall clears it, so the callback gets this call's id. For
        // example, onUserOffline calls handleRejectCall(1, 0), which shows the peer-cancel toast
        // and calls onRefuseCall(type, id, 1, 0).
        if (callCallback != null) {
            String callTypeName = currentCallType == CallType.AUDIO ? "audio" : "video";
            callCallback.onRefuseCall(callTypeName, messageId, failReason, errorCode);
        }

        // endCall's resetData hides the video view as well; here it is hidden before the analytics
        // report and the engine release.
        if (currentCallType == CallType.VIDEO && videoChatView != null) {
            videoChatView.hide();
        }

        // contactStatus is "1" for every reason passed in, including 4.
        endCall("1", String.valueOf(failReason));
    }

    /**
     * 获取拒绝原因提示
     * @param failReason 拒绝原因码
     * @return 提示信息
     */
    private String getRejectMessage(int failReason) {
        // Reason 4 gets the "ended" text once the channel has been joined and the user-cancel text
        // before that. Any other code, such as 5 or 7, gets the generic "ended" text.
        // handleRejectCall shows the text only when it is not empty.
        switch (failReason) {
            case 1: // 对方主动挂断
                return ViewTextManage.getInstance().getText("w_call_reject_reason_peer_cancel");
            case 4: // 用户操作
                // 如果通话已经开始则提示挂断，否则用户手动拒绝
                return isCallActive ?
                        ViewTextManage.getInstance().getText("w_call_reject_reason_ended") :
                        ViewTextManage.getInstance().getText("w_call_reject_reason_user_cancel");
            default:
                return ViewTextManage.getInstance().getText("w_call_reject_reason_ended");
        }
    }

    /**
     * 获取权限管理器实例
     * @return VideoCallPermissionManager 实例
     */
    public VideoCallPermissionManager getPermissionManager() {
        return permissionManager;
    }

    /**
     * A remote cancellation takes the same route as a refusal from the views: peer-cancel toast,
     * onRefuseCall with the given status, hang-up sound and endCall("1", status).
     */
    public void receiveCancel(int status) {
        WidgetLog.INSTANCE.i("[连麦] CRM发出通知取消连麦");
        if (viewCallback != null) {
            viewCallback.onRefuseCall(status);
        }
    }

    private void showIncomingView() {
        // Only logs when the engine reports that it is still connecting; it changes no state and
        // shows nothing.
        int state = AgoraHelper.getInstance().getConnectionState();
        if (state == Constants.CONNECTION_STATE_CONNECTING) {
            WidgetLog.INSTANCE.i("[连麦] 当前正在连接中,状态码:" + AgoraHelper.getInstance().getConnectionState());
        }
    }

    /**
     * 录音权限被拒绝,引导用户授权开启录音权限
     */
    private void showPermission(Activity activity) {

        // With a null activity no dialog appears, and the call keeps ringing without a microphone
        // prompt.
        if (activity == null) {
            return;
        }
        WidgetLog.INSTANCE.i("[连麦] 录音权限未授权");
        Map<String, String> params = new HashMap<>();
        params.put("context_popupType", "1");
        trackEvent("u3d_class_assist_authority", params);

        // Confirm asks the system for the permission. Cancel ends the call as refusal 3 through
        // viewCallback and closes the incoming view.
        CommonDialogView dialogView = new CommonDialogView(activity);
        dialogView.setTitle("权限申请");
        dialogView.setContent("请允许我们获取你的麦克风权限\n来保证通话顺利进行");
        dialogView.setCancelText("拒绝");
        dialogView.setConfirmText("允许");

        dialogView.setDialogCallback(new CommonDialogView.DialogCallback() {
            @Override
            public void onConfirm() {
                if (activity == null) {
                    return;
                }
                WidgetLog.INSTANCE.i("[连麦] 用户同意获取录音权限");
                Map<String, String> params = new HashMap<>();
                params.put("context_popupType", "0");
                params.put("context_authorizeResult", "0");
                trackEvent("u3d_class_assist_authority", params);
                requestPermission(activity);
            }

            @Override
            public void onCancel() {
                WidgetLog.INSTANCE.i("[连麦] 用户拒绝获取录音权限");
                Map<String, String> params = new HashMap<>();
                params.put("context_popupType", "1");
                params.put("context_authorizeResult", "1");
                trackEvent("u3d_class_assist_authorityClick", params);
                // Refusal 3 follows the same path as a peer cancel, including that path's
                // peer-cancel toast, hang-up sound and endCall.
                if (viewCallback != null) {
                    viewCallback.onRefuseCall(3);
                }
                if (callIncomingView != null) {
                    callIncomingView.closeView();
                }
            }
        });
        dialogView.setPosition(-1, -1);
        dialogView.show();
    }

    /**
     * 申请系统录音权限
     */
    private void requestPermission(Activity activity) {
        // Only isAllow decides the branch; the granted and denied lists are not read.
        PermissionChecker checker = new PermissionChecker(activity);
        // 检测权限设置
        checker.request((isAllow, grantedPermissions, deniedPermissions) -> {
            if (isAllow) {
                Map<String, String> params = new HashMap<>();
                params.put("context_popupType", "0");
                params.put("context_authorizeResult", "0");
                trackEvent("u3d_class_assist_authorityClick", params);
                WidgetLog.INSTANCE.i("[连麦] 用户同意系统录音权限");

            } else {
                Map<String, String> params = new HashMap<>();
                params.put("context_popupType", "0");
                params.put("context_authorizeResult", "1");
                trackEvent("u3d_class_assist_authorityClick", params);

                // After a denial the call also ends as refusal 3, whether or not the settings
                // dialog appears.
                isRefusePermanent(activity);
                if (viewCallback != null) {
                    viewCallback.onRefuseCall(3);
                }
                if (callIncomingView != null) {
                    callIncomingView.closeView();
                }
            }
        }, PERMISSION);
    }

    /**
     * 底层数据上报
     *
     * @param eventName 事件名称
     * @param params    埋点参数
     */
    private void trackEvent(String eventName, Map<String, String> params){
        // Reports are dropped when no callback is set. params is changed in place: the phone type
        // and channel are added only when channelName is not empty. For example, {context_state=0}
        // on a video call in channel "c1" gains context_phoneType=video and context_channel=c1.
        if (callCallback != null) {
            if (params != null && !TextUtils.isEmpty(channelName)) {
                params.put("context_phoneType", currentCallType == CallType.VIDEO ? "video" : "audio");
                params.put("context_channel", channelName);
            }
            Log.d("CallManage", "上报埋点: eventName：" + eventName + " params：" + params.toString());
            callCallback.onTrackEvent(eventName, params);
        }
    }

    /**
     * 录音权限被拒绝,引导用户授权开启录音权限
     */
    private void isRefusePermanent(Activity activity) {
        // Right after a denial, Android returns false here when the user has chosen not to be
        // asked again, so only then is the settings dialog shown. A true result means a plain
        // denial, and nothing more is shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION)) {
            WidgetLog.INSTANCE.i("[连麦] 用户拒绝系统录音权限");
            return;
        }
        WidgetLog.INSTANCE.i("[连麦] 用户永久拒绝系统录音权限,需要二次提示用户");
        CommonDialogView commonDialogView = new CommonDialogView(activity);
        commonDialogView.setTitle("权限申请");
        commonDialogView.setContent("为了确保与对方的通话效果\n请去 设置-麦克风 开启权限");
        commonDialogView.setCancelText("取消");
        commonDialogView.setConfirmText("去设置");
        commonDialogView.setDialogCallback(new CommonDialogView.DialogCallback() {
            @Override
            public void onConfirm() {
                if (activity == null) {
                    return;
                }
                // Opens the system app-details page for this package, where the microphone
                // permission can be switched on by hand.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);

            }

            @Override
            public void onCancel() {

            }
        });
        commonDialogView.setPosition(-1, -1);
        commonDialogView.show();
    }



    /**
     * 申请获取连麦通话Token
     */
    private void requestToken() {
        if (tokenModel == null){
            tokenModel = new CallTokenModel();
        }

        // The connecting view appears as soon as the token request starts, so it is on screen
        // while the request is in flight; the video view has been visible since receiveCall.
        if (currentCallType == CallType.AUDIO && callConnectView != null) {
            callConnectView.showView();
        }

        // 根据通话类型使用不同的 appName 参数
        String appName = (currentCallType == CallType.VIDEO) ? "video" : "onlineclass";
        // appName is "video" for video calls and "onlineclass" for audio calls.
        WidgetLog.INSTANCE.i("连麦 开始获取token, appName: " + appName);

        tokenModel.requestToken(userId, userToken, channelName, appName, new RequestCallBack<AgoraTokenBean>() {
            @Override
            public void onSuccess(AgoraTokenBean agoraTokenBean) {
                // A null body is treated as a failure with code -1 and goes through onFailed, like
                // a network error.
                if (agoraTokenBean != null) {
                    WidgetLog.INSTANCE.i("[连麦] token获取成功");
                    // 此处获取到appId，开始初始化引擎并加入频道
                    WidgetLog.INSTANCE.i("[连麦] 声网开始初始化引擎");
                    initAgoraEngine(agoraTokenBean);
                }else {
                    onFailed(-1, "返回值为空");
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                WidgetLog.INSTANCE.i("[连麦] 获取Token失败:" + msg);
                // Type 2 maps to reason 5, so a failed token request reports onRefuseCall(type,
                // id, 5, code) and then ends the call.
                onJoinChannelFail(2, code);
            }
        });

    }

    /**
     * 声网事件回调
     */
    private IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {

        // The SDK invokes these methods on its own callback thread; the blocks posted with
        // runUIThread move view and callback work onto the UI thread.
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);

            WidgetLog.INSTANCE.i("[连麦] 加入频道成功");
            // Marks the call as live: handleAcceptCall now ignores further accepts, and reason 4
            // reads as "ended".
            isCallActive = true;

            // 上报埋点：通话接听
            Map<String, String> params = new HashMap<>();
            params.put("context_state", "0");
            trackEvent("u3d_class_assist_answer", params);

            if (currentCallType == CallType.VIDEO) {
                NativeHelper.getInstance().runUIThread(() -> {
                    if (videoChatView != null) {
                        videoChatView.showCallConnected();
                    }
                });
            } else if (callConnectView != null) {
                callConnectView.connectSuccess();
            }

            NativeHelper.getInstance().runUIThread(() -> {
                if (callCallback != null) callCallback.onStartCall();
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            // Only video calls bind the remote uid to a view; audio calls just log it.
            super.onUserJoined(uid, elapsed);
            WidgetLog.INSTANCE.i("[视频通话]：远端用户加入，uid=" + uid);
            if (videoChatView != null && currentCallType == CallType.VIDEO) {
                videoChatView.setupRemoteVideo(uid);
            }
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            WidgetLog.INSTANCE.i("[连麦] 连接失败,err=" + errorCode);

            // For video, every error except these two codes ends the call as type 2 (reason 5).
            // For audio, every error ends it, and onStopCall is also posted after the failure
            // report.
            if (currentCallType == CallType.VIDEO) {
                // 视频通话忽略 1011、1012，不结束通话
                if (errorCode == 1011 || errorCode == 1012) {
                    return;
                }
                // 其他错误码结束通话
                onJoinChannelFail(2, errorCode);
            } else {
                // 语音通话逻辑
                onJoinChannelFail(2, errorCode);
                NativeHelper.getInstance().runUIThread(() -> {
                    if (callCallback != null) callCallback.onStopCall();
                });
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);
            WidgetLog.INSTANCE.i("[连麦] 对方离开频道");
            // Any remote user leaving ends the call as a peer hang-up with reason 1.
            NativeHelper.getInstance().runUIThread(() -> handleRejectCall(1, 0));
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            isCallActive = false;
            WidgetLog.INSTANCE.i("[连麦] 离开频道");
            // Removed here so that joinChannelWithToken, which adds it on every join, does not
            // register it twice.
            AgoraHelper.getInstance().removeEventHandler(eventHandler);
            NativeHelper.getInstance().runUIThread(() -> {
                if (callCallback != null) callCallback.onStopCall();
            });
        }

        // 网络质量回调，实时更新信号强度
        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
            // uid为0表示本地用户的网络质量
            if (uid == 0) {
                // Video shows both uplink and downlink quality; audio shows only the downlink
                // value.
                if (currentCallType == CallType.VIDEO && videoChatView != null) {
                    // 更新视频通话界面的信号强度
                    videoChatView.updateSignalStrength(txQuality, rxQuality);
                } else if (currentCallType == CallType.AUDIO && callConnectView != null) {
                    // 更新语音通话界面的信号强度
                    callConnectView.changeNetworkQuality(rxQuality);
                }
            }
        }

        // 音量指示回调，用于判断用户是否在说话
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);

            // 只在视频通话时显示音频波形
            if (currentCallType == CallType.VIDEO && videoChatView != null) {
                // 查找本地用户的音量信息
                boolean isSpeaking = false;
                // Only the first entry with uid 0 counts. If no such entry is present, the
                // microphone indicator is left unchanged.
                for (AudioVolumeInfo speaker : speakers) {
                    if (speaker.uid == 0) { // uid为0表示本地用户
                        // 使用vad参数判断用户是否在说话（vad=1表示检测到说话）
                        isSpeaking = (speaker.vad == 1);

                        // 更新麦克风状态
                        videoChatView.setAudioInputStatus(isSpeaking);
                        break;
                    }
                }
            }

            // 语音通话模式的波形更新
            else if (currentCallType == CallType.AUDIO && callConnectView != null) {
                // Scales the total volume to a percentage; for example, 128 * 100 / 255.0 is about
                // 50.2, which truncates to 50.
                int volume = (int) (totalVolume * 100 / 255.0f);
                callConnectView.onSpeakerVolume(volume);
            }
        }

        /**
         * 监听远程视频状态变化
         * @param uid 用户ID
         * @param state 视频状态
         * @param reason 状态变化原因
         * @param elapsed 延迟时间
         */
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteVideoStateChanged(uid, state, reason, elapsed);

            WidgetLog.INSTANCE.i("[视频通话] 远端视频状态变化: uid=" + uid + ", state=" + state + ", reason=" + reason);

            if (videoChatView != null && currentCallType == CallType.VIDEO) {
                NativeHelper.getInstance().runUIThread(() -> {
                    videoChatView.handleRemoteVideoStateChanged(uid, state, reason);
                });
            }
        }
    };

    /**
     * Makes the ringtone loop and grow louder. Each completion raises the volume by 0.2 while
     * getVolume is below 1, then seeks to the start, and the seek completion restarts playback.
     * The loop ends when stopIncomingCallAudio removes this listener.
     */
    private DefaultAudioPlayerListener audioPlayerListener = new DefaultAudioPlayerListener() {
        @Override
        public void onSeekComplete(float position) {
            super.onSeekComplete(position);
            if (audioPlayer != null) {
                audioPlayer.play();
            }
        }

        @Override
        public void onCompletion() {
            super.onCompletion();
            if (audioPlayer != null && audioPlayer.getVolume() < 1) {
                audioPlayer.setVolume(audioPlayer.getVolume() + 0.2f);
            }
            if (audioPlayer != null) {
                audioPlayer.seekTo(0f);
            }
        }
    };


    /**
     * 接听、挂断回调
     */
    private CallViewCallback viewCallback = new CallViewCallback() {
        /**
         * 接听电话
         */
        @Override
        public void onAgreeCall() {
            // 停止播放来电音效
            stopIncomingCallAudio();
            // The accept comes from the audio views: the ring stops and the token request starts
            // directly.
            requestToken();
        }

        /**
         * 对方结束通话
         *
         * @param status 拒绝原因
         */
        @Override
        public void onRefuseCall(int status) {
            // 停止播放来电铃声
            stopIncomingCallAudio();
            WidgetLog.INSTANCE.i("[连麦] 拒绝连麦,原因:" + status);
            ToastHelper.getInstance().show(mContext, ViewTextManage.getInstance().getText("w_call_reject_reason_peer_cancel"));
            // The callback, the hang-up sound and endCall run in one posted block, so messageId is
            // read before endCall clears it.
            NativeHelper.getInstance().runUIThread(() -> {
                WidgetLog.INSTANCE.i("[连麦]：播放挂断音效");
                if (callCallback != null) {
                    String type = currentCallType == CallType.AUDIO ? "audio" : "video";
                    callCallback.onRefuseCall(type, messageId, status, 0);
                }
                // 播放挂断通话音效
                playHangUpCall();
                endCall("1", String.valueOf(status));
            });
        }

        /**
         * 用户结束通话
         */
        @Override
        public void onHangUpCall() {
            // The user's own hang-up shows the "ended" toast and ends the call with contactStatus
            // "0" and reason 4, without calling callCallback.onRefuseCall.
            ToastHelper.getInstance().show(mContext, ViewTextManage.getInstance().getText("w_call_reject_reason_ended"));
            WidgetLog.INSTANCE.i("[连麦] 用户挂断连麦");
            // 播放挂断通话音效
            playHangUpCall();
            endCall("0", "4");
        }
    };

    /**
     * 连麦失败回调
     * @param type 失败类型，映射为原因码：1→7，2→5，其他→6
     * @param errorCode 具体错误码
     */
    private void onJoinChannelFail(int type, int errorCode) {

        // 上报埋点：连接失败
        Map<String, String> params = new HashMap<>();
        // The report carries the raw errorCode, not the mapped reason. For example, a null token
        // body calls onJoinChannelFail(2, -1): the report gets "-1", while the callback and
        // endCall get reason 5.
        params.put("context_state", "1");
        params.put("context_failReason", String.valueOf(errorCode));
        trackEvent("u3d_class_assist_answer", params);

        // Only the view for the current call type is closed here; endCall's resetData closes the
        // others.
        if (currentCallType == CallType.AUDIO) {
            if (callConnectView != null) {
                callConnectView.closeView();
            }
        } else {
            if (videoChatView != null) {
                videoChatView.hide();
            }
        }

        // Read now: endCall below clears messageId before a posted report would run.
        long failedMessageId = messageId;
        NativeHelper.getInstance().runUIThread(() -> {
            if (callCallback != null) {
                String callTypeName = (currentCallType == CallType.AUDIO) ? "audio" : "video";

                // Same mapping as below; for example, a failed join (type 3) becomes 6.
                int callType;
                switch (type) {
                    case 1:
                        callType = 7;
                        break;
                    case 2:
                        callType = 5;
                        break;
                    default:
                        callType = 6;
                        break;
                }
                callCallback.onRefuseCall(callTypeName, failedMessageId, callType, errorCode);
            }
        });

        // 根据type映射到原因码
        int failReason;
        switch (type) {
            case 1:
                failReason = 7;
                break;
            case 2:
                failReason = 5;
                break;
            default:
                failReason = 6;
                break;
        }

        // endCall reports contactStatus "1" with the mapped reason, for example "6" for a join
        // that returned a nonzero code.
        endCall("1", String.valueOf(failReason));
    }

    /**
     * 连麦结束音效
     */
    private void playHangUpCall(){
        // Uses a separate player rather than audioPlayer, so the reset of audioPlayer in the
        // following endCall does not cut off the hang-up sound; this player is not kept in a
        // field.
        try {
            HTAudioPlayer hangUpAudioPlayer = new HTAudioPlayer(mContext);
            hangUpAudioPlayer.setPlayWhenReady(true);
            // openFd throws an IOException when the asset is missing or stored compressed; the
            // catch logs it, and the hang-up continues without sound.
            AssetFileDescriptor sound_call_refuse = mContext.getAssets().openFd("audio_connect_refuse.mp3");
            hangUpAudioPlayer.playAudio(sound_call_refuse);
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[连麦]：播放挂断音效失败，" + e.getMessage());
        }
    }

    /**
     * 开始播放来电音效
     */
    private void playIncomingCallAudio() {
        try {
            // A new player is needed here after release has nulled audioPlayer.
            if (audioPlayer == null) {
                audioPlayer = new HTAudioPlayer(mContext);
            }
            if (sound_call_income == null) {
                sound_call_income = mContext.getAssets().openFd("audio_connect_calling.mp3");
            }

            // Volume 0.1 is the start of the ramp in audioPlayerListener, and the reset stops any
            // earlier playback before the ringtone starts.
            audioPlayer.setVolume(0.1f);
            audioPlayer.reset();
            audioPlayer.playAudio(sound_call_income);
            // The listener is attached after playAudio and detached again in
            // stopIncomingCallAudio.
            audioPlayer.addAudioPlayerListener(audioPlayerListener);
            WidgetLog.INSTANCE.i("[连麦] 开始播放来电音效");
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[连麦] 播放来电音效失败，" + e.getMessage());
        }
    }

    /**
     * 停止播放来电音效
     */
    private void stopIncomingCallAudio() {
        try {
            // The reset stops playback, and removing the listener ends the completion-and-seek
            // loop. This method is also called on accept and from resetData, so it can run when
            // nothing is playing.
            if (audioPlayer != null) {
                audioPlayer.reset();
                audioPlayer.removeAudioPlayerListener(audioPlayerListener);
                WidgetLog.INSTANCE.i("[连麦] 停止来电音效");
            }
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[连麦] 停止来电音效失败，" + e.getMessage());
        }
    }
}
