/*
 * Shows a single video for Unity. createView initialises the shared video bridge under the "Video"
 * key and binds the new view to it, and setData loads the url parsed from JSON.
 */
package com.garvabex.widget.unity.video;

import android.content.Context;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.unity.BaseViewController;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.video.VideoLookView;

public class VideoViewController extends BaseViewController {

    private VideoLookView videoView;

    public VideoViewController(String vid) {
        super(vid);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        UnityVideoMediaBridge.getInstance().checkAndInit(context, "Video");
        videoView = new VideoLookView(context);
        videoView.setPosition(x, y);
        videoView.setHTMediaBridge(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Video"));//音视频控制器
        return videoView;
    }

    @Override
    public void setData(String jsonText) {
        VideoDataBean videoMessageBean = IMUtils.fromJson(jsonText, VideoDataBean.class);
        // A null parse result skips loading; a bean with no url still passes its null url to
        // loadMedia.
        if(videoMessageBean != null){
            videoView.loadMedia(videoMessageBean.url);
        }
    }

}
