/*
 * Render view backed by a SurfaceView. It passes the SurfaceHolder's create, change and destroy
 * events to the listener and takes screenshots with PixelCopy. It never rotates the view itself,
 * so the base class never swaps the layout's width and height.
 */
package com.garvabex.media.view.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garvabex.media.view.IVideoView;

class SurfaceRenderView extends IRenderView {

    private SurfaceView surfaceView = null;

    public SurfaceRenderView(ViewGroup parent) {
        super(parent);
    }

    @Override
    protected View createRenderView(Context context) {
        surfaceView = new SurfaceView(context);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Each callback reads mOnRenderStatusListener when the event fires, so a listener set
        // after initView still gets the events, and events are dropped while it is null.
        surfaceHolder.addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Surface surface = holder.getSurface();
                if (null != mOnRenderStatusListener) {
                    mOnRenderStatusListener.onSurfaceCreated(surface);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (null != mOnRenderStatusListener) {
                    mOnRenderStatusListener.onSurfaceSizeChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (null != mOnRenderStatusListener) {
                    mOnRenderStatusListener.onSurfaceDestroy();
                }
            }

            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {

            }
        });
        return surfaceView;
    }

    @Override
    protected boolean rotateRenderView(IVideoView.RotateMode rotateMode) {
        // SurfaceView不支持自定义旋转
        return false;
    }

    @Override
    public void setSurfaceReuse(boolean enable) {
    }

    @Override
    public void getBitmap() {
        if (null == mOnRenderStatusListener) {
            return;
        }
        // PixelCopy needs API 24, so older devices get an immediate null screenshot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mOnRenderStatusListener.onScreenshot(null);
            return;
        }
        try {
            // A missing view, an invalid surface or any exception while checking it is reported as
            // a null screenshot.
            if (null == surfaceView || !surfaceView.getHolder().getSurface().isValid()) {
                mOnRenderStatusListener.onScreenshot(null);
                return;
            }
        } catch (Exception e) {
            mOnRenderStatusListener.onScreenshot(null);
            return;
        }
        // The bitmap takes the view's current pixel size.
        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        // new Handler() binds to the calling thread's Looper, so the result arrives on that thread
        // and the caller must have a Looper; any copy result other than SUCCESS is reported as
        // null.
        PixelCopy.request(surfaceView, bitmap, copyResult -> {
            if (null != mOnRenderStatusListener) {
                mOnRenderStatusListener.onScreenshot(copyResult != PixelCopy.SUCCESS ? null : bitmap);
            }
        }, new Handler());
    }
}
