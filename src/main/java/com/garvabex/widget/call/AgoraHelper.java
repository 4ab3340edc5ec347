/*
 * Wraps one Agora RtcEngine behind a lazily created singleton, so callers share one engine, its
 * context and the video and microphone flags. initEngine must succeed first: it releases any
 * earlier engine, keeps the config's context for building texture views and creates the new
 * engine. Until then, engine calls are skipped: methods return ERROR_NOT_INIT (or -1 from
 * getNetworkType) or do nothing. joinChannel sets the role, audio, video and volume reporting
 * before joining, and leaves first if the engine is not disconnected. Video is shown by adding a
 * tagged texture view at index 0 of a FrameLayout and binding it to the engine, and removal finds
 * that view by its tag.
 */
package com.garvabex.widget.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.garvabex.widget.WidgetLog;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

/**
 * <p>
 * 声网帮助类
 *
 */
public class AgoraHelper {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile AgoraHelper sInstance;
    private Context mContext;
    private RtcEngine rtcEngine;
    /**
     * Defaults to true and changes only when enableLocalVideo reaches a live engine; isVideoOn
     * reads it back.
     */
    private boolean isVideoOn = true;
    private boolean isMicrophoneOn = true;

    /**
     * Returned by engine-dependent methods when initEngine has not succeeded or releaseEngine has
     * run since.
     */
    public static final int ERROR_NOT_INIT = -7;

    private AgoraHelper() {

    }

    public static AgoraHelper getInstance() {
        if (sInstance == null) {
            synchronized (AgoraHelper.class) {
                if (sInstance == null) {
                    sInstance = new AgoraHelper();
                }
            }
        }
        return sInstance;
    }

    public boolean initEngine(RtcEngineConfig rtcEngineConfig) {

        try {
            WidgetLog.INSTANCE.i("[连麦]声网 开始初始化引擎");
            // Releasing first makes a repeated init replace the previous engine; if create then
            // throws, rtcEngine stays null and the method returns false.
            releaseEngine();
            // Kept for creating texture views later. It is the application context when the config
            // comes from getDefaultEngineConfig.
            mContext = rtcEngineConfig.mContext;
            rtcEngine = RtcEngine.create(rtcEngineConfig);
            WidgetLog.INSTANCE.i("[连麦]声网 初始化成功");
            return true;

        } catch (Exception e) {
            WidgetLog.INSTANCE.i("[连麦]声网 初始化失败,msg=" + e.getMessage());
            return false;
        }

    }

    public boolean isInit() {
        return rtcEngine != null;
    }

    public static RtcEngineConfig getDefaultEngineConfig(Context context, String appid) {

        RtcEngineConfig config = new  RtcEngineConfig() ;
        config.mAppId = appid;
        config.mContext = context.getApplicationContext();
        config.mChannelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
        // An empty handler; callers attach their own through addEventHandler once initEngine has
        // created the engine.
        config.mEventHandler = new IRtcEngineEventHandler() {
        };
        WidgetLog.INSTANCE.i("[连麦]声网 生成引擎默认配置");
        return config;
    }

    public void addEventHandler(IRtcEngineEventHandler iRtcEngineEventHandler){
        if (rtcEngine != null) {
            WidgetLog.INSTANCE.i("[连麦]声网 添加事件回调");
            rtcEngine.addHandler(iRtcEngineEventHandler);
        }
    }

    public void removeEventHandler(IRtcEngineEventHandler iRtcEngineEventHandler){
        try {
            if (rtcEngine != null && iRtcEngineEventHandler != null) {
                WidgetLog.INSTANCE.i("[连麦]声网 移除事件回调");
                rtcEngine.removeHandler(iRtcEngineEventHandler);
            }
        }catch (NullPointerException e){
            // removeHandler 抛出的空指针异常直接忽略
        }
    }

    public int getNetworkType() {
        if (rtcEngine == null) {
            // Unlike the other getters this reports -1, not ERROR_NOT_INIT, when no engine exists.
            return -1;
        }
        return rtcEngine.getNetworkType();
    }

    public int getConnectionState() {
        if (rtcEngine == null) {
            return ERROR_NOT_INIT;
        }
        return rtcEngine.getConnectionState();
    }

