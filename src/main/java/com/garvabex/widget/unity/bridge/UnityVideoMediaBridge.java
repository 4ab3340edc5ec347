/*
 * Keeps one video player bridge per key in a singleton map and relays each player's state to one
 * shared MediaInterruptCallback, tagging every event with that player's key and isVideo true.
 * checkAndInit must run for a key before interruptMedia can reach that player, and
 * getBindMediaBridge returns null for keys never initialised. interruptMedia acts as the exclusion
 * point, stopping every player except the one named.
 */
package com.garvabex.widget.unity.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.DefaultVideoPlayerListener;
import com.garvabex.media.view.SimpleVideoView;
import com.garvabex.media.view.VideoPlayerControl;
import com.garvabex.widget.bridge.HTVideoMediaBridge;

import java.util.HashMap;
import java.util.Map;

public class UnityVideoMediaBridge {
    /**
     * Maps key to bridge; a key mapped to null counts as absent in checkAndInit and gets replaced.
     */
    private Map<String, HTVideoMediaBridge> mediaBridgeMap = new HashMap<>();
    private MediaInterruptCallback callback;
    private String currKey;
    private static volatile UnityVideoMediaBridge instance;

    private UnityVideoMediaBridge() {

    }

    /**
     * 获取单例（双重校验锁）
     */
    public static UnityVideoMediaBridge getInstance() {
        if (instance == null) {
            synchronized (UnityVideoMediaBridge.class) {
                if (instance == null) {
                    instance = new UnityVideoMediaBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     * @param context
     * @param key 属性key（播放器控件属性key）
     */
    public void checkAndInit(Context context, String key){
        // Example: calling twice with "a" builds one view, while a new key "b" adds a second
        // entry, so each key keeps its own player and listener.
        if (mediaBridgeMap.containsKey(key)&&mediaBridgeMap.get(key)!=null)
            return;
        SimpleVideoView videoView = new SimpleVideoView(context);
        videoView.switchPlayer(VideoPlayerControl.PlayerType.LOCAL);
        videoView.setPlayWhenReady(true);
        videoView.enableCacheMode(true);
        videoView.enableChangeQuality(false);
        HTVideoMediaBridge bridge = new HTVideoMediaBridge(videoView);
        // key and videoView are captured per player, so each event names the player that raised
        // it, along with that player's current URL.
        videoView.addVideoPlayerListener(new DefaultVideoPlayerListener(){
            @Override
            public void onStateChanged(VideoStatus status) {
                if (status == VideoStatus.STATE_PAUSE || status == VideoStatus.STATE_STOP
                        || status == VideoStatus.STATE_COMPLETED) {
                    if (callback!=null){
                        callback.onMediaStopped(key,videoView.getUrl());
                    }
                }else if (status == VideoStatus.STATE_START){
                    if (callback!=null){
                        callback.onMediaStarted(key,true,videoView.getUrl());
                    }
                }
            }

            @Override
            public void onError(int what, String extra) {
                if (callback!=null){
                    callback.onMediaStopped(key,videoView.getUrl());
                }
            }
        });
        mediaBridgeMap.put(key,bridge);
    }

    public void setMediaCallback(MediaInterruptCallback callback){
        this.callback = callback;
    }

    /**
     * 获取绑定播放器
     * @param key
     * @return
     */
    public HTVideoMediaBridge getBindMediaBridge(String key) {
        return mediaBridgeMap.get(key);
    }

    /**
     * 根据key停止播放器
     * @param key
     */
    public void interruptMedia(String key){
        for (Map.Entry<String, HTVideoMediaBridge> bridge :mediaBridgeMap.entrySet()){
            // Example: with keys a, b and c, passing b stops a and c, while passing null or an
            // empty key stops all three.
            if (TextUtils.isEmpty(key) || !TextUtils.equals(bridge.getKey(), key)){// 停止除指定key以外的所有播放
                bridge.getValue().interruptMedia();
            }
        }
    }

}
