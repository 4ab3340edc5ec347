package io.agora.rtc2.video;

import android.view.View;

/**
 * Stand-in for Agora's video canvas: the view a user's video is drawn into.
 */
public class VideoCanvas {
    public static final int VIEW_SETUP_MODE_ADD = 1;
    public static final int VIEW_SETUP_MODE_REMOVE = 2;

    public View view;
    public int renderMode;
    public int uid;
    public int setupMode;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
