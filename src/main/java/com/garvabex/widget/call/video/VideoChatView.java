/*
 * Drives a draggable floating video-call card that moves from an incoming-call screen to a
 * connected screen and back out. show() places the card and starts in the incoming state, using
 * the name and avatar stored by setData. Accept and hang-up clicks go to the CallManage set
 * through setCallManage, and that object later calls showCallConnected. Connecting swaps layouts,
 * sets the camera and microphone buttons from the permission manager, and starts a once-per-second
 * duration timer on a main-looper Handler. Camera, microphone and remote-video rendering go
 * through the AgoraHelper singleton. Remote-video events are matched against the uid stored by
 * setupRemoteVideo, and hide() or destroy() stop the timer.
 */
package com.garvabex.widget.call.video;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.RippleAvatarView;
import com.garvabex.widget.SignalStrengthView;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.AgoraHelper;
import com.garvabex.widget.call.CallManage;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.unity.common.CommonDialogController;

import java.util.HashMap;

public class VideoChatView extends BaseFloatView {

    /**
     * Shared by every instance and incremented before use, so each confirmation dialog gets its
     * own controller id: the first is "hang_up_dialog_1", the next "hang_up_dialog_2", and so on.
     */
    private static int dialogCounter = 0;

    private static final String TAG = "VideoChatView";
    private ImageView teacherAvatar;
    private FrameLayout callingLayout;
    private LinearLayout callInLayout;
    private TextView teacherName;
    private TextView teacherInvite;
    private TextView callDuration;
    private ImageView hangUpBtn;
    private ImageView hangUpConnectingBtn;
    private ImageView micBtn;
    private ImageView reverseCameraBtn;
    private ImageView videoStatusBtn;
    /**
     * Set to INCOMING on each show() and to CONNECTED by showCallConnected. doRejectCall sets it
     * to ENDED before the CallManage is told.
     */
    private CallState currentState = CallState.INCOMING;
    /**
     * Holds only the entries from the last setData call. showIncomingCall reads the "teacherName"
     * and "teacherAvatar" keys, and a missing key gives null.
     */
    private HashMap<String,String> chatDataBean = new HashMap<>();
    private LottieAnimationView connectingAnimation;
    private CallManage callManage;
    private Handler durationHandler;
    private long callStartTime = 0;
    /**
     * Guards the duration timer. It stops startCallDurationTimer from starting a second tick loop,
     * and once cleared it makes the pending Runnable stop posting itself.
     */
    private boolean isCallActive = false;
    
    // 麦克风状态管理
    private boolean isMicrophoneAvailable = false;
    /**
     * Changed only through setAudioInputStatus. It picks between the normal and talking mic icons
     * when a microphone is available.
     */
    private boolean hasAudioInput = false;

    // 视频通话相关字段
    private FrameLayout localVideoContainer;
    private FrameLayout remoteVideoContainer;
    
    // 远端视频状态管理
    private boolean isRemoteVideoActive = false;
    /**
     * -1 means no remote user has been set yet. Until setupRemoteVideo stores a uid,
     * handleRemoteVideoStateChanged accepts events for any uid.
     */
    private int currentRemoteUid = -1; // 当前远端用户ID

    // 信号强度显示
    private SignalStrengthView signalStrengthView;
    
    // 头像波纹动画
    private RippleAvatarView rippleAvatarView;

    /**
     * Non-null only while a confirmation dialog is open. The dialog callbacks and hide() clear it
     * so a stale dialog is not hidden twice.
     */
    private CommonDialogController hangUpConfirmDialog;
    /**
     * Kept in a field so stopCallDurationTimer can remove exactly this callback from the Handler
     * queue.
     */
    private Runnable durationUpdateRunnable;
    private ImageView localAvatar;
    private ImageView remoteAvatar;

    public VideoChatView(Context context) {
        super(context);
        init();
    }

