/*
 * Shows toasts through a process-wide singleton bound to the main looper. It either inflates a
 * custom layout holding a message text view or falls back to the platform text toast. While a
 * toast is held, a new request only replaces its text instead of stacking another toast. Each
 * shown toast schedules message 1 two seconds later, which runs cleanToast to drop the references,
 * so the next call builds a fresh toast. Defaults for duration, gravity and offsets come from the
 * setters; Builder supplies per-call settings and clears any current toast first.
 */
package com.garvabex.widget.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvabex.widget.R;

import java.lang.ref.WeakReference;

public class ToastHelper {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static ToastHelper helper;
    /**
     * The custom-layout toast is held weakly and rebuilt once it has been collected, while the
     * field below holds the system-style toast strongly.
     */
    private WeakReference<Toast> weakToast;
    private Toast toast;
    private Handler handler;
    private int duration, gravity;
    private int xOffset, yOffset;

    private ToastHelper() {
        this.weakToast = null;
        // A main-looper handler, so the release message and text updates run on the UI thread
        // whichever thread calls.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    cleanToast();
                }
            }
        };
        duration = Toast.LENGTH_SHORT;
        gravity = Gravity.CENTER;
        xOffset = 0;
        yOffset = 0;
    }

    public static ToastHelper getInstance() {
        if (helper == null) {
            synchronized (ToastHelper.class) {
                if (helper == null) {
                    helper = new ToastHelper();
                }
            }
        }
        return helper;
    }

    public void setDuration(int duration) {
        // Any value other than LENGTH_SHORT is stored as LENGTH_LONG.
        this.duration = duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    private Toast getToast(Context context) {
        Toast tempToast;
        // A collected or cleared reference yields a new blank Toast whose view is null; showCustom
        // takes that as the signal to set it up and show it.
        if (weakToast == null || weakToast.get() == null) {
            tempToast = new Toast(context);
            weakToast = new WeakReference<>(tempToast);
        } else {
            tempToast = weakToast.get();
        }
        return tempToast;
    }

    private void cleanToast() {
        // The dropped toast's pending release must not cancel the next one.
        handler.removeMessages(1);
        if (weakToast != null) {
            weakToast.clear();
            weakToast = null;
        }
        // cancel hides the system toast if it is still showing before the reference is dropped, so
        // a LENGTH_LONG system toast ends at the two-second release.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private View getView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.w_widget_toast, null);
    }

    public void show(Context context, int resId) {
        if (context != null) {
            show(context, context.getResources().getString(resId));
        }
    }

    public void show(Context context, CharSequence msg) {
        show(context, msg, duration, gravity, xOffset, yOffset);
    }

    public void show(Context context, CharSequence msg, int duration) {
        show(context, msg, duration, gravity, xOffset, yOffset);
    }

    public void show(Context context, CharSequence msg, int duration, int gravity, int xOffset, int yOffset) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The application context is passed on, so the toast does not hold an Activity.
        View view = getView(context.getApplicationContext());
        if (view == null) {
            showSystem(context.getApplicationContext(), msg, duration, gravity, xOffset, yOffset);
        } else {
            showCustom(context.getApplicationContext(), view, msg, duration, gravity, xOffset, yOffset);
        }
    }

    private void showCustom(Context context, View toastView, CharSequence msg, int duration, int gravity, int xOffset, int yOffset) {
        TextView textView = toastView.findViewById(R.id.tv_message);
        if (textView == null) {
            showSystem(context, msg, duration, gravity, xOffset, yOffset);
            return;
        }
        Toast tempToast = getToast(context);
        tempToast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        // A null view means this toast was just created; otherwise a toast is already held within
        // its two-second window and only its text changes.
        if (tempToast.getView() == null) {
            tempToast.setView(toastView);
            tempToast.setGravity(gravity, xOffset, yOffset);
            textView.setText(msg);
            tempToast.show();
            // The release after 2000 ms clears the weak reference, so the following call builds a
            // new toast instead of editing this one.
            handler.sendEmptyMessageDelayed(1, 2000);
        } else {
            // Later messages within the window reuse the existing toast's view; the freshly
            // inflated toastView passed in is not used on this path.
            handler.post(() -> {
                TextView tempTextView = tempToast.getView().findViewById(R.id.tv_message);
                tempTextView.setText(msg);
            });
        }
    }

    private void showSystem(Context context, CharSequence msg, int duration, int gravity, int xOffset, int yOffset) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, duration);
            toast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            toast.setGravity(gravity, xOffset, yOffset);
            toast.show();
            handler.sendEmptyMessageDelayed(1, 2000);
        } else {
            // Only the text changes; a new duration, gravity or offset given on this call is
            // ignored while the earlier toast is kept.
            toast.setText(msg);
        }
    }

    public static Builder build(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int textViewId, gravity, xOffset, yOffset;
        private boolean isLong;

        public Builder(Context context) {
            // The application context keeps the inflated custom view from holding an Activity.
            this.context = context.getApplicationContext();
            this.gravity = Gravity.CENTER;
            this.xOffset = 0;
            this.yOffset = 0;
            this.isLong = false;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return Builder.this;
        }

        public Builder setOffset(int xOffset, int yOffset) {
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            return Builder.this;
        }

        public Builder setLong(boolean isLong) {
            this.isLong = isLong;
            return Builder.this;
        }

        /**
         * The inflated layout must contain R.id.tv_message, which showCustom looks up; without it
         * the call falls back to the system toast.
         */
        public Builder setCustomViewId(int viewId, int textViewId) {
            this.view = LayoutInflater.from(context).inflate(viewId, null);
            this.textViewId = textViewId;
            return Builder.this;
        }

        public void show(String msg) {
            ToastHelper tempHelper = ToastHelper.getInstance();
            // Clearing first makes each Builder call start a new toast with its own settings,
            // instead of only updating the text of one still held.
            tempHelper.cleanToast();
            if (view == null) {
                tempHelper.showSystem(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, gravity, xOffset, yOffset);
            } else {
                tempHelper.showCustom(context, view, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, gravity, xOffset, yOffset);
            }
        }
    }
}
