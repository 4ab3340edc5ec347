/*
 * Hosts a video control view that fills a floating panel and borrows a video view owned by a media
 * bridge. show() moves the bridge's video view into the control, starts playback and sets a flag
 * so that hide() stops it. innerShow() moves the video view the same way but does not start
 * playback; it tells the bridge to switch to this control's media item, and a later hide() then
 * skips stop(). Only one bridge can be set, and the screenshot methods pass through to it or do
 * nothing when none is set.
 */
package com.garvabex.widget.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvabex.media.view.BaseVideoView;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.VideoControlView;
import com.garvabex.widget.bridge.HTVideoMediaBridge;

public class VideoLookView extends BaseFloatView {

    private VideoControlView view_video_control;

    private HTVideoMediaBridge bridge;

    public VideoLookView(Context context) {
        super(context);
    }

    public VideoLookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoLookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void addContentView(ViewGroup rootView) {
        view_video_control = new VideoControlView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        rootView.addView(view_video_control, params);
        // The control fills the root and is centred; the panel gets a fixed size from dimension
        // resources, a close button and intercepted touches, and cannot be dragged.
        view_video_control.setShowType(VideoControlView.SHOW_TYPE.COMMON_VIDEO);
        setPosition(-1, -1);
        setSize(getPx(R.dimen.w_video_view_width), getPx(R.dimen.w_video_view_hight));
        showCloseView(true);
        setInterceptTouch(true);
        setEnableDrag(false);
    }

    public void setHTMediaBridge(HTVideoMediaBridge bridge) {
        // Only the first non-null bridge is kept, so later calls and null are ignored.
        if (bridge != null && this.bridge == null) {
            this.bridge = bridge;
            this.view_video_control.setHTMediaBridge(bridge);
        }
    }

    public void loadMedia(String videoUrl) {
        this.view_video_control.setVideoUrl(videoUrl);
    }

    public void screenshot() {
        if (bridge != null) {
            bridge.screenshot();
        }
    }

    public Bitmap getScreenshot() {
        if (bridge == null) {
            return null;
        }
        return bridge.getScreenshot();
    }

    public int getContentLeft() {
        // The control's offset inside root plus root's offset gives the content's left edge in the
        // coordinates of root's parent.
        return rootView.getLeft() + view_video_control.getLeft();
    }

    public int getContentTop() {
        return rootView.getTop() + view_video_control.getTop();
    }

    private boolean needStop;

    @Override
    public void show() {
        super.show();
        addVideoView();
        // Records that this show started playback, so hide() must stop it.
        needStop = true;
        view_video_control.start();
    }

    @Override
    public void hide() {
        super.hide();
        if (needStop) {
            if (view_video_control != null) {
                view_video_control.stop();
            }
        }
    }

    @Override
    public void release() {
        super.release();
        if (view_video_control != null) {
            // Only the control lets go of the bridge; the field stays set, so setHTMediaBridge
            // cannot install another bridge afterwards.
            view_video_control.setHTMediaBridge(null);
        }
    }

    public void innerShow() {
        super.show();
        // Playback was not started here, so hide() must not stop it.
        needStop = false;
        addVideoView();
        if (bridge != null) {
            bridge.changeWidgetMediaItem(view_video_control.getName());
        }

    }

    private void addVideoView() {
        if (bridge != null) {
            BaseVideoView videoView = bridge.getVideoView();
            // A view can have only one parent, and adding it while it is still attached throws, so
            // it is detached from its current container first.
            if (videoView.getParent() != null) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
            videoView.setRoundCorner(getResources().getDimension(R.dimen.w_video_view_radius));
            // Index 0 puts the video beneath the control's other children, which draw on top of
            // it.
            view_video_control.addView(videoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
