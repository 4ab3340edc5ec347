/*
 * Shows one prompt that can combine audio, text and an image, each read from the bean's info JSON
 * and shown only when its value is present. Audio goes through the shared audio bridge under the
 * class name as key. show registers controlImpl and loads the url, the play button toggles play
 * and pause, and hide pauses and unregisters, while controlImpl's callbacks drive the progress
 * bar, time labels and play icon. setData has to run before show, since show loads whatever
 * audioUrl holds. The image is loaded once to learn its size, then again scaled to the scroll
 * view's width with rounded corners, and tapping it opens a PictureLookView.
 */
package com.garvabex.widget.prompts.sub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.MaxHeightScrollView;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.HTAudioMediaBridge;
import com.garvabex.widget.bridge.HTVideoMediaBridge;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.prompts.PromptBean;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 说明：同时文本、图片、音频的提示内容
 */
public class AllPromptView extends BasePromptView {

    /**
     * Key for every bridge call and the media item's name; every instance shares the same value.
     */
    private String TAG = AllPromptView.class.getName();
    private HTVideoMediaBridge videoMediaBridge;
    private HTAudioMediaBridge audioMediaBridge;

    /**
     * Created on the first tap and reused after that.
     */
    private PictureLookView lookView;//图片查看源
    private View view_audio;
    private ProgressBar view_audio_progress;
    private ImageView iv_play_status;
    private TextView tv_curr_time;
    private TextView tv_total_time;
    private TextView tv_text;
    private ImageView iv_prompt_photo;
    private MaxHeightScrollView scroll_view;
    /**
     * Set by setData and read later by the tap and play handlers and by show.
     */
    private String imageUrl;
    private String audioUrl;

    public AllPromptView(Context context) {
        super(context);
    }

