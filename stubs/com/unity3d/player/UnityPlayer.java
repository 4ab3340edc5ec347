package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view: a plain dark view where the game would render.
 * Its "GL thread" is the main thread, and messages to game objects are only logged.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(Color.DKGRAY);
    }

    public void queueGLThreadEvent(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
