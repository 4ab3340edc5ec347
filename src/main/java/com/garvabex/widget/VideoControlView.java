/*
 * Provides on-screen controls for a video played through an HTVideoMediaBridge: play/pause, a seek
 * bar, a loading spinner, an error panel with retry and, in the prompt style, a zoom button.
 * setShowType must run first. It inflates the layout, finds the views, picks a random UUID as this
 * item's name and wires the listeners. setHTMediaBridge registers the view as a WidgetMediaItem.
 * The bridge then pushes duration, progress, status, loading and errors back through the
 * overridden methods, while taps call the bridge with the same name.
 */
package com.garvabex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.bridge.HTVideoMediaBridge;
import com.garvabex.widget.bridge.WidgetMediaItem;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.util.ScreenUtils;

import java.util.UUID;

public class VideoControlView extends FrameLayout implements WidgetMediaItem {

    /**
     * These are null until setShowType runs. iv_video_zoom exists only in the prompt layout and
     * tv_time only in the common one, hence the null checks.
     */
    private View ll_video_control, ll_video_error;
    private ImageView iv_video_status, iv_video_play, iv_video_zoom;
    private TextView tv_time, tv_error_text, tv_video_retry;
    private SeekBar seek_bar;
    private ProgressBar iv_video_loading;

    private AutoHideViewManage hideViewManage;
    private String videoUrl;
    private HTVideoMediaBridge mediaBridge;
    private String itemName;
    /**
     * Holds the last fromUser flag reported by the seek bar. It is cleared when a drag starts and
     * decides on release whether to seek.
     */
    private boolean fromUser;
    private VideoZoomListener zoomListener;