    public AllPromptView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AllPromptView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_all, this);
        view_audio = findViewById(R.id.view_audio);
        tv_curr_time = findViewById(R.id.tv_curr_time);
        tv_total_time = findViewById(R.id.tv_total_time);
        view_audio_progress = findViewById(R.id.view_audio_progress);
        iv_play_status = findViewById(R.id.iv_play_status);
        tv_text = findViewById(R.id.tv_text);
        iv_prompt_photo = findViewById(R.id.iv_prompt_photo);
        scroll_view = findViewById(R.id.scroll_view);
        //图片点击
        iv_prompt_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lookView == null) {
                    lookView = new PictureLookView(getContext());
                }
                // Opens the viewer on the single image, at position 0.
                lookView.setImagePaths(0, Arrays.asList(imageUrl));
                lookView.show();
            }
        });
        //播放状态
        iv_play_status.setOnClickListener(v -> {
            if (audioMediaBridge != null) {
                if (audioMediaBridge.isPlaying(TAG)) {
                    audioMediaBridge.pause(TAG, false);
                } else {
                    audioMediaBridge.play(TAG, audioUrl);
                }
            }
        });
    }

    @Override
    public void setData(PromptBean promptBean) {
        // Any parse error is swallowed and leaves each section as it was.
        try {
            JSONObject info = new JSONObject(promptBean.info);
            //音频
            audioUrl = info.optString("audioUrl");
            if (!TextUtils.isEmpty(audioUrl)) {
                view_audio.setVisibility(View.VISIBLE);
            } else {
                view_audio.setVisibility(View.GONE);
            }
            //文本
            String content = info.optString("content");
            if (!TextUtils.isEmpty(content)) {
                tv_text.setVisibility(View.VISIBLE);
                tv_text.setText(content);
            } else {
                tv_text.setVisibility(View.GONE);
            }
            //图片
            imageUrl = info.optString("url");
            if (!TextUtils.isEmpty(imageUrl)) {
                iv_prompt_photo.setVisibility(View.VISIBLE);
                loadImage(imageUrl);
            } else {
                iv_prompt_photo.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    public void setHTMediaBridge(HTAudioMediaBridge audioMediaBridge, HTVideoMediaBridge videoMediaBridge) {
        this.audioMediaBridge = audioMediaBridge;
        this.videoMediaBridge = videoMediaBridge;
    }

    /**
     * Registers controlImpl, whose getName returns TAG, then loads audioUrl under that same key;
     * without a bridge nothing happens.
     */
    @Override
    public void show() {
        //音频
        if (audioMediaBridge != null) {
            audioMediaBridge.addMediaItem(controlImpl);
            audioMediaBridge.loadMedia(TAG, audioUrl);
        }
    }

    @Override
    public void hide() {
        // Undoes show by pausing playback for this key, then unregistering the item.
        if (audioMediaBridge != null) {
            audioMediaBridge.pause(TAG, true);
            audioMediaBridge.removeMediaItem(TAG);
        }
    }

    /**
     * 加载图片
     */
    protected void loadImage(String url) {
        WidgetLog.INSTANCE.i("加载图片：" + url);
        // Failures are handled here: the listener sets the error image and returns true, so the
        // request does not go on to the target. Returning false on success lets the drawable reach
        // the SimpleTarget.
        Glide.with(getContext()).load(url).addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                iv_prompt_photo.setImageResource(R.mipmap.w_pic_load_error);
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Deferred with post, so the sizing in intoImage runs later on the view's queue
                // rather than inside the load callback.
                post(() -> intoImage(url, resource));
            }
        });
    }

    /**
     * 显示图片
     */
    private void intoImage(String url, Drawable resource) {
        if (iv_prompt_photo == null || scroll_view == null) return;
        boolean isGif = resource instanceof GifDrawable;
        int resWidth = resource.getIntrinsicWidth();
        int resHeight = resource.getIntrinsicHeight();
        int width = scroll_view.getWidth();
        // Keeps the aspect ratio at the scroll view's width: an 800 x 400 drawable in a 600 px
        // wide scroll view gets 600 x 300.
        int height = (int) (width * 1.0f / resWidth * resHeight);
        // The existing layout params are changed in place to the computed size.
        ViewGroup.LayoutParams params = iv_prompt_photo.getLayoutParams();
        params.width = width;
        params.height = height;
        //有gif图需要分开
        // GIFs are requested again as GIF from the url, which Glide decodes as one.
        if (isGif) {
            Glide.with(getContext()).asGif()
                    .load(url)
                    .transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_prompt_image_radius)))
                    .override(width, height)
                    .into(iv_prompt_photo);
        } else {
            // The drawable already loaded is loaded again only to apply the corner radius and the
            // computed size.
            Glide.with(getContext()).load(resource)
                    .transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_prompt_image_radius)))
                    .override(width, height)
                    .into(iv_prompt_photo);
        }

    }

    //音频播放监听
    private DefaultWidgetMediaItem controlImpl = new DefaultWidgetMediaItem() {

        // This name ties the bridge's callbacks to this view's TAG key.
        @Override
        public String getName() {
            return TAG;
        }

        @Override
        public void setMediaDuration(long duration) {
            // The duration becomes the progress bar's maximum, cast to int, and sets the total
            // time label.
            if (view_audio_progress != null)
                view_audio_progress.setMax((int) duration);
            if (tv_total_time != null)
                tv_total_time.setText(IMUtils.getTimeStr(duration));
        }

        @Override
        public void setMediaProgress(long playTime) {
            // Play time moves the bar on the same scale as its maximum and updates the current
            // time label.
            if (view_audio_progress != null)
                view_audio_progress.setProgress((int) playTime);
            if (tv_curr_time != null)
                tv_curr_time.setText(IMUtils.getTimeStr(playTime));
        }

        @Override
        public void updateMediaStatus(VideoStatus status) {
            super.updateMediaStatus(status);
            if (iv_play_status == null) return;
            // START shows the pause icon; PAUSE and COMPLETED show the play icon; any other status
            // leaves the icon unchanged.
            if (status == VideoStatus.STATE_START) {
                iv_play_status.setImageResource(R.mipmap.w_ic_prompt_audio_pause2);
            } else if (status == VideoStatus.STATE_PAUSE ||
                    status == VideoStatus.STATE_COMPLETED) {
                iv_play_status.setImageResource(R.mipmap.w_ic_prompt_audio_play);
            }
        }


        @Override
        public void setMediaError(String msg) {
            super.setMediaError(msg);
            // An error resets the button to the play icon.
            if (iv_play_status != null)
                iv_play_status.setImageResource(R.mipmap.w_ic_prompt_audio_play);
        }

    };
}
