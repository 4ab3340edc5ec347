/*
 * Keeps a view visible for three seconds after the latest show, with the view's own message queue
 * acting as the timer.
 */
package com.garvabex.widget;

import android.view.View;

/**
 * Shows a view and hides it again after a delay; each showView starts the delay anew.
 */
public class AutoHideViewManage {
    private static final long HIDE_DELAY_MS = 3000;

    private final View target;
    /**
     * A single shared Runnable lets removeCallbacks cancel exactly the pending hide.
     */
    private final Runnable hideTask = this::hideView;

    public AutoHideViewManage(View target) {
        this.target = target;
    }

    public void showView() {
        target.setVisibility(View.VISIBLE);
        delayHide();
    }

    public void delayHide() {
        // Removing first keeps at most one pending hide, which fires 3 s after the last call.
        target.removeCallbacks(hideTask);
        target.postDelayed(hideTask, HIDE_DELAY_MS);
    }

    public void hideView() {
        target.removeCallbacks(hideTask);
        target.setVisibility(View.GONE);
    }
}
