/*
 * Floating prompt that plays a video through a shared video view lent by a media bridge.
 * addSubContentView inflates the layout and finds the control overlay, setHTMediaBridge moves the
 * bridge's video view beneath that overlay, setData picks the URL, and show and hide start and
 * stop playback. setHTMediaBridge and setData both read view_video_control, so the layout must be
 * inflated before either is called.
 */
package com.garvabex.widget.prompt;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvabex.media.view.BaseVideoView;
import com.garvabex.widget.R;
import com.garvabex.widget.VideoControlView;
import com.garvabex.widget.bridge.HTVideoMediaBridge;
import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.im.IMUtils;

import org.json.JSONObject;

public class VideoPromptView extends BasePromptView {

    private VideoControlView view_video_control;

    public VideoPromptView(@NonNull Context context) {
        super(context);
    }

    public VideoPromptView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPromptView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean isCenter() {
        return true;
    }

    @Override
    protected boolean enableZoom() {
        return false;
    }

    @Override
    public OnPromptListener.PromptType getPromptType() {
        return OnPromptListener.PromptType.VIDEO;
    }

    @Override
    protected final void addSubContentView(ViewGroup contentView) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_video, contentView);
        view_video_control = findViewById(R.id.view_video_control);
        view_video_control.setShowType(VideoControlView.SHOW_TYPE.PROMPT_VIDEO);
        setTitle(getResources().getString(R.string.w_prompt_video_title));
        setInterceptTouch(true);
        setEnableDrag(false);
    }

    @Override
    public void setHTMediaBridge(WidgetMediaBridge widgetMediaBridge) {
        // Bridges of any other type, including null, are ignored and the view gets no video
        // surface.
        if (!(widgetMediaBridge instanceof HTVideoMediaBridge)) return;
        HTVideoMediaBridge htVideoMediaBridge = (HTVideoMediaBridge) widgetMediaBridge;
        BaseVideoView videoView = htVideoMediaBridge.getVideoView();
        // The video view belongs to the bridge and may still sit in another container; Android
        // refuses to add a view that already has a parent, so it is detached first.
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        videoView.setRoundCorner(getResources().getDimension(R.dimen.defalut_radius));
        ViewGroup parent = (ViewGroup) view_video_control.getParent();
        // Index 0 places the video under the control overlay, filling the same parent.
        parent.addView(videoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view_video_control.setHTMediaBridge(htVideoMediaBridge);
    }

    @Override
    public void setData(PromptDataBean data) throws Exception {
        // Centres the prompt; because showPromptView calls setPosition before setData, this
        // overrides the position passed there.
        setPosition(Gravity.CENTER, 0, 0);

        // The info string must be a JSON object or this constructor throws, and the exception
        // propagates to the caller.
        JSONObject jsonObject = new JSONObject(data.getInfo());
        // optString gives an empty string for a missing key, so the fallback to url covers both an
        // absent and an empty value.
        String videoUrl = jsonObject.optString("aliVideoUrl");
        if (TextUtils.isEmpty(videoUrl)) {
            videoUrl = jsonObject.optString("url");
        }
        view_video_control.setVideoUrl(IMUtils.checkScheme(videoUrl));
    }

    @Override
    public void show() {
        super.show();
        if (view_video_control != null) view_video_control.start();
    }

    @Override
    public void hide() {
        super.hide();
        if (view_video_control != null) {
            // Playback stops and the control drops its bridge reference when the prompt closes.
            view_video_control.stop();
            view_video_control.setHTMediaBridge(null);
        }
    }
}
