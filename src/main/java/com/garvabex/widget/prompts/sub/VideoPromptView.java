/*
 * Plays a prompt video inside a VideoControlView, taking the shared player view from an
 * HTVideoMediaBridge. The player view moves between this view and a VideoLookView that is opened
 * by the control's zoom action. show attaches the video view and starts the control. When the look
 * view hides, the bridge switches back to the control's item and the video view is re-attached
 * here. hide releases the look view, stops the control and detaches it from the bridge, and
 * setHTMediaBridge must come before show for the video view to be attached.
 */
package com.garvabex.widget.prompts.sub;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvabex.media.view.BaseVideoView;
import com.garvabex.widget.IViewCallback;
import com.garvabex.widget.R;
import com.garvabex.widget.VideoControlView;
import com.garvabex.widget.bridge.HTVideoMediaBridge;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.prompts.PromptBean;
import com.garvabex.widget.video.VideoLookView;

import org.json.JSONObject;

public class VideoPromptView extends BasePromptView {
    private String TAG = VideoPromptView.class.getName();

    private HTVideoMediaBridge mediaBridge;
    private VideoControlView view_video_control;
    private VideoLookView videoLookView;
    private String videoUrl;

    public VideoPromptView(Context context) {
        super(context);
    }

    public VideoPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView(Context context) {
        view_video_control = new VideoControlView(getContext());
        // Width MATCH_PARENT (-1) and height WRAP_CONTENT (-2), centred.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,-2);
        params.gravity = Gravity.CENTER;
        addView(view_video_control,params);
        view_video_control.setShowType(VideoControlView.SHOW_TYPE.PROMPT_VIDEO);
        // The lambda reads videoLookView at tap time, so it sees the instance created below. A
        // zoom hands that view the same url and bridge before showing it.
        view_video_control.setZoomListener(() -> {
            if(videoLookView != null){
                videoLookView.loadMedia(videoUrl);
                videoLookView.setHTMediaBridge(mediaBridge);
                videoLookView.innerShow();
            }
        });
        videoLookView = new VideoLookView(getContext());
        videoLookView.setIViewCallback(new IViewCallback() {
            @Override
            public void onHide(boolean isUserHide) {
                if(mediaBridge != null) {
                    // On return from the look view, the bridge is switched back to the control's
                    // item by its name, and the shared video view is moved back into the control.
                    mediaBridge.changeWidgetMediaItem(view_video_control.getName());
                }
                addVideoView();
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onTrackEvent(String key, String value) {

            }
        });

    }

    public void setHTMediaBridge(HTVideoMediaBridge bridge){
        this.mediaBridge = bridge;
        view_video_control.setHTMediaBridge(bridge);
    }

    @Override
    public void setData(PromptBean bean) {
        try {
            JSONObject object = new JSONObject(bean.info);
            String aliVideoUrl = object.optString("aliVideoUrl");
            // An empty or missing aliVideoUrl falls back to "url"; for example, {"url":"a"} plays
            // "a", while {"aliVideoUrl":"b","url":"a"} plays "b".
            String url = TextUtils.isEmpty(aliVideoUrl) ? object.optString("url") : aliVideoUrl;
            videoUrl = IMUtils.checkScheme(url);
            view_video_control.setVideoUrl(videoUrl);
        }catch (Exception e){

        }
    }

    @Override
    public void show() {
        addVideoView();
        if(view_video_control != null){
            view_video_control.start();
        }
    }

    @Override
    public void hide() {
        if(videoLookView != null){
            videoLookView.release();
        }
        if(view_video_control != null){
            view_video_control.stop();
            // Only the control's bridge is cleared; this view keeps its own mediaBridge field.
            view_video_control.setHTMediaBridge(null);
        }
    }

    private void addVideoView(){
        if(mediaBridge != null){
            BaseVideoView videoView = mediaBridge.getVideoView();
            // A view can have only one parent, so the shared video view is removed from its
            // current parent first. It is then added at index 0, which draws it beneath the
            // control's other children.
            if(videoView.getParent() != null)
                ((ViewGroup)videoView.getParent()).removeView(videoView);
            videoView.setRoundCorner(getResources().getDimension(R.dimen.w_prompts_view_content_radius));
            view_video_control.addView(videoView,0, new ViewGroup.LayoutParams(-1,-1));
        }
    }
}
