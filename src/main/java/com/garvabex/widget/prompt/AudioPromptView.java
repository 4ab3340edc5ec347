/*
 * Plays one audio prompt through an HTAudioMediaBridge and shows its state in a play/pause button,
 * a progress bar and a countdown label. The view registers controlImpl with the bridge under the
 * key TAG, and the bridge drives the view through the callbacks in that object. Calls need this
 * order: setHTMediaBridge, then setData (which stores the URL only when a bridge is set), then
 * show to hand the URL to the bridge. hide pauses the item and unregisters it. A spinning loading
 * icon starts when the layout is inflated.
 */
package com.garvabex.widget.prompt;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.R;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.HTAudioMediaBridge;
import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.im.IMUtils;

import org.json.JSONObject;

public class AudioPromptView extends BasePromptView {
    /**
     * Used as the key for every bridge call and as controlImpl's name, so the bridge's play,
     * pause, load and remove calls all address this view's item.
     */
    private String TAG = AudioPromptView.class.getName();
    private String audioUrl;
    private ImageView iv_audio_status;
    private ProgressBar view_audio_progress;
    private TextView tv_audio_time;
    /**
     * Stays null unless an HTAudioMediaBridge was passed in; while null, setData, show, hide and
     * button clicks do nothing with media.
     */
    private HTAudioMediaBridge mediaBridge;
    private ObjectAnimator objectAnimator;
    /**
     * Callback object the bridge updates; most handlers skip their work when the matching view is
     * not inflated yet.
     */
    private DefaultWidgetMediaItem controlImpl = new DefaultWidgetMediaItem() {

        @Override
        public String getName() {
            return TAG;
        }

        @Override
        public void setMediaDuration(long duration) {
            if (view_audio_progress != null) {
                // Duration is treated as milliseconds: the bar's max is that count cast to int,
                // and the label starts at the full length.
                view_audio_progress.setMax((int) duration);
            }
            if (tv_audio_time != null) {
                tv_audio_time.setText(getTimeStr(duration));
            }
        }

        @Override
        public void setMediaProgress(long progress) {
            if (view_audio_progress != null) {

                view_audio_progress.setProgress((int) progress);
            }
            if (tv_audio_time != null) {
                // Shows time left, not time elapsed: with a max of 90000 and progress of 30000 the
                // label reads 01:00.
                tv_audio_time.setText(getTimeStr(view_audio_progress.getMax() - progress));
            }
        }

        @Override
        public void updateMediaStatus(VideoStatus status) {
            super.updateMediaStatus(status);
            if (iv_audio_status == null) {
                return;
            }

            // Each handled state resets rotation to 0 so the icon stands upright after the loading
            // spin left it at some angle; any other state changes nothing here.
            if (status == VideoStatus.STATE_START) {
                iv_audio_status.setRotation(0);
                iv_audio_status.setImageResource(R.mipmap.w_ic_prompt_audio_pause);
            } else if (status == VideoStatus.STATE_PAUSE) {
                iv_audio_status.setRotation(0);
                iv_audio_status.setImageResource(R.mipmap.w_ic_prompt_audio_start);

            } else if (status == VideoStatus.STATE_COMPLETED) {
                iv_audio_status.setRotation(0);
                iv_audio_status.setImageResource(R.mipmap.w_ic_prompt_audio_start);

            }
        }

        @Override
        public void setMediaError(String errorMsg) {
            super.setMediaError(errorMsg);

            iv_audio_status.setRotation(0);
            iv_audio_status.setImageResource(R.mipmap.w_ic_prompt_audio_start);

        }

        @Override
        public void updateLoadingStatus(boolean isLoading) {
            if (iv_audio_status == null || objectAnimator == null) {
                return;
            }

            if (isLoading) {
                iv_audio_status.setImageResource(R.mipmap.w_ic_prompt_audio_loading);
                objectAnimator.start();
            } else {
                // Pausing freezes the spin at its current angle; the next start, pause or
                // completed status sets the angle back to 0.
                objectAnimator.pause();
            }
        }
    };

    public AudioPromptView(Context context) {
        super(context);
    }

    public AudioPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public OnPromptListener.PromptType getPromptType() {
        return OnPromptListener.PromptType.AUDIO;
    }


