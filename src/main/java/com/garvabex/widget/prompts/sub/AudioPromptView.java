/*
 * Shows an audio prompt with a play/pause button, elapsed and total time labels and a seek bar,
 * driving playback through an HTAudioMediaBridge under the key TAG. setData takes the "url" field
 * from the bean's JSON info. show registers controlImpl with the bridge and loads that url, and
 * hide pauses and unregisters it. The bridge reports duration, progress, status and errors back
 * through controlImpl, which updates the bar, labels and icon. Taps and drags go the other way as
 * pause, load, play and seek calls, so setHTMediaBridge must be called before show for anything to
 * happen.
 */
package com.garvabex.widget.prompts.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.R;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.HTAudioMediaBridge;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.prompts.PromptBean;

import org.json.JSONObject;

public class AudioPromptView extends BasePromptView {
    /**
     * Key passed to every bridge call and also returned as the media item's name, which ties the
     * registered item to this view's requests.
     */
    private String TAG = AudioPromptView.class.getName();
    private HTAudioMediaBridge mediaBridge;
    private ImageView iv_play_status;
    private TextView tv_curr_time;
    private TextView tv_total_time;
    private SeekBar view_audio_progress;
    private String audioUrl;
    /**
     * Set only when the user moves the thumb during a drag; releasing the bar seeks only if it is
     * set.
     */
    private boolean fromUser;
    /**
     * True only while the most recent status update was STATE_STOP; in that state a tap reloads
     * the url instead of calling play.
     */
    private boolean isStop = false;

    private DefaultWidgetMediaItem controlImpl = new DefaultWidgetMediaItem() {
        @Override
        public String getName() {
            return TAG;
        }

        @Override
        public void setMediaDuration(long duration) {
            // The bar's max is the raw duration, so progress updates and the seek target in
            // onStopTrackingTouch all use the units the bridge reports.
            if(view_audio_progress != null)view_audio_progress.setMax((int) duration);
            if(tv_total_time != null)tv_total_time.setText(IMUtils.getTimeStr(duration));
        }

        @Override
        public void setMediaProgress(long progress) {
            if(view_audio_progress != null)view_audio_progress.setProgress((int) progress);
            if(tv_curr_time != null)tv_curr_time.setText(IMUtils.getTimeStr(progress));
        }

        @Override
        public void updateMediaStatus(VideoStatus status) {
            super.updateMediaStatus(status);
            if(iv_play_status == null)return;
            // Every status update clears the flag, so it stays true only until the next status
            // arrives.
            isStop = false;
            if(status == VideoStatus.STATE_START){
                iv_play_status.setImageResource(R.mipmap.w_ic_prompt_audio_pause2);
            }else if(status == VideoStatus.STATE_PAUSE ||
                    status == VideoStatus.STATE_COMPLETED){
                iv_play_status.setImageResource(R.mipmap.w_ic_prompt_audio_play);
            }else if (status == VideoStatus.STATE_STOP){
                isStop =true;
            }
        }

        @Override
        public void setMediaError(String errorMsg) {
            super.setMediaError(errorMsg);
            // Without the button there is no icon to reset, so the error is only passed to the
            // superclass.
            if(iv_play_status == null)return;
            iv_play_status.setImageResource(R.mipmap.w_ic_prompt_audio_play);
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
    protected void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_audio2, this);

        tv_curr_time = findViewById(R.id.tv_curr_time);
        tv_total_time = findViewById(R.id.tv_total_time);
        view_audio_progress = findViewById(R.id.view_audio_progress);
        iv_play_status = findViewById(R.id.iv_play_status);
        // Order matters: a playing item is paused, a stopped one is loaded again with loadMedia,
        // and anything else, such as paused, completed or freshly loaded, gets play with the same
        // url.
        iv_play_status.setOnClickListener(v -> {
            if(mediaBridge == null)return;
            if(mediaBridge.isPlaying(TAG)){
                mediaBridge.pause(TAG,false);
                return;
            }
            if(isStop){
                mediaBridge.loadMedia(TAG,audioUrl);
                return;
            }
            mediaBridge.play(TAG,audioUrl);
        });

        view_audio_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The player's own progress updates during a drag do not clear it.
                if (fromUser) AudioPromptView.this.fromUser = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Each drag starts with the flag cleared, so a touch that never moves the thumb
                // does not seek.
                fromUser = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One seek per drag, to the bar's position at release, in the same units as the
                // duration.
                if(fromUser && mediaBridge != null)mediaBridge.seekTo(TAG,seekBar.getProgress());
            }
        });
    }

    public void setHTMediaBridge(HTAudioMediaBridge bridge){
        this.mediaBridge = bridge;
    }

    @Override
    public void setData(PromptBean bean) {
        // If info is not a JSON object, the exception is swallowed and audioUrl keeps its previous
        // value, which is null for a new view; a missing "url" gives an empty string to
        // checkScheme.
        try {
            JSONObject object = new JSONObject(bean.info);
            audioUrl = object.optString("url");
            audioUrl = IMUtils.checkScheme(audioUrl);
        }catch (Exception e){

        }
    }

    @Override
    public void show() {
        if(mediaBridge != null){
            // controlImpl is registered before loadMedia is called with the same TAG, so the
            // bridge already holds this view's item when the load starts.
            mediaBridge.addMediaItem(controlImpl);
            mediaBridge.loadMedia(TAG,audioUrl);
        }
    }

    @Override
    public void hide() {
        if(mediaBridge != null){
            // Playback is paused before the item is unregistered.
            mediaBridge.pause(TAG,true);
            mediaBridge.removeMediaItem(TAG);
        }
    }
}
