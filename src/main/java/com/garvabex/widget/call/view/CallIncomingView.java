/*
 * Shows an incoming-call banner, with answer and reject buttons and a timeout, attached to the top
 * of the hosting activity's window. showView attaches the banner, animates it in and arms a
 * main-thread timeout message. closeView hides and detaches it and cancels that message. Answer,
 * reject and timeout each call closeView before notifying the registered CallViewCallback. An
 * answer tap is honoured only while enableClick is true; showView sets the flag and a handled
 * answer clears it.
 */
package com.garvabex.widget.call.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.callback.CallViewCallback;
import com.garvabex.widget.util.ScreenUtils;

public class CallIncomingView extends LinearLayout {

    private LottieAnimationView view_lottie_1;

    private LottieAnimationView btn_call_agree;

    private View btn_call_refuse;

    private TextView tv_teacher_name;

    /**
     * Receives answer and refuse events; it may stay null, in which case every notify step is
     * skipped and the banner only closes.
     */
    private CallViewCallback callback;

    /**
     * Decor view of the hosting activity. It is looked up on the first showView and reused for
     * later showings and for removal in closeView.
     */
    private FrameLayout windowView;

    /**
     * Gates the answer button. It is false after construction and after a handled answer, and true
     * from each showView, so repeat answer taps within one showing are ignored.
     */
    private boolean enableClick;

    public CallIncomingView(Context context) {
        super(context);
        initView();
    }

    private final int WHAT_AUTO_CANCEL = 14;


    /**
     * Bound to the main looper, so the timeout's closeView runs on the UI thread. A timeout
     * reports the same refusal code as the reject button.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_AUTO_CANCEL) {
                closeView();
                if (callback != null) {
                    callback.onRefuseCall(4);
                }
            }
        }
    };


    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_calling, this);

        view_lottie_1 = findViewById(R.id.view_lottie_1);

        btn_call_agree = findViewById(R.id.btn_call_agree);
        btn_call_refuse = findViewById(R.id.btn_call_refuse);
        tv_teacher_name = findViewById(R.id.tv_teacher_name);

        enableClick = false;

        btn_call_agree.setOnClickListener(view -> {
            WidgetLog.INSTANCE.i("连麦 用户点击同意接听:" + enableClick);
            if (!enableClick) {
                return;
            }
            closeView();
            if (callback != null) {
                callback.onAgreeCall();
            }
            // The flag is cleared after the callback, so a second tap before the view is gone does
            // nothing.
            enableClick = false;
        });

        // Unlike answer, reject does not check enableClick.
        btn_call_refuse.setOnClickListener(view -> {
            WidgetLog.INSTANCE.i("连麦 用户点击拒绝接听");
            closeView();
            if (callback != null) {
                callback.onRefuseCall(4);
            }
        });
    }

    public void showView(String teacherName) {

        if (windowView == null) {
            // The view's Context must be an Activity, or this cast throws.
            windowView = (FrameLayout) ((Activity) getContext()).getWindow().getDecorView();
        }
        // Detaches the banner from any current parent first, since adding a view that still has a
        // parent throws.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = ScreenUtils.dp2px(getContext(), 15);
        windowView.addView(this, params);

        enableClick = true;

        if (tv_teacher_name != null) {
            tv_teacher_name.setText(teacherName);
        }
        // Drop any auto-cancel left over from an earlier showing, then cancel this one after 60 s.
        handler.removeMessages(WHAT_AUTO_CANCEL);
        handler.sendEmptyMessageDelayed(WHAT_AUTO_CANCEL, 60000);
        setVisibility(VISIBLE);
        // Slides the banner up from 15 dp below its final place to 0 while fading from 0.3 to full
        // alpha, together over 280 ms with an accelerating curve.
        ObjectAnimator animatorTranslationY = ObjectAnimator.ofFloat(this, "translationY",
                ScreenUtils.dp2px(getContext(), 15), 0);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(this, "alpha", 0.3f, 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorTranslationY, animatorAlpha);
        animatorSet.setDuration(280);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
        if (view_lottie_1 != null) {
            view_lottie_1.playAnimation();
        }
        if (btn_call_agree != null) {
            btn_call_agree.playAnimation();
        }
    }

    public void closeView() {
        // Returns at once when already GONE, so a second close does nothing until showView makes
        // the banner visible again.
        if (getVisibility() == GONE) {
            return;
        }
        handler.removeMessages(WHAT_AUTO_CANCEL);
        setVisibility(GONE);
        if (view_lottie_1 != null) {
            view_lottie_1.pauseAnimation();
        }
        if (btn_call_agree != null) {
            btn_call_agree.pauseAnimation();
        }
        if (windowView != null) {
            windowView.removeView(this);
        }
    }


    public void setOnCallViewCallback(CallViewCallback callback) {
        this.callback = callback;
    }
}