    @Override
    protected void addSubContentView(ViewGroup viewGroup) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_audio, viewGroup);
        iv_audio_status = findViewById(R.id.iv_audio_status);
        view_audio_progress = findViewById(R.id.view_audio_progress);
        tv_audio_time = findViewById(R.id.tv_audio_time);

        // Toggles playback: pauses when the bridge reports this item as playing, otherwise plays
        // audioUrl.
        iv_audio_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaBridge != null) {
                    if (mediaBridge.isPlaying(TAG)) {
                        mediaBridge.pause(TAG, false);
                    } else {
                        mediaBridge.play(TAG, audioUrl);
                    }
                }
            }
        });

        // Endless linear spin, one full turn every 1800 ms; a repeat count of -1 is
        // ObjectAnimator's INFINITE.
        objectAnimator = ObjectAnimator.ofFloat(iv_audio_status, "rotation", 0f, 360f);
        objectAnimator.setRepeatCount(-1);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setDuration(1800);

        // The spinner starts at once, before any data arrives, and runs until
        // updateLoadingStatus(false) pauses it or hide cancels it.
        startLoading();
    }

    @Override
    public void setHTMediaBridge(WidgetMediaBridge bridge) {
        // Any other bridge type is ignored, and mediaBridge keeps whatever value it already had.
        if (!(bridge instanceof HTAudioMediaBridge)) {
            return;
        }

        mediaBridge = (HTAudioMediaBridge) bridge;
        // Registers controlImpl so the bridge's duration, progress, status and loading callbacks
        // reach this view.
        mediaBridge.addMediaItem(controlImpl);
    }


    @Override
    public void setData(PromptDataBean bean) throws Exception {
        // Without a bridge the info is not parsed at all, so setHTMediaBridge must run first or
        // audioUrl stays null.
        if (mediaBridge == null) {
            return;
        }
        // Info must be a JSON object; a missing url key gives an empty string from optString,
        // which is still passed to checkScheme.
        JSONObject jsonObject = new JSONObject(bean.getInfo());
        audioUrl = IMUtils.checkScheme(jsonObject.optString("url"));
    }

    @Override
    public void show() {
        super.show();
        if (mediaBridge != null) {
            // Hands the bridge the URL stored by setData; playback itself is requested by the
            // button.
            mediaBridge.loadMedia(TAG, audioUrl);
        }

    }

    @Override
    public void hide() {
        // Cancels the spin, then pauses this item and removes it by TAG. A later show does not
        // re-register controlImpl; only setHTMediaBridge does that.
        super.hide();
        if (iv_audio_status != null) {
            iv_audio_status.clearAnimation();
        }
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
        if (mediaBridge != null) {
            mediaBridge.pause(TAG, true);
            mediaBridge.removeMediaItem(TAG);
        }
    }

    @Override
    protected boolean enableZoom() {
        // Reports that this view does not allow zoom, while ImagePromptView reports true.
        return false;
    }

    private void startLoading() {
        iv_audio_status.setImageResource(R.mipmap.w_ic_prompt_audio_loading);
        objectAnimator.start();
    }

    private String getTimeStr(long duration) {
        // A duration of zero or less prints 00:00.
        if (duration <= 0) {
            return "00:00";
        }

        // Milliseconds become whole seconds, which are then split: 3725000 gives all 3725, s 5,
        // min 2, h 1 and prints 01:02:05, while 59000 prints 00:59.
        int all = (int) (duration / 1000L);
        int s = all % 60;
        int min = all / 60 % 60;
        int h = all / 3600;

        StringBuilder builder = new StringBuilder("");
        // Hours appear only when nonzero and are zero-padded below 10; 100 hours or more print in
        // full.
        if (h > 9) {
            builder.append(h).append(":");
        } else if (h > 0) {
            builder.append("0").append(h).append(":");
        }

        if (min > 9) {
            builder.append(min).append(":");
        } else if (min > 0) {
            builder.append("0").append(min).append(":");
        } else {
            builder.append("00").append(":");
        }

        if (s > 9) {
            builder.append(s);
        } else if (s > 0) {
            builder.append("0").append(s);
        } else {
            builder.append("00");
        }
        return builder.toString();
    }

}
