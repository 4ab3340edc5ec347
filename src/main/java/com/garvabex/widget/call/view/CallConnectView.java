/*
 * A draggable floating call bar that shows connection progress, elapsed time, a signal icon,
 * speaker volume and a hang-up button. showView puts it in an expanded, connecting state, and
 * connectSuccess starts a one-second timer on a Handler that runs on the main looper. closeView
 * plays the hang-up sound, hides the bar and clears pending messages. When a drag ends near the
 * left or right edge, adsorb shifts the content by 70dp and swaps to a compact status view that
 * blocks dragging until it is tapped. Drag results are kept in newLeft and newRight so a delayed
 * message can collapse the bar back to the same edge.
 */
package com.garvabex.widget.call.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.callback.CallViewCallback;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.util.ScreenUtils;
import com.garvabex.widget.util.ToastHelper;

import java.io.IOException;

public class CallConnectView extends BaseFloatView {

    /**
     * This is the content container whose left margin the slide animation drives.
     */
    protected View view_content;
    private View view_normal_status, btn_call_refuse;
    private ProgressBar pb_volume, pb_adsorb_volume;
    private ImageView iv_call_signal;
    private TextView tv_call_duration;
    private LinearLayout view_adsorb_status;

    /**
     * Both message codes share one Handler: WHAT_ADSORB collapses the bar again to its last edge,
     * and WHAT_TIME advances the call clock.
     */
    private Handler handler;
    private final int WHAT_ADSORB = 12;
    private final int WHAT_TIME = 13;

    private HTAudioPlayer audioPlayer;
    private AssetFileDescriptor sound_call_hang_up;
    /**
     * This becomes true only once an edge slide has finished. While it is set, touches are not
     * intercepted and drag callbacks return early.
     */
    private boolean isInAdsorbState = false;

