/*
 * Holds one process-wide audio player wrapped in a media bridge and relays its playback state to a
 * single MediaInterruptCallback. checkAndInit must run first: until then interruptMedia does
 * nothing and getCurrUrl returns an empty string. Start and stop events carry a blank key and
 * isVideo false, which sets them apart from the keyed video players.
 */
package com.garvabex.widget.unity.bridge;

import android.content.Context;

import com.garvabex.media.audio.DefaultAudioPlayerListener;
import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.bridge.HTAudioMediaBridge;

public class UnityAudioMediaBridge {
    protected HTAudioMediaBridge mediaBridge;
    private MediaInterruptCallback callback;
    private static volatile UnityAudioMediaBridge instance;

    private UnityAudioMediaBridge() {

    }

    /**
     * 获取单例（双重校验锁）
     */
    public static UnityAudioMediaBridge getInstance() {
        // Double-checked locking: the volatile field makes the unlocked read see a fully built
        // object, and the second null check inside the lock stops two racing threads from each
        // constructing one.
        if (instance == null) {
            synchronized (UnityAudioMediaBridge.class) {
                if (instance == null) {
                    instance = new UnityAudioMediaBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     * @param context
     */
    public void checkAndInit(Context context){
        // Second and later calls keep the first player and ignore the new context.
        if (mediaBridge!=null)
            return;
        HTAudioPlayer player = new HTAudioPlayer(context);
        player.setPlayWhenReady(true);
        mediaBridge = new HTAudioMediaBridge(player);
        // The listener reads callback when each event fires, so setMediaCallback works whether it
        // is called before or after init.
        player.addAudioPlayerListener(new DefaultAudioPlayerListener(){
            @Override
            public void onStateChanged(VideoStatus status) {
                // Pause, stop, completion and error report stopped. Other states send nothing.
                if (status == VideoStatus.STATE_PAUSE || status == VideoStatus.STATE_STOP
                        || status == VideoStatus.STATE_COMPLETED) {
                    if (callback!=null){
                        callback.onMediaStopped("",getCurrUrl());
                    }
                }else if (status == VideoStatus.STATE_START){
                    if (callback!=null){
                        callback.onMediaStarted("",false,getCurrUrl());
                    }
                }
            }

            @Override
            public void onError(int what, String extra) {
                if (callback!=null){
                    callback.onMediaStopped("",getCurrUrl());
                }
            }
        });
    }

    public void setMediaCallback(MediaInterruptCallback callback){
        this.callback = callback;
    }

    //返回绑定的媒体桥
    public HTAudioMediaBridge getBindMediaBridge() {
        return mediaBridge;
    }

    /**
     * 停止
     */
    public void interruptMedia(){
        if (mediaBridge!=null){
            mediaBridge.interruptMedia();
        }
    }

    public String getCurrUrl(){
        if (mediaBridge!=null){
            return mediaBridge.getUrl();
        }
        return "";
    }

}