    public void setZoomListener(VideoZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public enum SHOW_TYPE {PROMPT_VIDEO, COMMON_VIDEO}

    public VideoControlView(Context context) {
        this(context, null);
    }

    public VideoControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setShowType(SHOW_TYPE showType) {
        // The prompt style uses a 60dp minimum height and adds the zoom button; any other type
        // uses 100dp and the time text.
        if (showType == SHOW_TYPE.PROMPT_VIDEO) {
            setMinimumHeight(ScreenUtils.dp2px(getContext(), 60));
            LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_video_control, this);
            iv_video_zoom = findViewById(R.id.iv_video_zoom);
        } else {
            setMinimumHeight(ScreenUtils.dp2px(getContext(), 100));
            LayoutInflater.from(getContext()).inflate(R.layout.w_view_video_control, this);
            tv_time = findViewById(R.id.tv_time);
        }
        // The bridge uses this name as the key for this item, so every bridge call here passes it.
        itemName = UUID.randomUUID().toString();
        ll_video_control = findViewById(R.id.ll_video_control);
        iv_video_status = findViewById(R.id.iv_video_status);
        seek_bar = findViewById(R.id.seek_bar);
        iv_video_play = findViewById(R.id.iv_video_play);
        iv_video_loading = findViewById(R.id.iv_video_loading);
        ll_video_error = findViewById(R.id.ll_video_error);
        tv_error_text = findViewById(R.id.tv_error_text);
        tv_video_retry = findViewById(R.id.tv_video_retry);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideViewManage != null) {
                    hideViewManage.showView();
                }
            }
        });
        // Tapping the status icon runs the play button's listener through performClick, even while
        // that button is hidden.
        iv_video_status.setOnClickListener(v -> {
            if (iv_video_play != null) {
                iv_video_play.performClick();
            }
        });
        if (iv_video_zoom != null) {
            iv_video_zoom.setOnClickListener(v -> {
                // Zoom is ignored until a video URL has been set.
                if(TextUtils.isEmpty(videoUrl)){
                    return;
                }
                if (zoomListener != null) {
                    zoomListener.onZoom();
                }
            });
        }

        // The error panel is hidden before the bridge retries, so a new error can show it again.
        tv_video_retry.setOnClickListener(v -> {
            ll_video_error.setVisibility(GONE);
            if (mediaBridge != null) {
                mediaBridge.retry(getName());
            }
        });
        iv_video_play.setOnClickListener(v -> {
            if (mediaBridge != null) {
                // The bridge's playing state, not the icon, decides between pause and play. Play
                // passes the current URL each time.
                if (mediaBridge.isPlaying(getName())) {
                    mediaBridge.pause(getName(),false);
                } else {
                    mediaBridge.play(getName(), videoUrl);
                }
            }
        });
        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VideoControlView.this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                fromUser = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress set from setMediaProgress reports fromUser as false, so only a user
                // drag seeks. The progress is in the same units as the max set by
                // setMediaDuration.
                if (fromUser && mediaBridge != null) {
                    mediaBridge.seekTo(getName(), seekBar.getProgress());
                }
            }
        });
        // resetView hides the controls, the play button, the spinner and the error panel;
        // startLoading then shows only the spinner.
        hideViewManage = new AutoHideViewManage(ll_video_control);
        hideViewManage.delayHide();
        resetView();
        startLoading();
    }

    public void setHTMediaBridge(HTVideoMediaBridge mediaBridge) {
        // The item is removed from the previous bridge by name before it registers with the new
        // one.
        if (this.mediaBridge != null) {
            this.mediaBridge.removeMediaItem(getName());
        }
        if (mediaBridge != null) {
            this.mediaBridge = mediaBridge;
            mediaBridge.addMediaItem(this);
        }
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void start() {
        if (mediaBridge != null) {
            // Loads the media for this name with whatever URL was set through setVideoUrl.
            mediaBridge.loadMedia(getName(), videoUrl);
        }
    }

    public void stop() {
        if (mediaBridge != null) {
            mediaBridge.pause(getName(),true);
        }
    }

    private void startLoading() {
        iv_video_loading.setVisibility(VISIBLE);
    }

    private void resetView() {
        if (ll_video_control != null) {
            ll_video_control.setVisibility(GONE);
        }
        if (iv_video_play != null) {
            iv_video_play.setVisibility(GONE);
        }
        if (iv_video_loading != null) {
            iv_video_loading.setVisibility(GONE);
        }
        if (ll_video_error != null) {
            ll_video_error.setVisibility(GONE);
        }
    }

    @Override
    public String getName() {
        return itemName;
    }

    @Override
    public void setMediaDuration(long duration) {
        if (seek_bar != null) {
            // The long duration is cast to int, so values beyond Integer.MAX_VALUE wrap.
            seek_bar.setMax((int) duration);
        }
    }

    @Override
    public void setMediaProgress(long position) {
        if (seek_bar != null) {
            seek_bar.setProgress((int) position);
        }
        if (tv_time != null) {
            // The total time comes from the seek bar max, so setMediaDuration should run first;
            // until then the max is the SeekBar default of 100.
            tv_time.setText(String.format("%s/%s", IMUtils.getTimeStr(position), IMUtils.getTimeStr(seek_bar.getMax())));
        }
    }

    @Override
    public void updateMediaStatus(VideoStatus status) {
        if (status == VideoStatus.STATE_READY) {
            // Posted, so the video view's size is read later on the UI thread. This view is
            // resized to match it, and a zero width or height leaves its layout unchanged.
            post(() -> {
                int videoWidth = mediaBridge.getVideoView().getWidth();
                int videoHeight = mediaBridge.getVideoView().getHeight();
                if (videoWidth > 0 && videoHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    layoutParams.width = videoWidth;
                    layoutParams.height = videoHeight;
                    requestLayout();
                }
            });
        } else if (status == VideoStatus.STATE_START) {
            ll_video_error.setVisibility(GONE);
            iv_video_play.setVisibility(GONE);
            iv_video_loading.setVisibility(GONE);
            iv_video_status.setImageResource(R.mipmap.w_ic_prompt_video_pause);
        } else if (status == VideoStatus.STATE_PAUSE || status == VideoStatus.STATE_COMPLETED) {
            // Both pause and completion show the play button again and switch the status icon to
            // the start image.
            iv_video_play.setVisibility(VISIBLE);
            iv_video_status.setImageResource(R.mipmap.w_ic_prompt_video_start);
        }
    }

    @Override
    public void updateLoadingStatus(boolean isLoading) {
        if (iv_video_loading == null) return;
        iv_video_loading.setVisibility(isLoading ? VISIBLE : GONE);
    }

    @Override
    public void setMediaError(String error) {
        // Hides the controls, shows the message and stops the spinner; tapping retry hides the
        // panel again.
        hideViewManage.hideView();
        tv_error_text.setText(error);
        ll_video_error.setVisibility(VISIBLE);
        iv_video_loading.setVisibility(GONE);
    }

    public interface VideoZoomListener{
        void onZoom();
    }
}