    public CallConnectView(Context context, HTAudioPlayer audioPlayer) {
        super(context);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_ADSORB:
                        // This uses the bounds saved by the last onDragFinished, so the bar
                        // collapses back to the edge it was snapped to.
                        adsorb(newLeft, newRight);
                        break;
                    case WHAT_TIME:
                        // Returning here without rescheduling stops the clock when the duration
                        // view was never found.
                        if (tv_call_duration == null) {
                            return;
                        }
                        // The clock increments and reschedules itself each second until closeView
                        // removes WHAT_TIME. The delay is counted from when each message is
                        // handled, so small lags add up.
                        callDuration++;
                        tv_call_duration.setText(formatTime(callDuration * 1000));
                        handler.sendEmptyMessageDelayed(WHAT_TIME, 1000);
                        break;
                    default:
                        break;
                }
            }

            // This builds H:MM:SS with each field padded to two digits, and hours above 99 print
            // in full. Example: 3725 seconds gives hour 1, minute 2 and second 5, so the result is
            // 01:02:05. A zero field is written as 00.
            private String formatTime(long millisecond) {
                int totalSeconds = (int) (millisecond / 1000);
                int second = totalSeconds % 60;
                int minute = (totalSeconds / 60) % 60;
                int hour = totalSeconds / 3600;
                StringBuilder formatted = new StringBuilder("");
                if (hour > 9) {
                    formatted.append(hour);
                    formatted.append(":");
                } else if (hour > 0) {
                    formatted.append("0");
                    formatted.append(hour);
                    formatted.append(":");
                } else {
                    formatted.append("00");
                    formatted.append(":");
                }
                if (minute > 9) {
                    formatted.append(minute);
                    formatted.append(":");
                } else if (minute > 0) {
                    formatted.append("0");
                    formatted.append(minute);
                    formatted.append(":");
                } else {
                    formatted.append("00");
                    formatted.append(":");
                }
                if (second > 9) {
                    formatted.append(second);
                } else if (second > 0) {
                    formatted.append("0");
                    formatted.append(second);
                } else {
                    formatted.append("00");
                }
                return formatted.toString();
            }
        };

        this.audioPlayer = audioPlayer;
        AssetManager assetManager = getContext().getAssets();
        try {
            // If the asset cannot be opened, the exception is ignored and the field stays null.
            sound_call_hang_up = assetManager.openFd("audio_connect_refuse.mp3");
        } catch (IOException ignored) {
        }
        // The bar starts hidden, draggable and anchored at top center. The base class's edge snap
        // is turned off because edge handling is done by adsorb and onDragFinished here.
        initCallView();
    }

    @Override
    protected void addContentView(ViewGroup parent) {
        // 加载布局 本地的R资源文件
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.w_view_call, parent, true);
        // With attachToRoot true, inflate returns parent itself, so the lookups search the whole
        // parent.
        initViewReferences(contentView);
    }

    // 私有化初始化通话视图逻辑
    private void initCallView() {
        // 设置可拖动
        setEnableDrag(true);
        // 设置隐藏状态
        setVisibility(GONE);
        // 设置顶部居中
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // 禁用边缘吸附效果
        setEdgeSnapEnabled(false);
    }
    
    /**
     * 初始化视图引用
     */
    private void initViewReferences(View contentView) {
        view_content = contentView.findViewById(R.id.view_content);
        view_normal_status = contentView.findViewById(R.id.view_normal_status);
        iv_call_signal = contentView.findViewById(R.id.iv_call_signal);
        tv_call_duration = contentView.findViewById(R.id.tv_call_duration);
        pb_volume = contentView.findViewById(R.id.pb_volume);
        btn_call_refuse = contentView.findViewById(R.id.btn_call_refuse);

        view_adsorb_status = contentView.findViewById(R.id.view_adsorb_status);
        pb_adsorb_volume = contentView.findViewById(R.id.pb_adsorb_volume);

        // Both bars use a range of 0 to 100, matching the volume range onSpeakerVolume documents.
        pb_volume.setMax(100);
        pb_adsorb_volume.setMax(100);
        
        // A tap acts only while the bar is collapsed. It expands the bar and schedules WHAT_ADSORB
        // to collapse it again after three seconds, unless a drag starts first and cancels it.
        view_adsorb_status.setOnClickListener(v -> {
            if (view_normal_status.getVisibility() == VISIBLE) {
                return;
            }
            adsorb(-1, -1);
            handler.sendEmptyMessageDelayed(WHAT_ADSORB, 3000);
        });

        // 挂断连接按钮点击事件，挂断连接
        btn_call_refuse.setOnClickListener(v -> {
            // Closing first plays the hang-up sound and stops the timer; only then is the owner
            // notified.
            closeView();
            if (callback != null) {
                callback.onHangUpCall();
            }
        });

    }

    /**
     * 吸附动画
     */
    private void adsorb(int left, int right) {
        // The bar expands when left and right are both 0 or below. It collapses to the left when
        // left is under 5 percent of this view's width, or to the right when right exceeds 95
        // percent. For any other position, nothing happens.
        if (view_normal_status == null || view_adsorb_status == null) {
            return;
        }
        int selfWidth = getWidth();

        // 70dp is the distance the content slides during a collapse.
        int space = ScreenUtils.dp2px(getContext(), 70);
        // The (-1, -1) call is the expand request. Margins are zeroed and alpha restored because
        // the collapse animations changed both.
        if (left <= 0 && right <= 0) {
            isInAdsorbState = false;
            setEnableDrag(true);
            view_normal_status.setVisibility(VISIBLE);
            view_adsorb_status.setVisibility(GONE);

            LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) view_content.getLayoutParams();
            contentLayoutParams.setMargins(0, 0, 0, 0);
            view_normal_status.setAlpha(1);
            return;
        }
        // Example: with a width of 1000 px, a left of 30 is under 50 and collapses left. The
        // content margin animates from 0 to -space while the normal status fades out. The compact
        // view stays hidden, anchored right with a 12dp margin, until the slide ends.
        if (left < selfWidth * 0.05) {//左侧吸附
            ObjectAnimator slideAnimator = ObjectAnimator
                    .ofInt(CallConnectView.this, "adsorbAnim", 0, -space);
            slideAnimator.setDuration(250);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(view_normal_status, "alpha", 1, 0);
            alpha.setDuration(250);
            alpha.start();

            view_adsorb_status.setVisibility(GONE);
            FrameLayout.LayoutParams adsorbLayoutParams = (FrameLayout.LayoutParams) view_adsorb_status.getLayoutParams();
            adsorbLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            adsorbLayoutParams.rightMargin = ScreenUtils.dp2px(getContext(), 12);
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Only after the slide completes does the bar enter the collapsed state and
                    // swap its views.
                    isInAdsorbState = true;
                    setEnableDrag(false);
                    view_normal_status.setVisibility(GONE);
                    view_adsorb_status.setVisibility(VISIBLE);
                    slideAnimator.removeAllListeners();
                    slideAnimator.cancel();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            slideAnimator.start();
        } else if (right > selfWidth * 0.95) {//右侧吸附
            ObjectAnimator slideAnimator = ObjectAnimator
                    .ofInt(CallConnectView.this, "adsorbAnim", 0, space);
            slideAnimator.setDuration(250);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(view_normal_status, "alpha", 1, 0);
            alpha.setDuration(250);
            alpha.start();

            view_adsorb_status.setVisibility(GONE);
            FrameLayout.LayoutParams adsorbLayoutParams = (FrameLayout.LayoutParams) view_adsorb_status.getLayoutParams();
            adsorbLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            adsorbLayoutParams.leftMargin = ScreenUtils.dp2px(getContext(), 12);
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isInAdsorbState = true;
                    setEnableDrag(false);
                    view_normal_status.setVisibility(GONE);
                    view_adsorb_status.setVisibility(VISIBLE);
                    slideAnimator.removeAllListeners();
                    slideAnimator.cancel();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            slideAnimator.start();
        }
    }

    // 由属性动画 "adsorbAnim" 通过反射调用
    @SuppressWarnings("unused")
    private void setAdsorbAnim(int margin) {
        // Each animation frame sets only the left margin of view_content; negative values move the
        // content left and positive values move it right.
        WidgetLog.INSTANCE.i("margin:" + margin);
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) view_content.getLayoutParams();
        contentLayoutParams.setMargins(margin, 0, 0, 0);
        view_content.setLayoutParams(contentLayoutParams);
    }

    // 旧的边距
    protected int[] oldMargins = new int[]{0, 0, 0, 0};

    /**
     * Fullscreen clears the root margins without touching oldMargins, so leaving fullscreen
     * restores the values last passed to setContentMargins.
     */
    protected void changeShowMode(boolean fullscreen) {
        if (rootView == null) {
            return;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        if (fullscreen) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            float density = getResources().getDimension(R.dimen.w_card_elevation);
            layoutParams.setMargins(oldMargins[0], oldMargins[1], oldMargins[2], oldMargins[3]);
        }
        rootView.setLayoutParams(layoutParams);
    }

    /**
     * The margins are recorded in oldMargins for changeShowMode and then applied. Wrap-content
     * parameters are created when the root has none.
     */
    public void setContentMargins(int left, int top, int right, int bottom) {
        if (rootView == null) {
            return;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        oldMargins[0] = left;
        oldMargins[1] = top;
        oldMargins[2] = right;
        oldMargins[3] = bottom;
        layoutParams.setMargins(left, top, right, bottom);
        rootView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDragStarted(View view) {
        super.onDragStarted(view);
        // While the bar is expanded, a drag cancels any pending timed collapse so the bar is not
        // pulled to an edge mid-drag.
        if (isInAdsorbState) {
            return;
        }
        handler.removeMessages(WHAT_ADSORB);
    }

    int newTop = 0, newLeft = 0, newRight = 0, newBottom = 0;

    @Override
    protected void onDragFinished(View finalView, float x, float y) {
        super.onDragFinished(finalView, x, y);
        if (isInAdsorbState) {
            return;
        }
        // The dragged view's bounds are saved first. If the view is within 5 percent of an edge,
        // it snaps to 0 or flush with this view's right side, then collapses. Example: width 1000
        // and a 300-wide view dropped at left 720 gives right 1020, which is over 950, so newLeft
        // becomes 700 and the bar collapses right.
        if (finalView != null) {
            newLeft = finalView.getLeft();
            newTop = finalView.getTop();
            newRight = newLeft + finalView.getWidth();
            newBottom = newTop + finalView.getHeight();
            int selfWidth = getWidth();

            if (newLeft < selfWidth * 0.05) {//左侧吸附
                newLeft = 0;
            } else if (newRight > selfWidth * 0.95) {//右侧吸附
                newLeft = selfWidth - finalView.getWidth();
            }
            setPosition(Gravity.LEFT | Gravity.TOP, newLeft, newTop);
            adsorb(newLeft, newRight);
        }
    }

    private CallViewCallback callback;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the bar is collapsed, touches are never intercepted for dragging, so taps reach
        // the compact status view.
        if (isInAdsorbState) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    public void setOnCallViewCallback(CallViewCallback callback) {
        this.callback = callback;
    }

    private long lastNetworkTime;

    /**
     * 更新网络质量
     */
    public void changeNetworkQuality(int quality) {
        // Quality 1 or 2 shows the strongest icon and 3 the middle one. Any other value shows the
        // weakest icon, plus a toast limited to one per 60 seconds. lastNetworkTime is 0 after
        // showView, so the first poor report toasts at once.
        NativeHelper.getInstance().runUIThread(() -> {
            if (getVisibility() != VISIBLE) {
                return;
            }
            if (iv_call_signal == null) {
                return;
            }
            if (quality == 1 || quality == 2) {
                iv_call_signal.setImageResource(R.mipmap.w_ic_call_signal_3);
            } else if (quality == 3) {
                iv_call_signal.setImageResource(R.mipmap.w_ic_call_signal_2);
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastNetworkTime >= 60000){//间隔至少超过60秒吐司提示一次
                    lastNetworkTime = currentTime;
                    ToastHelper.getInstance().show(getContext(),"网络卡顿");
                }
                iv_call_signal.setImageResource(R.mipmap.w_ic_call_signal_1);
            }
        });
    }


    /**
     * 通话中实时展示音量
     *
     * @param volume 音量(0 - 100)
     */
    public void onSpeakerVolume(int volume) {
        // Both bars are updated so the value is current whichever view is showing. Updates are
        // dropped while the bar is not visible.
        NativeHelper.getInstance().runUIThread(() -> {
            if (getVisibility() != VISIBLE) {
                return;
            }
            if (pb_volume != null) {
                pb_volume.setProgress(volume);
            }
            if (pb_adsorb_volume != null) {
                pb_adsorb_volume.setProgress(volume);
            }
        });

    }

    private int callDuration;

    public void showView() {
        // Resetting lastNetworkTime lets the first poor-network toast of this call appear
        // immediately. Unlike the other public methods, this one does not post its work through
        // runUIThread.
        lastNetworkTime = 0;
        show();
        adsorb(-1, -1);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setContentMargins(0, ScreenUtils.dp2px(getContext(), 25), 0, 0);
        // The hang-up button stays disabled until connectSuccess enables it.
        btn_call_refuse.setEnabled(false);

        // 连接中提示
        tv_call_duration.setText("连接中...");
    }

    public void connectSuccess() {
        // The clock is reset and WHAT_TIME first fires one second later, so the first tick shows
        // 00:00:01.
        NativeHelper.getInstance().runUIThread(() -> {
            setVisibility(VISIBLE);
            btn_call_refuse.setEnabled(true);
            callDuration = 0;
            pb_adsorb_volume.setProgress(0);
            pb_volume.setProgress(0);
            // 设置通话时长 先按照00来显示
            tv_call_duration.setText("00:00:00");
            handler.sendEmptyMessageDelayed(WHAT_TIME, 1000);
        });
    }

    /**
     * 关闭通话视图
     */
    public void closeView() {
        NativeHelper.getInstance().runUIThread(() -> {
            // The method does nothing when the bar is already GONE.
            if (getVisibility() == GONE) {
                return;
            }
            // The player is set to full volume and reset before the hang-up sound plays.
            if (audioPlayer != null) {
                audioPlayer.setVolume(1f);
                audioPlayer.reset();
                audioPlayer.playAudio(sound_call_hang_up);
            }
            hide();
            // Removing both codes stops the clock and any pending collapse, so a later showView
            // starts without stale messages.
            handler.removeMessages(WHAT_ADSORB);
            handler.removeMessages(WHAT_TIME);
            callDuration = 0;
        });
    }
}
