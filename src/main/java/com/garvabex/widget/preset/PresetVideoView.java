/*
 * Floating video view that shows a preset clip in either a small or a big frame and drives
 * playback through a PresetVideoMediaBridge. setHTMediaBridge moves the bridge's video view into
 * this layout; setData then chooses the mode, makes the view visible, registers mediaItem for
 * player updates and loads the URL. In small mode a delayed handler message hides the view after
 * 30 seconds and reports onVideoCache unless the user taps first, which restarts the clip and
 * animates the frame into big mode. mediaItem toggles the start button and loading indicator from
 * player status, and hide unregisters it and cancels the pending message and animation.
 */
package com.garvabex.widget.preset;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.BaseVideoView;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.PresetVideoMediaBridge;
import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.bridge.WidgetMediaItem;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.util.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地预制资源视频
 */
public class PresetVideoView extends BaseFloatView {
    /**
     * Message id of the small-mode timeout; setData, the tap handler and hide cancel it with
     * removeMessages.
     */
    private final int MSG_WHAT = 234;
    private ViewGroup view_video;
    //播放器
    private PresetVideoMediaBridge bridge;
    //状态控制
    private View view_preset_video, iv_video_loading, iv_video_start;
    //加载、播放
    private OnPresetVideoListener listener;
    //播放地址
    private String videoUrl;
    //缩放
    private ValueAnimator scaleAnim;
    //是否是大图模式
    private boolean isBigMode;

    private TextView big_teacher_name;
    private View small_anim, small_tip_click;

    private Map<String, Boolean> urlMap;

    public PresetVideoView(Context context) {
        this(context, null);
    }

