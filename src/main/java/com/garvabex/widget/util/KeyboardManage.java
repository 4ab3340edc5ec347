/*
 * Detects the soft keyboard opening and closing by watching global layout passes of a view tree
 * and comparing the window's visible frame with the root view's height. The manager registers its
 * layout listener in attached and removes it in detached. The listener keeps the open flag and the
 * last measured height, and the manager reads them back. Open events are delivered at once. Close
 * events go through a main-looper handler after a short delay, so that a quick reopen can cancel
 * them.
 */
package com.garvabex.widget.util;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * 描述: 键盘的状态管理类
 *
 */
public class KeyboardManage {

    private View view;
    private MyOnGlobalLayoutListener layoutListener;
    private int keyboardHeight;

    /**
     * Uses the window's decor view, so the whole window is measured.
     */
    public KeyboardManage(Window window) {
        this(window.getDecorView());
    }

    public KeyboardManage(View view) {
        this.view = view;
        // The listener is created once here and reused across attach and detach cycles, so its
        // open state and height survive re-attachment.
        this.layoutListener = new MyOnGlobalLayoutListener(view);
    }

    public void attached(KeyboardStateListener keyboardStateListener) {
        if (view != null) {
            // The state listener is set before registration, so the first layout pass can already
            // report to it.
            layoutListener.setListener(keyboardStateListener);
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void detached() {
        if (view != null) {
            // Clearing the listener also silences any delayed close message still queued in the
            // handler.
            layoutListener.setListener(null);
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Returns the first positive height seen and keeps it from then on; the result is zero until a
     * keyboard has been detected open.
     */
    public int getKeyboardHeight() {
        if (keyboardHeight > 0) {
            return keyboardHeight;
        }
        if (layoutListener != null) {
            keyboardHeight = layoutListener.getKeyboardHeight();
        }
        return keyboardHeight;
    }

    public boolean isKeyboardOpen() {
        return layoutListener != null && layoutListener.isKeyboardOpened();
    }

    public interface KeyboardStateListener {
        void onKeyboardOpened(int keyboardHeight);

        void onKeyboardClosed();
    }

    /**
     * Holds the detection state: onGlobalLayout writes it and the outer manager reads it.
     */
    static class MyOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private KeyboardStateListener listener;
        private final View rootView;
        /**
         * Visible frame height from the previous pass; it starts at zero, so the first pass always
         * runs the check.
         */
        private int currUsableHeight;
        private int keyboardHeight;
        private boolean isKeyboardOpened;

        private Handler handler;

        public MyOnGlobalLayoutListener(View rootView) {
            this.rootView = rootView;
            this.currUsableHeight = 0;
            this.isKeyboardOpened = false;
            // Both message codes end in onKeyboardClosed: code 1 follows a real open-to-closed
            // change, and code 2 follows a layout change while already closed.
            this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                        case 2:
                            if (listener != null) {
                                listener.onKeyboardClosed();
                            }
                            return true;
                    }
                    return false;
                }
            });
        }

        public void setListener(KeyboardStateListener listener) {
            this.listener = listener;
        }

        public int getKeyboardHeight() {
            return keyboardHeight;
        }

        public boolean isKeyboardOpened() {
            return isKeyboardOpened;
        }

        @Override
        public void onGlobalLayout() {
            if (rootView == null) {
                return;
            }
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            int nHeight = rect.bottom - rect.top;
            // Skips passes where the visible height has not changed, so unrelated layouts do not
            // fire events again.
            if (nHeight != currUsableHeight) {
                int usableHeightSansKeyboard = rootView.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - (rect.bottom - rect.top);
                // Example: a root height of 2000 and a visible frame 1200 tall give a difference
                // of 800, above the 500 threshold, so the keyboard counts as open with height 800;
                // a difference of 100 counts as closed.
                int offset = usableHeightSansKeyboard / 4;
                if (heightDifference > offset) {
                    keyboardHeight = heightDifference;
                    // The height is updated on every qualifying pass, but onKeyboardOpened fires
                    // only on the closed-to-open transition.
                    if (!isKeyboardOpened) {
                        isKeyboardOpened = true;
                        // Dropping queued close messages means that a close followed by a reopen
                        // within the delay produces no close callback.
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                        if (listener != null) {
                            listener.onKeyboardOpened(keyboardHeight);
                        }
                    }
                } else if (isKeyboardOpened) {
                    isKeyboardOpened = false;
                    // The 50 ms delay gives a reopen on the next pass the chance to cancel this
                    // message.
                    handler.sendEmptyMessageDelayed(1, 50);
                } else {
                    handler.sendEmptyMessageDelayed(2, 300);
                }
                currUsableHeight = nHeight;
            }
        }
    }
}