    public void releaseEngine() {

        if (rtcEngine == null) {
            return;
        }
        // Must run while rtcEngine is still set, because leaveChannel does nothing once the field
        // is null.
        leaveChannel();
        WidgetLog.INSTANCE.i("[连麦]声网 释放资源");

        // 在主线程销毁引擎. The engine is one per process, so one created again before this runs is
        // kept.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rtcEngine == null) RtcEngine.destroy();
        });

        // Cleared synchronously, before the posted destroy runs, so isInit turns false at once and
        // the posted check sees null unless initEngine ran in between.
        rtcEngine = null;

    }

    public int setVideoCanvas(View view, int uid) {
        if (rtcEngine == null) {
            return ERROR_NOT_INIT;
        }
        // cleanVideoCanvas builds the same canvas in REMOVE mode; pass it the same view and uid to
        // undo this.
        VideoCanvas videoCanvas = new VideoCanvas(view, 2, uid);
        videoCanvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_ADD;
        return rtcEngine.setupRemoteVideo(videoCanvas);
    }

    public void cleanVideoCanvas(View view, int uid) {
        if (rtcEngine == null) {
            return;
        }
        VideoCanvas videoCanvas = new VideoCanvas(view, 2, uid);
        videoCanvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_REMOVE;
        rtcEngine.setupRemoteVideo(videoCanvas);
    }

    /**
     * 设置角色
     *
     * @param role 角色，如 {@link Constants#CLIENT_ROLE_BROADCASTER}
     * @return 设置结果，引擎未初始化时返回 {@link #ERROR_NOT_INIT}
     */
    public int setRoleOptions(int role) {
        if (rtcEngine == null) {
            return -7;
        }
        ClientRoleOptions options = new ClientRoleOptions();
        //设置低延时
        options.audienceLatencyLevel = Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
        return rtcEngine.setClientRole(role, options);
    }

    private VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_960x720, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE);
    }

    public int joinChannel(boolean isVideo, String token, String channel, int uid) {
        if (rtcEngine == null) {
            return ERROR_NOT_INIT;
        }
        rtcEngine.setAudioScenario(5);
        WidgetLog.INSTANCE.i("[连麦] 准备加入频道,当前连接状态:" + rtcEngine.getConnectionState());
        // Any state other than disconnected triggers a leave first, so the join below starts from
        // a left channel.
        if (getConnectionState() != Constants.CONNECTION_STATE_DISCONNECTED) {
            WidgetLog.INSTANCE.i("[连麦] 当前状态不是待加入状态,先执行退出频道");
            leaveChannel();
        }

        ChannelMediaOptions mediaOptions = new ChannelMediaOptions();
        // Every join is made as broadcaster with low audience latency; the result of setting the
        // role is ignored.
        setRoleOptions(Constants.CLIENT_ROLE_BROADCASTER);
        // Video is enabled first and, for audio-only calls, disabled again below; video calls also
        // enable audio and use 640x360 at 15 fps with adaptive orientation.
        rtcEngine.enableVideo();
        if (isVideo) {
            rtcEngine.enableAudio();
            rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
        } else {
            rtcEngine.disableVideo();
        }

        //开启音量回调
        rtcEngine.enableAudioVolumeIndication(1000, 3, true);
        // Options match the live-broadcasting profile set in getDefaultEngineConfig and subscribe
        // to remote audio and video automatically.
        mediaOptions.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
        mediaOptions.autoSubscribeAudio = true;
        mediaOptions.autoSubscribeVideo = true;
        int result = rtcEngine.joinChannel(token, channel, uid, mediaOptions);
        WidgetLog.INSTANCE.i("[连麦] 加入频道结果,result=" + result);
        return result;
    }

    public void leaveChannel() {
        if (rtcEngine == null) {
            WidgetLog.INSTANCE.i("[连麦] 退出频道失败，rtcEngine == null");
            return;
        }
        WidgetLog.INSTANCE.i("[连麦] leaveChannel");
        rtcEngine.leaveChannel();
    }

    public void switchCamera() {
        if (rtcEngine != null) {
            rtcEngine.switchCamera();
        }
    }

    public boolean isVideoOn() {
        return isVideoOn;
    }

    public void enableLocalVideo(boolean isVideoOn) {
        if (rtcEngine != null) {
            rtcEngine.enableLocalVideo(isVideoOn);
            // Flag updated only after the engine call, so with no engine isVideoOn keeps its old
            // value.
            this.isVideoOn = isVideoOn;
        }
    }

    public void setupLocalVideo(FrameLayout localVideoContainer) {
        if (rtcEngine == null || localVideoContainer == null || mContext == null) {
            return;
        }
        // Removing the earlier tagged view keeps repeated calls from stacking previews in the
        // container.
        removePreviousSurfaceView(localVideoContainer, "local_surface_view");
        View local = RtcEngine.CreateTextureView(mContext);
        local.setTag("local_surface_view");
        // Index 0 places the video behind the container's other children, which FrameLayout draws
        // on top of it.
        localVideoContainer.addView(local, 0);
        rtcEngine.setupLocalVideo(
                new VideoCanvas(local, 2, 0));
        rtcEngine.startPreview();
    }

    public void removeLocalVideo(FrameLayout localVideoContainer) {
        removePreviousSurfaceView(localVideoContainer, "local_surface_view");
        if (rtcEngine != null) {
            // A null view unbinds local rendering after the tagged view has been taken out of the
            // container.
            rtcEngine.setupLocalVideo(
                    new VideoCanvas(null, 2, 0));
        }
    }

    public void removeRemoteVideo(FrameLayout localVideoContainer) {
        removePreviousSurfaceView(localVideoContainer, "remote_surface_view");
        if (rtcEngine != null) {
            // Unbinds with uid 0, not the uid that was given to setupRemoteVideo.
            rtcEngine.setupRemoteVideo(
                    new VideoCanvas(null, 2, 0));
        }
    }

    public void enableLocalAudio(boolean isEnable) {

        if (rtcEngine != null) {
            rtcEngine.enableLocalAudio(isEnable);
            // Recorded only when the engine call was actually made.
            this.isMicrophoneOn = isEnable;
        }
    }

    public void setupRemoteVideo(int uid, FrameLayout remoteVideoContainer) {

        if (rtcEngine == null || remoteVideoContainer == null || mContext == null) {
            return;
        }
        // The remote tag differs from the local one, so both views can share a container without
        // removing each other.
        removePreviousSurfaceView(remoteVideoContainer, "remote_surface_view");
        View remote = RtcEngine.CreateTextureView(mContext);
        remote.setTag("remote_surface_view");
        remoteVideoContainer.addView(remote, 0);
        rtcEngine.setupRemoteVideo(new VideoCanvas(remote, 2, uid));
    }

    private void removePreviousSurfaceView(FrameLayout localVideoContainer, String tag) {
        if (localVideoContainer == null) {
            return;
        }
        // findViewWithTag returns the first match, so at most one view is removed per call.
        View previousSurfaceView = localVideoContainer.findViewWithTag(tag);
        if (previousSurfaceView != null) {
            localVideoContainer.removeView(previousSurfaceView);
        }
    }
}
