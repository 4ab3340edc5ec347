/*
 * Groups the view settings as nested types: three scale modes, rotations in degrees, the two
 * render view kinds that IRenderView.create accepts, and the screenshot callback.
 */
package com.garvabex.media.view;

import android.graphics.Bitmap;

/**
 * Settings of a video view: how the picture is scaled and rotated, which view renders it, and the
 * listener for screenshots.
 */
public interface IVideoView {

    enum ScaleMode {SCALE_ASPECT_FILL, SCALE_ASPECT_FIT, SCALE_TO_FILL}

    enum RotateMode {
        /**
         * Each constant carries its angle in degrees, returned by getValue, so ROTATE_270 gives
         * 270.
         */
        ROTATE_0(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

        private final int value;

        RotateMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum RenderViewType {SurfaceView, TextureView}

    interface OnSnapShotListener {
        void onSnapShot(Bitmap bitmap);
    }
}
