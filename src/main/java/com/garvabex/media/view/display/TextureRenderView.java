/*
 * Creates a TextureView as the render view and turns its surface-texture events into the base
 * class's render status callbacks: a new Surface when the texture becomes available, a size
 * change, and destruction. The video view then hands these surfaces to the player. Screenshots are
 * read straight from the TextureView and delivered through the same listener.
 */
package com.garvabex.media.view.display;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.garvabex.media.view.IVideoView;

/**
 * Renderer backed by a TextureView, for the devices where the video view asks for one. Its
 * picture can be read back directly.
 */
class TextureRenderView extends IRenderView {

    /**
     * Null until createRenderView runs; getBitmap checks for this before reading.
     */
    private TextureView textureView = null;

    TextureRenderView(ViewGroup parent) {
        super(parent);
    }

    @Override
    protected View createRenderView(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                if (null != mOnRenderStatusListener) {
                    // A new Surface wraps the texture each time it becomes available, so a texture
                    // recreated after the view moves gives the player a fresh surface.
                    mOnRenderStatusListener.onSurfaceCreated(new Surface(texture));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                if (null != mOnRenderStatusListener) {
                    mOnRenderStatusListener.onSurfaceSizeChanged();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (null != mOnRenderStatusListener) {
                    mOnRenderStatusListener.onSurfaceDestroy();
                }
                // Returning true lets the TextureView release the SurfaceTexture itself after the
                // listener has cleared the player's surface.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        return textureView;
    }

    @Override
    protected boolean rotateRenderView(IVideoView.RotateMode rotateMode) {
        return false;
    }

    @Override
    public void setSurfaceReuse(boolean enable) {
    }

    @Override
    public void getBitmap() {
        if (null != mOnRenderStatusListener) {
            // Answers null when the view is not created or its texture is not yet available; with
            // no listener set, nothing is answered at all.
            mOnRenderStatusListener.onScreenshot(textureView != null && textureView.isAvailable() ? textureView.getBitmap() : null);
        }
    }
}
