/*
 * A singleton that holds global state shared by native views: the host's AndroidConfigListener and
 * one MediaInterruptCallback, which is registered with both the audio and the video bridge when
 * the instance is built. When a medium starts, the callback reports its token to the host and asks
 * the video bridge to interrupt by the starting type. If the starting medium is a video, it also
 * interrupts audio. The other methods forward to the listener when one is set and otherwise drop
 * the event.
 */
package com.garvabex.widget.unity;

import android.content.Context;

import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.unity.bridge.MediaInterruptCallback;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.util.ToastHelper;

public class NativeViewConfigManage {
    private static volatile NativeViewConfigManage instance;

    private NativeViewConfigManage() {
        // Instance field initializers run before the constructor body, so callback is already
        // assigned here even though it is declared below.
        UnityAudioMediaBridge.getInstance().setMediaCallback(callback);
        UnityVideoMediaBridge.getInstance().setMediaCallback(callback);
    }

    public static NativeViewConfigManage getInstance() {
        if (instance == null) {
            synchronized (NativeViewConfigManage.class) {
                if (instance == null) {
                    instance = new NativeViewConfigManage();
                }
            }
        }
        return instance;
    }

    public void setLanguage(boolean isZH) {
        // Reloads the default texts from the Chinese or English json. It needs NativeHelper's
        // context to be set already.
        ViewTextManage.getInstance().setDefaultTextContent(IMUtils.readTextContent(NativeHelper.getInstance().getContext(),
                isZH ? "w_view_text.json" : "w_view_text_en.json"));
    }

    /**
     * 中断当前所有音频和视频播放
     */
    public void interruptMedia() {
        UnityAudioMediaBridge.getInstance().interruptMedia();
        UnityVideoMediaBridge.getInstance().interruptMedia("");
    }


    private MediaInterruptCallback callback = new MediaInterruptCallback() {
        @Override
        public void onMediaStarted(String type, boolean isVideo, String token) {
            if (listener != null) {
                // The host receives the token, not the type.
                listener.onMediaStarted(token);
            }
            UnityVideoMediaBridge.getInstance().interruptMedia(type);
            if (isVideo) {
                UnityAudioMediaBridge.getInstance().interruptMedia();
            }
        }

        @Override
        public void onMediaStopped(String type, String token) {
            if (listener != null) {
                listener.onMediaStopped(token);
            }
        }
    };

    /**
     * Null until setGlobalCallback is called, and every forward checks it, so events before then
     * are dropped.
     */
    private AndroidConfigListener listener;

    public void setGlobalCallback(AndroidConfigListener callback) {
        this.listener = callback;
    }

    public void onTrackEvent(String event, String data) {
        // Logged even when no listener is set.
        WidgetLog.INSTANCE.i("onTrackEvent: " + event + ", json:" + data);
        if (listener != null) {
            listener.onTrackEvent(event, data);
        }
    }

    public void log(String msg) {
        if (listener != null) {
            listener.log(msg);
        }
    }

    public void onMediaStarted(String token) {
        if (listener != null) {
            listener.onMediaStarted(token);
        }
    }

    public void onMediaStopped(String token) {
        if (listener != null) {
            listener.onMediaStopped(token);
        }
    }

    public void showToast(Context context,String msg){
        ToastHelper.getInstance().show(context,msg);
    }
}
