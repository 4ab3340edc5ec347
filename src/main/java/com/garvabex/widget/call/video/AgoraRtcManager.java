/*
 * Wraps an Agora RtcEngine: it creates the engine lazily, joins a channel as broadcaster, attaches
 * local and remote video views to FrameLayout containers and relays engine events to an
 * AgoraRtcCallback. Engine events arrive in rtcEventHandler, which logs them, keeps the joined
 * flag current and forwards them to the callback passed to the constructor. The usual order is an
 * optional preInitializeWithAppId, then initializeRtcEngine to make sure an engine exists and
 * join, then setupLocalVideo/setupRemoteVideo, and finally destroy, which leaves the channel and
 * releases the engine. Most engine-facing methods first check rtcEngine for null and then do
 * nothing or return ERROR_NOT_INIT.
 */
package com.garvabex.widget.call.video;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.garvabex.widget.WidgetLog;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

/**
 * 声网RTC视频通话管理器
 */
public class AgoraRtcManager {
    private static final String TAG = "AgoraRtcManager";
    /**
     * Null before preInitializeWithAppId succeeds and again after destroy; most methods test this
     * field before touching the engine.
     */
    private RtcEngine rtcEngine;
    /**
     * Used both to create the engine and to create the texture views that render video.
     */
    private Context context;
    private AgoraRtcCallback callback;

    /**
     * Set true only by the engine's join-success event and set false by leaveChannel.
     */
    private boolean isJoined = false;
    /**
     * Last value pushed to the engine; it survives destroy, so a re-created engine starts with the
     * previous microphone setting.
     */
    private boolean isMicrophoneOn = true;
    private boolean isVideoOn = true;

    // AppId
    private String appId;
    // 频道名称
    private String channelName;

    /**
     * Returned by setRoleOptions when no engine exists.
     */
    public static final int ERROR_NOT_INIT = -7;

    /**
     * 声网RTC事件回调接口
     */
    public interface AgoraRtcCallback {
        /**
         * 加入频道成功
         *
         * @param channel 频道名
         * @param uid 用户ID
         * @param elapsed 耗时(毫秒)
         */
        void onJoinChannelSuccess(String channel, int uid, int elapsed);

        /**
         * 远端用户加入
         *
         * @param uid 远端用户ID
         * @param elapsed 耗时(毫秒)
         */
        void onUserJoined(int uid, int elapsed);

        /**
         * 远端用户离线
         *
         * @param uid 远端用户ID
         * @param reason 离线原因
         */
        void onUserOffline(int uid, int reason);

        /**
         * 连接状态变化
         *
         * @param state 连接状态
         * @param reason 状态变化原因
         */
        void onConnectionStateChanged(int state, int reason);

        /**
         * 错误回调
         *
         * @param err 错误码
         */
        void onError(int err);

        /**
         * 网络质量回调
         *
         * @param uid 用户ID
         * @param txQuality 上行网络质量
         * @param rxQuality 下行网络质量
         */
        void onNetworkQuality(int uid, int txQuality, int rxQuality);

        /**
         * 离开频道回调
         */
        void onLeaveChannel();

        /**
         * 本地音量提示回调
         *
         * @param volume 音量
         * @param vad 人声检测结果
         */
        void onLocalAudioVolumeIndication(int volume, int vad);
    }

