/*
 * A singleton that keeps AndroidAutoSize's global density applied for a view. It converts once
 * after the view's queued work runs, and then before draws at most once every 100 ms. It keeps the
 * context of the last adapted view and one shared pre-draw listener, so cancelAdapt removes that
 * same listener.
 */
package com.garvabex.widget.unity;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import me.jessyan.autosize.AutoSizeCompat;

public final class AutoSizeAdapter {
    private Context context;
    private static volatile AutoSizeAdapter sInstance;
    private long lastCheckTime;
    private ViewTreeObserver.OnPreDrawListener onPreDrawListener;

    private AutoSizeAdapter() {

    }

    public static AutoSizeAdapter getInstance() {
        if (sInstance == null) {
            synchronized (AutoSizeAdapter.class) {
                if (sInstance == null) {
                    sInstance = new AutoSizeAdapter();
                }
            }
        }
        return sInstance;
    }

    public void adaptView(View view) {
        if(view==null) return;
        context=view.getContext();
        // Posting defers the first conversion until the view's message queue reaches it.
        view.post(() -> AutoSizeCompat.autoConvertDensityOfGlobal(context.getResources()));
        //每次绘制前重新适配密度，100ms内最多一次
        view.getViewTreeObserver().addOnPreDrawListener(getListener());
    }

    public void cancelAdapt(View view) {
        if(view==null) return;
        view.getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
    }

    private ViewTreeObserver.OnPreDrawListener getListener() {
        if (onPreDrawListener == null) {
            onPreDrawListener = () -> {
                if (context == null) return true;
                // lastCheckTime starts at 0, so the first draw converts. If draws then come at 50
                // ms and 120 ms, only the 120 ms one converts again.
                if (System.currentTimeMillis() - lastCheckTime > 100) {
                    AutoSizeCompat.autoConvertDensityOfGlobal(context.getResources());
                    lastCheckTime = System.currentTimeMillis();
                }
                // Returning true lets every draw proceed whether or not a conversion ran.
                return true;
            };
        }
        return onPreDrawListener;
    }
}