    public VideoChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates w_view_video_chat and attaches it straight into the container the base class
     * supplies (attachToRoot is true), so nothing is returned.
     */
    @Override
    protected void addContentView(ViewGroup parent) {
        // 将布局添加到容器中
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_video_chat, parent, true);
    }

    /**
     * Runs from every constructor. It turns dragging on, applies elevation and corner radius from
     * dimens, creates the main-thread Handler the duration timer posts to, looks up all child
     * views and then wires the clicks.
     */
    private void init() {
        setEnableDrag(true);
        
        // 使用自定义配置初始化弹窗样式
        setCardElevation(getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_elevation),
                getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_radius));
        
        // 初始化Handler
        durationHandler = new Handler(Looper.getMainLooper());

        // Unlike the later views, this one is used without a null check, so the layout must
        // already be inflated when init runs. It starts at STRONG until the first
        // updateSignalStrength call.
        signalStrengthView = findViewById(R.id.signal_view);
        signalStrengthView.setSignalStrength(SignalStrengthView.SignalStrength.STRONG);
        
        // 初始化头像波纹动画
        rippleAvatarView = findViewById(R.id.ripple_avatar);
        
        // 初始化视频通话相关视图
        remoteVideoContainer = findViewById(R.id.remote_video_view_container);
        localVideoContainer = findViewById(R.id.local_video_view_container);
        callingLayout = findViewById(R.id.ll_video_chat_calling);
        callInLayout = findViewById(R.id.ll_video_chat_call_in);
        teacherAvatar = findViewById(R.id.iv_teacher_avatar);
        remoteAvatar = findViewById(R.id.iv_remote_avatar);
        localAvatar = findViewById(R.id.iv_local_avatar);
        teacherName = findViewById(R.id.tv_teacher_name);
        teacherInvite = findViewById(R.id.tv_teacher_invite);
        callDuration = findViewById(R.id.tv_call_duration);
        hangUpBtn = findViewById(R.id.iv_hang_up);
        hangUpConnectingBtn = findViewById(R.id.iv_hang_up_connecting);
        micBtn = findViewById(R.id.iv_mic);
        reverseCameraBtn = findViewById(R.id.iv_reverse_camera);
        videoStatusBtn = findViewById(R.id.iv_video_status);
        connectingAnimation = findViewById(R.id.lottie_connecting);
        
        // Must run after the findViewById calls above, because each listener is attached only when
        // its view was found.
        setupClickListeners();
    }

    public void setCallManage(CallManage callManage) {
        this.callManage = callManage;
    }

    /**
     * Copies entries into the existing map rather than keeping the caller's map, so later changes
     * to the argument do not show up. Call it before show(), which reads the name and avatar.
     */
    public void setData(HashMap<String,String> d){
        chatDataBean.clear();
        chatDataBean.putAll(d);
    }

    /**
     * A view missing from the layout silently gets no listener and is not an error.
     */
    private void setupClickListeners() {
        // 挂断电话按钮（来电界面）
        if (hangUpBtn != null) {
            // Both hang-up buttons pass reason 4. That is the one value handleRejectCall routes
            // through the confirmation dialog.
            hangUpBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：挂断按钮点击");
                handleRejectCall(4);
            });
        }
        
        // 连线按钮（来电界面）
        if (connectingAnimation != null) {
            // The connecting animation itself is the accept button. Accepting only forwards to
            // CallManage, and the screen changes when that object calls showCallConnected.
            connectingAnimation.setOnClickListener(v -> {
                    handleAcceptCall();
            });
        }
        
        // 挂断按钮（通话中界面）
        if (hangUpConnectingBtn != null) {
            hangUpConnectingBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：通话中的挂断按钮点击");
                handleRejectCall(4);
            });
        }
        
        // 翻转摄像头按钮
        if (reverseCameraBtn != null) {
            reverseCameraBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：切换摄像头按钮点击");
                // The switch goes to the AgoraHelper singleton. The callManage check only keeps
                // the button inert before a manager is attached or after destroy().
                if(callManage!=null){
                    AgoraHelper.getInstance().switchCamera();
                }
            });
        }
        
        // 视频状态按钮
          if (videoStatusBtn != null) {
            videoStatusBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：视频状态按钮点击");
                toggleVideo();
            });
        }
    }

    /**
     * 处理拒绝/挂断电话操作
     */
    public void handleRejectCall(int hangUpReason) {
        // 挂断类型为4时，先显示确认弹窗
        if (hangUpReason == 4) {
            // Only reason 4 asks for confirmation. Any other reason, such as one passed in by
            // CallManage, hangs up at once with no dialog.
            WidgetLog.INSTANCE.i("[连麦]：挂断电话弹窗准备展示");
            // The hang-up is deferred into the confirm callback, so a cancelled dialog leaves the
            // call and state untouched.
            showHangUpConfirmDialog(() -> {
                // 用户确认挂断
                doRejectCall(hangUpReason);
            });
        } else {
            // 其他情况直接挂断
            doRejectCall(hangUpReason);
        }
    }
    
    /**
     * 执行实际的拒绝/挂断操作
     */
    private void doRejectCall(int hangUpReason) {
        WidgetLog.INSTANCE.i("[连麦]：挂断电话，type: " + hangUpReason);
        // The state is marked ENDED before delegating, so it is already set even if CallManage
        // tears the view down inside the call.
        currentState = CallState.ENDED;
        if (callManage != null) {
            callManage.handleRejectCall(hangUpReason,0);
        } else {
            // With no manager attached there is nobody to end the call, so the card just closes
            // itself. hide() also stops the timer and any dialog.
            hide();
        }
    }
    
    /**
     * 处理接听电话
     */
    private void handleAcceptCall() {
        if (callManage != null) {
            callManage.handleAcceptCall();
        }
    }
    
    /**
     * Shows the calling layout, hides the connected layout and fills in name and avatars from
     * chatDataBean. The avatar ripple keeps running until showCallConnected stops it.
     */
    private void showIncomingCall() {
        currentState = CallState.INCOMING;
        
        // 显示来电界面
        if (callingLayout != null) {
            callingLayout.setVisibility(View.VISIBLE);
        }
        if (callInLayout != null) {
            callInLayout.setVisibility(View.GONE);
        }
        
        // 设置老师信息
        setTeacherInfo(chatDataBean.get("teacherName"), chatDataBean.get("teacherAvatar"));
        
        // 开始头像波纹动画
        startAvatarRippleAnimation();
        
        WidgetLog.INSTANCE.i("[连麦]：显示来电界面");
    }
    
    /**
     * 显示通话中界面
     */
    public void showCallConnected() {
        // Called from outside, usually by CallManage after accepting. It reads the camera and
        // microphone permissions at this point, not earlier, so local video and audio turn on only
        // once the call is up.
        currentState = CallState.CONNECTED;
        
        // 隐藏来电界面，显示通话中界面
        if (callingLayout != null) {
            callingLayout.setVisibility(View.GONE);
        }
        if (callInLayout != null) {
            callInLayout.setVisibility(View.VISIBLE);
            // 添加淡入动画效果
            callInLayout.setAlpha(0f);
            // Alpha is set to 0 just before so the layout does not flash fully visible for one
            // frame before the 300 ms fade-in.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(callInLayout, "alpha", 0f, 1f);
            alphaAnimator.setDuration(300);
            alphaAnimator.start();
        }
        
        // 停止头像波纹动画
        stopAvatarRippleAnimation();
        // The camera setup runs before the microphone setup. Both return early without changing
        // anything when callManage or its permission manager is null.
        updateVideoButtonStatus();
        updateMicrophoneStatus();
        
        // 开始通话时长计时器
        startCallDurationTimer();
        
        WidgetLog.INSTANCE.i("[连麦]：显示通话中界面");
    }

    /**
     * 切换视频状态
     */
    private void toggleVideo() {
        // Flips local video, using AgoraHelper's current isVideoOn as the source of truth rather
        // than a field here. Nothing happens unless a manager exists and the camera is present and
        // permitted.
        if (callManage == null) return;
        VideoCallPermissionManager permissionManager = callManage.getPermissionManager();
        // 摄像头不可用时不允许切换
        if (permissionManager == null || !permissionManager.hasCameraDeviceAndPermission()) {
            WidgetLog.INSTANCE.i("[连麦]：无法切换视频 - 摄像头不可用");
            return;
        }
        
        // 切换后的视频状态
        boolean isVideoOn = !AgoraHelper.getInstance().isVideoOn();
        
        // 更新Agora视频状态
            AgoraHelper.getInstance().enableLocalVideo(isVideoOn);
            // Local video is enabled or disabled in AgoraHelper before the preview view is
            // attached to or removed from localVideoContainer.
            if (isVideoOn) {
                // 开启视频：设置本地视频显示
            AgoraHelper.getInstance().setupLocalVideo(localVideoContainer);
            } else {
                // 关闭视频：移除本地视频显示
            AgoraHelper.getInstance().removeLocalVideo(localVideoContainer);
            }
            
            // 更新按钮UI
            updateVideoButtonUI(isVideoOn);
            
            WidgetLog.INSTANCE.i("[连麦]：视频 " + (isVideoOn ? "开启" : "关闭"));
    }
    
    /**
     * 更新视频按钮UI
     */
    private void updateVideoButtonUI(boolean isVideoOn) {
        // Keeps three views consistent with one flag. When video is on: the normal icon shows, the
        // camera-flip button shows and the fallback local avatar hides. When off, each is
        // reversed.
        if (videoStatusBtn != null) {
            if (isVideoOn) {
                videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_normal);
            } else {
                videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_close);
            }
        }
        
        // 同时控制翻转摄像头按钮的显示/隐藏
        if (reverseCameraBtn != null) {
            if (isVideoOn) {
                reverseCameraBtn.setVisibility(View.VISIBLE);
            } else {
                reverseCameraBtn.setVisibility(View.GONE);
            }
        }
        
        // 控制备用头像的显示/隐藏
        if (localAvatar != null) {
            if (isVideoOn) {
                localAvatar.setVisibility(View.GONE);
            } else {
                localAvatar.setVisibility(View.VISIBLE);
            }
        }
    }

    
    /**
     * 开始头像波纹动画
     */
    public void startAvatarRippleAnimation() {
        // Null-safe, so it does nothing when the layout has no ripple_avatar view.
        if (rippleAvatarView != null) {
            rippleAvatarView.startRippleAnimation();
        }
    }
    
    /**
     * 停止头像波纹动画
     */
    public void stopAvatarRippleAnimation() {
        if (rippleAvatarView != null) {
            rippleAvatarView.stopRippleAnimation();
        }
    }
    
    /**
     * 设置老师信息
     */
    public void setTeacherInfo(String name, String avatarUrl) {
        // The name is always set, even to null. The avatar loads only for a non-empty URL, so an
        // empty value keeps whatever image was there before.
        if (teacherName != null) {
            teacherName.setText(name);
        }
        
        if (teacherAvatar != null && !TextUtils.isEmpty(avatarUrl)) {
            // 使用Glide加载头像
            Glide.with(getContext()).load(avatarUrl).into(teacherAvatar);
            // The same URL feeds the remote-video fallback avatar, which updateRemoteVideoDisplay
            // shows whenever remote video is hidden.
            Glide.with(getContext()).load(avatarUrl).into(remoteAvatar);
        }
    }

    /**
     * 销毁VideoChatView
     */
    public void destroy() {
        // 清理计时器
        stopCallDurationTimer();
        // Clears every pending callback and message on the Handler, not just the timer. It then
        // nulls the Handler that startCallDurationTimer posts to, so destroy is a final step.
        if (durationHandler != null) {
            // 移除所有回调和消息
            durationHandler.removeCallbacksAndMessages(null);
            durationHandler = null;
        }
        callManage = null;
    }

    /**
     * 显示VideoChatView，重写基类方法添加动画效果
     */
    @Override
    public void show() {
        // Each show restarts the fade from fully transparent, moves the card back to the default
        // margins and resets it to the incoming screen, whatever state it was left in.
        super.show();
        // 添加淡入动画效果
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        alphaAnimator.setDuration(300);
        alphaAnimator.start();
        // 设置默认位置：左上角
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_margin_left);
        int topMargin = getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_margin_top);
        // Left and top margins come from dimens, so a card dragged elsewhere jumps back to this
        // spot on the next show().
        setPosition(leftMargin, topMargin);
        // Runs last, after positioning, so the incoming state and ripple start on a visible,
        // placed card.
        showIncomingCall();
    }

    /**
     * Runs once when the call connects. If the camera is present and permitted, local video is
     * turned on and previewed. Otherwise it is turned off and the button is disabled.
     */
    private void updateVideoButtonStatus() {
        if (videoStatusBtn == null || callManage == null) return;
        VideoCallPermissionManager permissionManager = callManage.getPermissionManager();
        if(permissionManager==null) return;
        // 根据摄像头可用状态更新按钮
        if (permissionManager.hasCameraDeviceAndPermission()) {
            // 摄像头可用，启用视频按钮
            AgoraHelper.getInstance().enableLocalVideo(true);
            // Starting with video on matches the icon that updateVideoButtonUI uses for the on
            // state, so a later toggleVideo flips to off.
            videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_normal);
            videoStatusBtn.setEnabled(true);
            
            // 显示翻转摄像头按钮
            if (reverseCameraBtn != null) {
                reverseCameraBtn.setVisibility(View.VISIBLE);
            }
            
            // 隐藏备用头像
            if (localAvatar != null) {
                localAvatar.setVisibility(View.GONE);
            }
            
            // 设置本地视频显示
            AgoraHelper.getInstance().setupLocalVideo(localVideoContainer);
            
            WidgetLog.INSTANCE.i("[连麦]：视频按钮可用");
        } else {
            // Local video is turned off explicitly. setEnabled(false) also blocks toggleVideo
            // clicks, and the disable icon differs from the close icon that toggleVideo uses.
            AgoraHelper.getInstance().enableLocalVideo(false);
            // 摄像头不可用，禁用视频按钮
            videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_disable);
            videoStatusBtn.setEnabled(false);
            
            // 隐藏翻转摄像头按钮
            if (reverseCameraBtn != null) {
                reverseCameraBtn.setVisibility(View.GONE);
            }
            
            // 显示备用头像
            if (localAvatar != null) {
                localAvatar.setVisibility(View.VISIBLE);
            }
            
            WidgetLog.INSTANCE.i("[连麦]：视频按钮不可用");
        }
    }

    /**
     * 开始通话时长计时器
     */
    private void startCallDurationTimer() {
        // A second showCallConnected while already active keeps the original start time instead of
        // resetting the count to zero.
        if (isCallActive) return;
        
        isCallActive = true;
        // Elapsed time is always measured against this wall-clock start, so a late tick still
        // shows the correct total rather than drifting.
        callStartTime = System.currentTimeMillis();
        
        // 创建定时更新Runnable
        durationUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Checking the flag lets a tick that was already dequeued stop quietly after
                // stopCallDurationTimer.
                if (isCallActive) {
                    updateCallDuration();
                    // The Runnable reposts itself every 1000 ms, forming the loop. removeCallbacks
                    // in stopCallDurationTimer breaks it.
                    durationHandler.postDelayed(this, 1000); // 每秒更新一次
                }
            }
        };
        
        // 立即更新一次
        updateCallDuration();
        
        // 开始定时更新
        durationHandler.postDelayed(durationUpdateRunnable, 1000);
    }
    
    /**
     * 停止通话时长计时器
     */
    private void stopCallDurationTimer() {
        // The flag is cleared first, so updateCallDuration and a running tick both stop even when
        // the Handler is already null.
        isCallActive = false;
        if (durationUpdateRunnable != null && durationHandler != null) {
            durationHandler.removeCallbacks(durationUpdateRunnable);
            durationUpdateRunnable = null;
        }
    }
    
    /**
     * 更新通话时长显示
     */
    private void updateCallDuration() {
        // Once the timer stops, the label keeps the last value shown instead of being cleared.
        if (!isCallActive || callDuration == null) return;
        
        long currentTime = System.currentTimeMillis();
        // Whole seconds are truncated. For example, 3725 s gives hours 3725/3600=1, minutes
        // (3725%3600)/60=125/60=2 and seconds 3725%60=5, so the label reads 01:02:05. Hours are
        // not wrapped, so over 99 the field simply grows.
        long duration = (currentTime - callStartTime) / 1000; // 转换为秒
        
        // 计算时分秒
        int hours = (int) (duration / 3600);
        int minutes = (int) ((duration % 3600) / 60);
        int seconds = (int) (duration % 60);
        
        // 格式化显示时间 HH:MM:SS
        String timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        callDuration.setText(timeText);
    }
    
    /**
     * 重写hide方法，添加通话时长计时器的清理逻辑
     */
    @Override
    public void hide() {
        // 清理挂断确认弹窗
        if (hangUpConfirmDialog != null) {
            // Any open confirmation dialog is closed first, so it cannot outlive the card and
            // later run a hang-up on a hidden view.
            hangUpConfirmDialog.hide();
            hangUpConfirmDialog = null;
        }
        
        // 停止计时器
        stopCallDurationTimer();
        // The base hide runs last, after the dialog and timer cleanup.
        super.hide(); // 调用父类的hide方法
    }

    /**
     * 更新麦克风状态
     */
    private void updateMicrophoneStatus() {
        // Reads the microphone permission again on every call, so a later setAudioInputStatus also
        // picks up a permission change.
        if (micBtn == null || callManage == null) return;
        VideoCallPermissionManager permissionManager = callManage.getPermissionManager();
        if(permissionManager==null) return;
        // 没有麦克风时显示禁用
        isMicrophoneAvailable = permissionManager.hasMicrophoneDeviceAndPermission();
        // Without a usable microphone, local audio is turned off. Otherwise it is turned on in
        // both branches, and only the icon tells silence from talking.
        if (!isMicrophoneAvailable) {
            micBtn.setBackgroundResource(R.mipmap.w_ic_mic_disable);
            AgoraHelper.getInstance().enableLocalAudio(false);
        } else {
            // 有麦克风时根据是否有音频输入显示不同状态
            if (!hasAudioInput) {
                micBtn.setBackgroundResource(R.mipmap.w_ic_mic_normal);
                AgoraHelper.getInstance().enableLocalAudio(true);
            } else {
                micBtn.setBackgroundResource(R.mipmap.w_ic_mic_talking);
                AgoraHelper.getInstance().enableLocalAudio(true);
            }
        }
    }

    /**
     * 设置音频输入状态
     * @param hasInput 是否有音频输入
     */
    public void setAudioInputStatus(boolean hasInput) {
        // Only a real change posts a refresh, so repeated identical reports do not redraw or
        // re-enable audio each time. The update is posted to the view's thread.
        if (this.hasAudioInput != hasInput) {
            this.hasAudioInput = hasInput;
            post(()-> {
                updateMicrophoneStatus();
            });
        }
    }

    /**
     * 更新信号强度显示
     * @param txQuality 发送网络质量
     * @param rxQuality 接收网络质量
     */
    public void updateSignalStrength(int txQuality, int rxQuality) {
        // The mapping and the view update both run inside post, on the view's thread.
        post(() -> {
            SignalStrengthView.SignalStrength strength = convertQualityToSignalStrength(txQuality, rxQuality);
            if (signalStrengthView != null) {
                signalStrengthView.setSignalStrength(strength);
            }
        });
    }
    
    /**
     * 设置远端视频
     */
    public void setupRemoteVideo(int uid) {
        // The uid is stored inside the posted block. A state event handled before this block runs
        // can still see the old uid or -1.
        post(() -> {
            // 保存当前远端用户ID
            currentRemoteUid = uid;
            WidgetLog.INSTANCE.i("[视频通话] 设置远端视频，uid=" + uid);
            
            // 设置远端视频渲染
            if (callManage!=null) {
                // The remote view is bound only while a CallManage is attached.
                AgoraHelper.getInstance().setupRemoteVideo(uid, remoteVideoContainer);
            }
            
            // 初始化远端视频状态
            isRemoteVideoActive = false; // 初始状态未知，等待状态回调
        });
    }
    
    /**
     * 处理远端视频状态变化
     * @param uid 用户ID
     * @param state 视频状态
     * @param reason 状态原因
     */
    public void handleRemoteVideoStateChanged(int uid, int state, int reason) {
        // The state is turned into visible or hidden first, and the display changes only on a
        // transition. A per-state handler then runs for states 0, 1, 3 and 4, and any other value
        // is only logged.
        WidgetLog.INSTANCE.i("[视频通话] 处理远端视频状态变化: uid=" + uid + ", state=" + state + ", reason=" + reason);
        
        // 验证用户ID匹配
        if (currentRemoteUid != -1 && uid != currentRemoteUid) {
            // Events for other uids are dropped, so several remote users cannot fight over the
            // single remote container.
            WidgetLog.INSTANCE.i("[视频通话] 忽略非当前用户的状态变化: currentUid=" + currentRemoteUid + ", eventUid=" + uid);
            return;
        }
        
        // 根据状态变化更新视频显示
        boolean shouldShowVideo = shouldShowVideoForState(state);
        WidgetLog.INSTANCE.i("[视频通话] 状态分析: state=" + state + ", shouldShowVideo=" + shouldShowVideo + ", currentActive=" + isRemoteVideoActive);
        
        // 当视频状态发生变化时，更新显示
        if (isRemoteVideoActive != shouldShowVideo) {
            // Because setupRemoteVideo resets the flag to false, the first state that shows video
            // always rebinds the remote view. Repeated hidden states do nothing here.
            isRemoteVideoActive = shouldShowVideo;
            updateRemoteVideoDisplay(shouldShowVideo);
        }
        
        // 处理具体的状态变化
        switch (state) {
            // States 0 and 4 also show the remote avatar again, which updateRemoteVideoDisplay has
            // already done on a transition. States 1 and 3 only log.
            case 0:
                handleRemoteVideoStopped(uid, reason);
                break;
            case 1:
                handleRemoteVideoStarting(uid, reason);
                break;
            case 3:
                handleRemoteVideoFrozen(uid, reason);
                break;
            case 4:
                handleRemoteVideoFailed(uid, reason);
                break;
            default:
                WidgetLog.INSTANCE.i("[视频通话] 未知的远端视频状态: " + state);
                break;
        }
    }
    
    /**
     * 根据状态判断是否应该显示视频（停止和失败时隐藏视频）
     */
    private boolean shouldShowVideoForState(int state) {
        // Only 0 and 4 hide video. Any other value, including unknown ones, counts as showing it.
        return state != 0 && state != 4;
    }
    
    /**
     * 更新远端视频显示
     */
    private void updateRemoteVideoDisplay(boolean shouldShowVideo) {
        // Swaps between the remote fallback avatar and the rendered remote stream in
        // remoteVideoContainer, for the uid stored by setupRemoteVideo.
        WidgetLog.INSTANCE.i("[视频通话] 更新远端视频显示: showVideo=" + shouldShowVideo);
        
        if (shouldShowVideo) {
            // 隐藏头像，显示视频
            if (remoteAvatar != null) {
                remoteAvatar.setVisibility(View.GONE);
            }
            // The remote view is rebound each time video becomes visible, using currentRemoteUid
            // even when it is still -1.
            AgoraHelper.getInstance().setupRemoteVideo(currentRemoteUid, remoteVideoContainer);
        } else {
            // 显示头像，隐藏视频
            if (remoteAvatar != null) {
                remoteAvatar.setVisibility(View.VISIBLE);
            }
            // Removing the remote view while the avatar is visible keeps the last frame from
            // staying on screen.
            AgoraHelper.getInstance().removeRemoteVideo(remoteVideoContainer);
        }
    }
    
    /**
     * 处理远端视频停止播放
     */
    private void handleRemoteVideoStopped(int uid, int reason) {
        // The avatar is shown even when no transition happened, for example when the same state
        // repeats.
        WidgetLog.INSTANCE.i("[视频通话] 远端视频停止: uid=" + uid + ", reason=" + reason);
        // 显示远端头像
        if (remoteAvatar != null) {
            remoteAvatar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 处理远端视频开始播放
     */
    private void handleRemoteVideoStarting(int uid, int reason) {
        // Only logs. Any display change for this state already happened through
        // shouldShowVideoForState in the caller.
        WidgetLog.INSTANCE.i("[视频通话] 远端视频开始启动: uid=" + uid + ", reason=" + reason);
        
    }
    
    /**
     * 处理远端视频卡顿
     */
    private void handleRemoteVideoFrozen(int uid, int reason) {
        WidgetLog.INSTANCE.i("[视频通话] 远端视频卡顿: uid=" + uid + ", reason=" + reason);

    }
    
    /**
     * 处理远端视频播放失败
     */
    private void handleRemoteVideoFailed(int uid, int reason) {
        // Same result as the stopped case: the avatar is forced visible.
        WidgetLog.INSTANCE.i("[视频通话] 远端视频失败: uid=" + uid + ", reason=" + reason);
        // 显示远端头像
        if (remoteAvatar != null) {
            remoteAvatar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 将网络质量转换为信号强度
     * @param txQuality 发送网络质量
     * @param rxQuality 接收网络质量
     * @return 信号强度
     */
    private SignalStrengthView.SignalStrength convertQualityToSignalStrength(int txQuality, int rxQuality) {
        // 取发送和接收质量的最差值，然后转换为信号强度
        int avgQuality = Math.max(txQuality, rxQuality);

        // The higher of the two values wins, and higher values map to weaker signal. For example,
        // tx 2 and rx 5 give 5, which is WEAK. Both at 1 give STRONG.
        switch (avgQuality) {
            case 1:
            case 2:
                return SignalStrengthView.SignalStrength.STRONG;
            case 3:
            case 4:
                return SignalStrengthView.SignalStrength.MEDIUM;
            case 5:
            case 6:
                return SignalStrengthView.SignalStrength.WEAK;
            default:
                // Values outside 1 to 6, including 0 and negatives, fall through to WEAK.
                return SignalStrengthView.SignalStrength.WEAK;
        }
    }
    
    /**
     * 显示挂断确认弹窗
     */
    private void showHangUpConfirmDialog(Runnable onConfirm) {
        // 检查Context是否为Activity
        if (!(getContext() instanceof Activity)) {
            // 如果不是Activity，直接执行确认操作
            if (onConfirm != null) onConfirm.run();
            // With no Activity to host a dialog, the hang-up has already run directly above, and
            // the method returns so no dialog is built.
            return;
        }
        
        // 如果已有弹窗实例，先关闭它
        if (hangUpConfirmDialog != null) {
            // Only one confirmation is kept at a time. The old controller is hidden and then
            // replaced by the new one below.
            hangUpConfirmDialog.hide();
        }
        
        // 创建新的弹窗控制器
        hangUpConfirmDialog = new CommonDialogController("hang_up_dialog_" + (++dialogCounter));
        hangUpConfirmDialog.init((Activity) getContext(), -1, -1);
        // Both callbacks clear the field, so hide() afterwards does not touch a finished dialog.
        // The confirm path runs the hang-up before clearing it.
        hangUpConfirmDialog.setDialogCallback(new CommonDialogView.DialogCallback() {
            @Override
            public void onConfirm() {
                // 用户点击确认，执行回调
                if (onConfirm != null) {
                    onConfirm.run();
                }
                hangUpConfirmDialog = null;
            }
            
            @Override
            public void onCancel() {
                // 用户取消挂断
                Log.d(TAG, "User cancelled hang up");
                hangUpConfirmDialog = null;
            }
        });
        
        // 构建弹窗配置
        String config = "{\n" +
                "\"title\": \"" + ViewTextManage.getInstance().getText("w_tip") + "\",\n" +
                "\"content\": \"" + ViewTextManage.getInstance().getText("w_call_hangup_confirm_content") + "\",\n" +
                "\"cancelText\": \"" + ViewTextManage.getInstance().getText("w_cancel") + "\",\n" +
                "\"confirmText\": \"" + ViewTextManage.getInstance().getText("w_confirm") + "\",\n" +
                "\"showCloseIcon\": false,\n" +
                "\"strongButton\": false\n" +
                "}";
        
        // 设置配置并显示
        hangUpConfirmDialog.setData(config);
        // The dialog texts above come from ViewTextManage by key, so it shows whatever localized
        // strings are loaded there.
        hangUpConfirmDialog.show();
        WidgetLog.INSTANCE.i("[连麦]：挂断确认弹窗展示");
    }

    /**
     * INCOMING and CONNECTED follow the two layouts. ENDED is set only when a hang-up is carried
     * out.
     */
    public enum CallState {
        INCOMING,    // 来电界面
        CONNECTED,   // 通话中
        ENDED        // 通话结束
    }
}