    public PresetVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresetVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void addContentView(ViewGroup float_view_container) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_preset_video, float_view_container);
        setCardElevation(0);
        view_preset_video = findViewById(R.id.view_preset_video);
        view_video = view_preset_video.findViewById(R.id.view_video);
        iv_video_loading = view_preset_video.findViewById(R.id.iv_video_loading);
        iv_video_start = view_preset_video.findViewById(R.id.iv_video_start);
        small_anim = view_preset_video.findViewById(R.id.small_anim);
        small_tip_click = view_preset_video.findViewById(R.id.small_tip_click);
        big_teacher_name = view_preset_video.findViewById(R.id.big_teacher_name);
        urlMap = new HashMap<>();

        // Must run after the lookups above, since it sets listeners on view_preset_video and
        // iv_video_start.
        addListener();

        // 隐藏
        setVisibility(GONE);

        //默认小图
        isBigMode = false;
        // Runs before createAnim, so scaleAnim is still null; passing false for isAnim keeps
        // switchMode from starting it.
        switchMode(false, isBigMode);

        //创建动画
        createAnim();

        setEnableDrag(false);
    }

    public boolean isBigMode() {
        return isBigMode;
    }


    /**
     * Identifies this view to the bridge in every play, pause, seek, load and removeMediaItem
     * call, and mediaItem returns it as its name so removeMediaItem(TAG) matches the item added in
     * setData.
     */
    private final String TAG = PresetVideoView.class.getName();

    /**
     * Plays the URL last stored by setData; before any setData call videoUrl is null.
     */
    public void startView() {
        if (bridge == null) {
            return;
        }
        bridge.play(TAG, videoUrl);
    }


    public void pauseView() {
        if (bridge == null) {
            return;
        }
        bridge.pause(TAG, false);
    }

    /**
     * Bound to the main looper so the delayed timeout runs hide and the listener on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT) {
                //缓存小图片视频
                if (listener != null) {
                    hide();
                    listener.onVideoCache();
                }
            }
        }
    };

    private WidgetMediaItem mediaItem = new DefaultWidgetMediaItem() {
        @Override
        public String getName() {
            return TAG;
        }

        @Override
        public void updateMediaStatus(VideoStatus status) {
            super.updateMediaStatus(status);
            //更新起播按钮
            if (isBigMode && status == VideoStatus.STATE_PAUSE) {
                iv_video_start.setVisibility(VISIBLE);
            } else {
                iv_video_start.setVisibility(GONE);
            }

            //大图模式下播放结束，自动关闭预制视频
            if (status == VideoStatus.STATE_COMPLETED) {
                if (isBigMode) {
                    hide();
                }
            }
        }

        @Override
        public void updateLoadingStatus(boolean isLoading) {
            if (iv_video_loading == null) {
                return;
            }

            //更新加载中 ui
            iv_video_loading.setVisibility(isLoading ? VISIBLE : GONE);
        }
    };

    private void addListener() {
        view_preset_video.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In big mode taps on the frame do nothing; resuming goes through iv_video_start.
                if (isBigMode) {
                    //大图模式，点击空端不处理
                    return;
                }

                //取消超时消息
                handler.removeMessages(MSG_WHAT);
                if (bridge != null) {
                    // Enlarging restarts the clip from position 0.
                    bridge.seekTo(TAG, 0);

                }
                // With isAnim true, switchMode starts scaleAnim and sets the frame to 0 by 0 so
                // the animation grows it.
                switchMode(true, true);
                if (listener != null) {
                    listener.onVideoShowBig();
                }
            }
        });
        iv_video_start.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.play(TAG, videoUrl);
            }
        });
    }

    // 设置HTMediaBridge
    public void setHTMediaBridge(WidgetMediaBridge bridge) {
        // Any other bridge type is ignored and the previous bridge, if any, stays in use.
        if (!(bridge instanceof PresetVideoMediaBridge)) {
            return;
        }

        this.bridge = (PresetVideoMediaBridge) bridge;
        BaseVideoView videoView = this.bridge.getVideoView();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A View can have only one parent, so it is detached from any earlier container before
        // being added here.
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        //设置圆角
        this.bridge.setRoundCorner(ScreenUtils.dp2px(getContext(), 2));
        view_video.addView(videoView, lp);
    }

    public void setTeacherName(String teacherName) {
        if (big_teacher_name != null) {
            big_teacher_name.setText(teacherName);
        }
    }

    /**
     * mode true selects the big frame, false the small one.
     */
    public void setData(boolean mode, String videoUrl) {
        //模式不同时先切换模式
        if (isBigMode != mode) {
            // Switches without animation; the animated switch happens only from a tap.
            switchMode(false, mode);
        }
        //大图模式下通知外层
        if (mode) {
            if (listener != null) {
                listener.onVideoShowBig();
            }
        }
        setVisibility(VISIBLE);
        // Clearing before scheduling makes repeated calls restart the count: setData small at 0 s
        // and again at 20 s hides at 50 s, not 30 s.
        handler.removeMessages(MSG_WHAT);
        //小图30s后隐藏
        if (!mode) {
            handler.sendEmptyMessageDelayed(MSG_WHAT, 30 * 1000);
        }

        // Stored after IMUtils.checkScheme so startView and the start button replay the same URL
        // that was loaded.
        this.videoUrl = IMUtils.checkScheme(videoUrl);
        if (bridge != null) {
            bridge.addMediaItem(mediaItem);
            bridge.loadMedia(TAG, mode, this.videoUrl);
        }
    }

    @Override
    public void show() {
        super.show();
        animateTo(500);
    }

    @Override
    public void hide() {
        super.hide();
        // cancel assumes createAnim already ran, which addContentView does.
        scaleAnim.cancel();
        //销毁时需要取消监听
        if (bridge != null) {
            bridge.removeMediaItem(TAG);
        }
        //取消超时回调
        handler.removeMessages(MSG_WHAT);
        //取消动画
        view_preset_video.clearAnimation();
        view_video.clearAnimation();
    }


    /**
     * Sizes are in dp: big is 190 by 107 with a 5 dp radius and 1 dp inset, small is 70 by 40 with
     * 2 dp and 0.5 dp; isAnim matters only for big mode.
     */
    private void switchMode(boolean isAnim, boolean isBigMode) {
        int width, height;
        float dp;
        // 视频区域与边框之间的间距
        int margin;
        if (isBigMode) {
            //设置 drawable
            view_preset_video.setBackgroundResource(R.drawable.w_bg_preset_video2);
            width = 190;
            height = 107;
            dp = 5;
            margin = ScreenUtils.dp2px(getContext(), 1f);
            if (isAnim && scaleAnim != null) {
                scaleAnim.start();
                // Zero size lets scaleAnim grow the frame from nothing through setSize instead of
                // jumping to full size.
                width = height = 0;
            }
            ViewGroup.LayoutParams layoutParams = iv_video_loading.getLayoutParams();
            layoutParams.width = layoutParams.height = ScreenUtils.dp2px(getContext(), 16);
            iv_video_loading.setLayoutParams(layoutParams);
            small_anim.setVisibility(GONE);
            small_tip_click.setVisibility(GONE);
            big_teacher_name.setVisibility(VISIBLE);
        } else {
            view_preset_video.setBackgroundResource(R.drawable.w_bg_preset_video);
            width = 70;
            height = 40;
            dp = 2;
            margin = ScreenUtils.dp2px(getContext(), 0.5f);
            ViewGroup.LayoutParams layoutParams = iv_video_loading.getLayoutParams();
            layoutParams.width = layoutParams.height = ScreenUtils.dp2px(getContext(), 8);
            iv_video_loading.setLayoutParams(layoutParams);
            small_anim.setVisibility(VISIBLE);
            small_tip_click.setVisibility(VISIBLE);
            big_teacher_name.setVisibility(GONE);
        }
        // 设置大小
        FrameLayout.LayoutParams vp_lp = (FrameLayout.LayoutParams) view_video.getLayoutParams();
        vp_lp.topMargin = margin;
        vp_lp.leftMargin = margin;
        vp_lp.bottomMargin = margin;
        vp_lp.rightMargin = margin;
        view_video.setLayoutParams(vp_lp);
        setFrame(getGravity(), Integer.MIN_VALUE, Integer.MIN_VALUE, ScreenUtils.dp2px(getContext(), width), ScreenUtils.dp2px(getContext(), height));
        // The radius is set only once the bridge has a video view.
        if (bridge != null && bridge.getVideoView() != null) {
            bridge.setRoundCorner(ScreenUtils.dp2px(getContext(), dp));
        }
        //最后切换 bigMode
        this.isBigMode = isBigMode;
    }

    public void setOnPresetVideoListener(OnPresetVideoListener listener) {
        this.listener = listener;
    }

    private void createAnim() {
        scaleAnim = ValueAnimator.ofFloat(0f, 1f);
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // 2.7142857 scales 70 dp to 190 dp, the big-mode width; the same factor takes 40
                // dp to about 108.6 dp, and value runs 0 to 1 across the animation.
                int width = (int) (ScreenUtils.dp2px(getContext(), 70) * 2.7142857142857143f * value);
                int height = (int) (ScreenUtils.dp2px(getContext(), 40) * 2.7142857142857143f * value);
                setSize(width, height);
            }
        });
        // The growth from 0 to full size takes 300 ms.
        scaleAnim.setDuration(300);
    }

}