    /**
     * Each override logs the event and forwards it only when a callback was supplied; a null
     * callback just turns events into log lines.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            WidgetLog.INSTANCE.i("[视频通话]：加入频道成功，channel: " + channel + ", uid: " + uid);
            // The flag flips only once the engine confirms the join, so joinChannel calls made
            // before this event arrives are not blocked by it.
            isJoined = true;
            if (callback != null) {
                callback.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            WidgetLog.INSTANCE.i("[视频通话]：远端用户加入，uid: " + uid);
            if (callback != null) {
                callback.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            WidgetLog.INSTANCE.i("[视频通话]：远端用户离线，uid: " + uid + ", reason: " + reason);
            if (callback != null) {
                callback.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            WidgetLog.INSTANCE.i("[视频通话]：连接状态改变，state: " + state + ", reason: " + reason);
            if (callback != null) {
                callback.onConnectionStateChanged(state, reason);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            WidgetLog.INSTANCE.i("[视频通话]：离开频道");
            if (callback != null) {
                callback.onLeaveChannel();
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            WidgetLog.INSTANCE.i("[视频通话]：网络质量回调，uid: " + uid + ", txQuality: " + txQuality + ", rxQuality: " + rxQuality);
            // Only uid 0 reports are forwarded, so remote users' quality reports are logged but
            // never reach the callback.
            if (uid == 0 && callback != null) {
                // 回调给业务层
                callback.onNetworkQuality(uid, txQuality, rxQuality);
            }
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // 回调给业务层
            if (callback != null) {
                // 找到本地用户的音量信息（uid=0表示本地用户）
                for (AudioVolumeInfo speaker : speakers) {
                    // When speakers lists several users, only the first uid 0 entry is passed on;
                    // if there is none, the callback is not called for that report.
                    if (speaker.uid == 0) {
                        callback.onLocalAudioVolumeIndication(speaker.volume, speaker.vad);
                        break;
                    }
                }
            }
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            if (callback != null) {
                callback.onError(err);
            }
        }
    };

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param callback 事件回调
     */
    public AgoraRtcManager(Context context, AgoraRtcCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 预初始化 RtcEngine
     *
     * @param appId 声网应用ID
     */
    public void preInitializeWithAppId(String appId) {
        try {
            // Stored even when an engine already exists, in which case that engine keeps the AppId
            // it was created with.
            this.appId = appId;

            // Creation happens once; later calls do nothing until destroy sets rtcEngine back to
            // null.
            if (rtcEngine == null) {
                // 创建 RtcEngine 实例
                rtcEngine = RtcEngine.create(context, appId, rtcEventHandler);

                // 启用视频模式
                rtcEngine.enableVideo();

                // 设置本地视频和音频状态
                rtcEngine.enableLocalVideo(isVideoOn);
                // Applies the stored flags, and because the enable methods change those flags only
                // while an engine exists, a first engine always starts with video and microphone
                // on.
                rtcEngine.enableLocalAudio(isMicrophoneOn);

                WidgetLog.INSTANCE.i("[视频通话]：RtcEngine 预初始化成功，AppId=" + appId);
            }
        } catch (Exception e) {
            // Failure is only logged and rtcEngine stays null; initializeRtcEngine then reaches
            // its catch block on the next engine call.
            WidgetLog.INSTANCE.e("[视频通话]：RtcEngine 预初始化失败，" + e.getMessage());
        }
    }
    /**
     * 初始化RTC引擎并加入频道
     *
     * @param appId 声网应用ID
     * @param token 声网Token
     * @param channelName 频道名称
     * @param uid 用户ID（当前用户）
     */
    public void initializeRtcEngine(String appId, String token, String channelName, int uid) {
        try {
            // Stored before anything can throw, so the name is kept even when initialisation
            // fails.
            this.channelName = channelName;
            // 如果预初始化没有执行，这里执行
            if (rtcEngine == null) {
                // The appId argument is used only here, when no engine exists yet.
                preInitializeWithAppId(appId);
            }

            // 启用本地音量指示
            // interval: 触发间隔（毫秒）
            // smooth: 音量平滑系数
            // reportVad: 是否返回人声检测结果
            rtcEngine.enableAudioVolumeIndication(1000, 3, true);

            WidgetLog.INSTANCE.i("[视频通话]：RtcEngine 初始化完成，准备加入频道");

            // 加入频道
            joinChannel(token, channelName, uid);
        } catch (Exception e) {
            // Also catches the NullPointerException from the engine call above when
            // pre-initialisation left rtcEngine null. The caller hears it as an engine error.
            WidgetLog.INSTANCE.e("[视频通话]：RtcEngine 初始化失败，" + e.getMessage());
            if (callback != null) {
                callback.onError(7); // ERR_NOT_INITIALIZED
            }
        }
    }

    /**
     * 设置本地视频视图
     *
     * @param localVideoContainer 本地视频容器
     */
    public void setupLocalVideo(FrameLayout localVideoContainer) {
        // Without an engine or a container no view is created, so nothing is left half-attached.
        if (rtcEngine == null || localVideoContainer == null) {
            return;
        }

        // 清除之前的视频视图（如果有）
        removePreviousSurfaceView(localVideoContainer,"local_surface_view");

        // 创建新的本地视频视图
        View localSurfaceView = RtcEngine.CreateTextureView(context);
        // The tag lets the next setupLocalVideo or removeLocalVideo find and drop this view, so
        // repeated calls keep a single local view.
        localSurfaceView.setTag("local_surface_view");
        // Index 0 places the video beneath any other children already in the container.
        localVideoContainer.addView(localSurfaceView,0);

        // 渲染本地视频
        rtcEngine.setupLocalVideo(new VideoCanvas(localSurfaceView, 2, 0));
        // The preview renders the camera into the canvas without waiting for the channel join.
        rtcEngine.startPreview();
    }

    /**
     * 移除本地视频视图
     *
     * @param localVideoContainer 本地视频容器
     */
    public void removeLocalVideo(FrameLayout localVideoContainer) {
        removePreviousSurfaceView(localVideoContainer,"local_surface_view");
        if (rtcEngine != null) {
            // A canvas with a null view detaches local rendering from the view just removed; this
            // runs even when removal found nothing.
            rtcEngine.setupLocalVideo(new VideoCanvas(null, 2, 0));
        }
    }

    /**
     * 设置远端视频视图
     *
     * @param uid 远端用户ID
     * @param remoteVideoContainer 远端视频容器
     */
    public void setupRemoteVideo(int uid, FrameLayout remoteVideoContainer) {
        if (rtcEngine == null || remoteVideoContainer == null) {
            return;
        }

        // 清除之前的视频视图（如果有）
        removePreviousSurfaceView(remoteVideoContainer,"remote_surface_view");

        // 创建新的远端视频视图
        View remoteSurfaceView = RtcEngine.CreateTextureView(context);
        // Every remote user gets the same tag, so a container holds one remote view and a later
        // call for another uid replaces it.
        remoteSurfaceView.setTag("remote_surface_view");
        remoteVideoContainer.addView(remoteSurfaceView,0);

        // 渲染远端视频
        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteSurfaceView, 2, uid));
    }

    /**
     * 加入声网频道
     *
     * @param token 声网Token
     * @param channelName 频道名称
     * @param uid 用户ID
     */
    public void joinChannel(String token, String channelName, int uid) {
        // Skips the call when there is no engine or a join was already confirmed.
        if (rtcEngine == null || isJoined) {
            return;
        }
        // ChannelMediaOptions：频道配置选项（是否自动订阅音视频等）
        ChannelMediaOptions ops = new ChannelMediaOptions();
        ops.autoSubscribeAudio = true;
        ops.autoSubscribeVideo = true;
        // Broadcaster role is set on every join; its return value is ignored, so a role failure
        // does not stop the join.
        setRoleOptions(Constants.CLIENT_ROLE_BROADCASTER);
        // The engine's return value is not checked; the result arrives later through
        // rtcEventHandler.
        rtcEngine.joinChannel(token, channelName, uid, ops);
    }

    /**
     * 设置客户端角色选项
     *
     * @param clientRole 客户端角色
     * @return 引擎返回值，未初始化时返回 ERROR_NOT_INIT
     */
    public int setRoleOptions(int clientRole) {
        // Gives callers a negative code they can tell apart from the engine's own results.
        if (rtcEngine == null) return ERROR_NOT_INIT;

        // 创建角色配置对象
        ClientRoleOptions roleOptions = new ClientRoleOptions();

        // 设置延迟级别
        roleOptions.audienceLatencyLevel = Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;

        // 调用引擎 API，切换客户端角色
        return rtcEngine.setClientRole(clientRole, roleOptions);
    }

    /**
     * 离开频道
     */
    public void leaveChannel() {
        if (rtcEngine != null && isJoined) {
            rtcEngine.leaveChannel();
            // Cleared at once rather than on onLeaveChannel, so joinChannel may be called again
            // right after.
            isJoined = false;
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if (rtcEngine != null) {
            rtcEngine.switchCamera();
        }
    }

    /**
     * 启用本地视频
     *
     * @param enabled 是否启用
     */
    public void enableLocalVideo(boolean enabled) {
        if (rtcEngine != null) {
            rtcEngine.enableLocalVideo(enabled);
            // The flag changes only when an engine exists, so calls made before creation are lost.
            isVideoOn = enabled;
        }
    }

    /**
     * 启用本地音频
     *
     * @param enabled 是否启用
     */
    public void enableLocalAudio(boolean enabled) {
        if (rtcEngine != null) {
            rtcEngine.enableLocalAudio(enabled);
            // As with video, this setting is also reapplied when a later engine is created.
            isMicrophoneOn = enabled;
        }
    }

    /** 停止或恢复发布本地音频流*/
    public void muteLocalAudioStream(boolean stopPublish) {
        if (rtcEngine != null) {
            // Leaves isMicrophoneOn untouched, so that getter can report true while publishing is
            // stopped.
            rtcEngine.muteLocalAudioStream(stopPublish);
        }
    }
    /**
     * 获取视频开启状态
     *
     * @return 是否开启
     */
    public boolean isVideoOn() {
        return isVideoOn;
    }

    /**
     * 获取麦克风开启状态
     *
     * @return 是否开启
     */
    public boolean isMicrophoneOn() {
        return isMicrophoneOn;
    }

    /**
     * 获取频道加入状态
     *
     * @return 是否已加入频道
     */
    public boolean isJoined() {
        return isJoined;
    }

    /**
     * 移除之前的视频视图
     *
     * @param container 视图容器
     * @param tag 视图标签
     */
    private void removePreviousSurfaceView(FrameLayout container, String tag) {
        if (container == null) {
            return;
        }
        // 根据 Tag 查找视图 （Tag 必须设置过，否则查不到）
        View surfaceView = container.findViewWithTag(tag);
        // A missing view (first call or already removed) is not an error.
        if (surfaceView != null) {
            // 移除该视图
            container.removeView(surfaceView);
        }
    }

    /**
     * 销毁RTC引擎资源
     */
    public void destroy() {
        // 离开频道
        leaveChannel();

        // 销毁引擎
        if (rtcEngine != null) {
            // Releases the engine created by RtcEngine.create; nulling the field lets
            // preInitializeWithAppId build a new one later.
            RtcEngine.destroy();
            rtcEngine = null;
        }
    }
}
