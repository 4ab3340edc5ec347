/*
 * Writes debug lines to logcat under one fixed tag used by the player classes, for example when
 * BaseAudioPlayer fails to prepare.
 */
package com.garvabex.media;

import android.util.Log;

/**
 * Debug log of the media player layer.
 */
public class PLog {
    private static final String TAG = "HTMedia";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
