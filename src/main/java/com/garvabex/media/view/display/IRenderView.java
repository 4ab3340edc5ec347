/*
 * Base class for the child view that shows video inside a parent ViewGroup. Subclasses create the
 * concrete view and report whether they rotate it, and this class sizes and centers that view from
 * the video size, the rotation, the scale mode and the parent's measured size. Callers must run
 * create and initView before attachView, which adds the child at index 0 and sizes it. Each setter
 * stores its value on the calling thread and then reruns updateViewParams on the UI thread.
 * Subclasses report surface events and screenshots through the shared mOnRenderStatusListener.
 */
package com.garvabex.media.view.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garvabex.media.PLog;
import com.garvabex.media.view.IVideoView;

public abstract class IRenderView {

    /**
     * The 1x1 size that attachView gives the child at first; updateViewParams also treats a parent
     * side of exactly this size as a cue to use the video's own size on that side.
     */
    private final int DEFAULT_SIZE = 1;
    protected OnRenderStatusListener mOnRenderStatusListener;

    public interface OnRenderStatusListener {

        void onSurfaceCreated(Surface surface);

        void onSurfaceSizeChanged();

        void onSurfaceDestroy();

        void onScreenshot(Bitmap bitmap);
    }

    protected abstract View createRenderView(Context context);

    protected abstract boolean rotateRenderView(IVideoView.RotateMode rotateMode);

    private final ViewGroup mParent;
    private View mChildView;
    private IVideoView.ScaleMode mScaleMode;
    private IVideoView.RotateMode mRotateMode;
    /**
     * These stay zero until setVideoSize runs, and updateViewParams returns early while either
     * size is zero, so nothing is resized before the video size is known.
     */
    private int mVideoWidth = 0, mVideoHeight = 0, mVideoRotate = 0;


    /**
     * Creates the render view of the given type inside parent.
     */
    public static IRenderView create(ViewGroup parent, IVideoView.RenderViewType type) {
        // Any other type, including null, gives a SurfaceRenderView.
        if (type == IVideoView.RenderViewType.TextureView) {
            return new TextureRenderView(parent);
        }
        return new SurfaceRenderView(parent);
    }

    IRenderView(ViewGroup parent) {
        mParent = parent;
        mScaleMode = IVideoView.ScaleMode.SCALE_ASPECT_FILL;
        mRotateMode = IVideoView.RotateMode.ROTATE_0;
    }

    /**
     * 初始化View
     */
    public void initView() {
        // attachView, setRoundCorner and setZOrderOnTop all return early while mChildView is null,
        // so this call must come first.
        mChildView = createRenderView(mParent.getContext());
    }

    /**
     * 容器尺寸大小发生变化，更新view参数
     */
    public void parentSizeChanged() {
        runOnUiThread(this::updateViewParams);
    }

    /**
     * 视频分辨率和旋转角度改变后更新view参数
     */
    public void setVideoSize(final int videoWidth, final int videoHeight, final int rotate) {
        // These are written on the caller's thread and read later by updateViewParams on the UI
        // thread.
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mVideoRotate = rotate;
        runOnUiThread(this::updateViewParams);
    }

    /**
     * 缩放模式改变更新view参数
     */
    public void setScaleMode(IVideoView.ScaleMode scaleMode) {
        setScaleModeInner(scaleMode);
        runOnUiThread(this::updateViewParams);
    }

    private void setScaleModeInner(IVideoView.ScaleMode scaleMode) {
        // A null mode keeps the previous one, so updateViewParams always has a non-null mode; the
        // same rule holds for setRotateModeInner.
        if (null != scaleMode) {
            mScaleMode = scaleMode;
        }
    }

    /**
     * 旋转角度改变更新view参数
     */
    public void setRotateMode(IVideoView.RotateMode rotateMode) {
        setRotateModeInner(rotateMode);
        runOnUiThread(this::updateViewParams);
    }

    private void setRotateModeInner(IVideoView.RotateMode rotateMode) {
        if (null != rotateMode) {
            mRotateMode = rotateMode;
        }
    }

    public abstract void setSurfaceReuse(boolean enable);

    public abstract void getBitmap();

    public void setRoundCorner(final float radius) {
        if (null == mChildView) {
            return;
        }
        // Outline clipping needs API 21; on older devices this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mChildView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is the view's visible size moved to the origin, so a partly
                    // clipped view gets rounded corners on its visible part; radius is captured by
                    // value when the provider is set.
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    Rect selfRect = new Rect(0, 0, rect.right-rect.left - 0, rect.bottom-rect.top - 0);
                    outline.setRoundRect(selfRect, radius);
                }
            });
            mChildView.setClipToOutline(true);
        }
    }

    /**
     * 将SurfaceView移到最上面或者最下面
     */
    public void setZOrderOnTop(boolean onTop) {
        if (null == mChildView) {
            return;
        }
        // Only a SurfaceView has a z-order for its surface, so a TextureView child is left as it
        // is; both flags take the same value.
        if (mChildView instanceof SurfaceView) {
            ((SurfaceView)mChildView).setZOrderOnTop(onTop);
            ((SurfaceView)mChildView).setZOrderMediaOverlay(onTop);
        }
    }

    /**
     * 更新View的布局参数，主要是View的大小
     * SCALE_TO_FILL: 宽或高都填充满父容器，可能导致画面拉伸或压缩
     * 其他模式: 根据视频原始宽高计算，保持画面比例
     */
    private void updateViewParams() {
        if (null == mParent) {
            return;
        }
        if (mVideoHeight == 0 || mVideoWidth == 0) {
            //1,1防止太小或除以0
            return;
        }

        int parentW = mParent.getMeasuredWidth();
        int parentH = mParent.getMeasuredHeight();
        if (parentW == 0 || parentH == 0) {
            //1,1防止太小或除以0
            return;
        }

        // Only a view that rotates itself swaps the box. With mVideoRotate 90 and a mode value of
        // 0 the sum is 90, so width and height trade places. Sums of 90 or 270, modulo 360, swap.
        if (rotateRenderView(mRotateMode)) {
            // view旋转角度为90或270时，宽和高颠倒
            int angle = (mVideoRotate + mRotateMode.getValue()) % 360;
            boolean isSideways = (angle == 90 || angle == 270);
            if (isSideways) {
                parentW = mParent.getMeasuredHeight();
                parentH = mParent.getMeasuredWidth();
            }
        }

        // Example: if the parent is measured at 1 high and 1080 wide, height becomes the video
        // height and width stays 1080.
        int height = parentH == DEFAULT_SIZE ? mVideoHeight : parentH;//1的时候，可使用视频原始大小
        int width = parentW == DEFAULT_SIZE ? mVideoWidth : parentW;

        // With a normal parent, width and height already equal the parent's sides, so the view
        // fills the parent and the picture may stretch; a side left at the video size is set to
        // MATCH_PARENT instead.
        if (mScaleMode == IVideoView.ScaleMode.SCALE_TO_FILL) {
            if (width != parentW) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (height != parentH) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } else {
            // If both sides equal the parent, getAspectRatio fits the video into them. If only one
            // side does, the other side follows the video's aspect ratio. Example: parent 1080
            // wide and 1 high, video 1920x1080: height is first 1080, which differs from parentH,
            // so the last branch gives height = 1080 / 1920 * 1080 = 607.
            if (width == parentW && height == parentH) {
                int[] size = getAspectRatio(parentW, parentH);
                width = size[0];
                height = size[1];
            } else if (width != parentW && height == parentH) {
                width = (int)(height * 1.0f / mVideoHeight * mVideoWidth);
            } else if (width == parentW) {
                height = (int)(width * 1.0f / mVideoWidth * mVideoHeight);
            }
        }
        PLog.d("IRenderView->计算View的最终大小,width=" + width + " height=" + height);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.width = width;
        lp.height = height;
        lp.gravity = Gravity.CENTER;

        // The params apply only while the child is still inside this parent; after detachView they
        // are discarded.
        if (mChildView.getParent() == mParent) {
            mChildView.setLayoutParams(lp);
        }
    }

    /**
     * 根据视频原始宽高和父容器宽高计算适当的宽高
     */
    private int[] getAspectRatio(int parentW, int parentH) {
        // scaleX and scaleY are the factors that would make the video match the parent's width or
        // height. The result uses scaleX unless the scaled height would exceed the parent, and
        // uses scaleY otherwise. Example: parent 1080x1920, video 1920x1080: scaleX = 0.5625 and
        // 1080 * 0.5625 = 607.5 <= 1920, so the result is 1080x607.
        float scaleX = parentW * 1.0f / mVideoWidth;
        float scaleY = parentH * 1.0f / mVideoHeight;
        int width = 0, height = 0;
        if (mScaleMode == IVideoView.ScaleMode.SCALE_ASPECT_FILL && mVideoWidth<parentW && mVideoHeight<parentH) {
            if (mVideoHeight * scaleX <= parentH) {
                width = parentW;
                height = (int) (mVideoHeight * scaleX);
            } else {
                width = (int) (mVideoWidth * scaleY);
                height = parentH;
            }
        } else if (mScaleMode == IVideoView.ScaleMode.SCALE_ASPECT_FIT && mVideoWidth <=parentW && mVideoHeight<=parentH){
            width = mVideoWidth;
            height = mVideoHeight;
        } else {
            if (mVideoHeight * scaleX <= parentH) {
                width = parentW;
                height = (int) (mVideoHeight * scaleX);
            } else {
                width = (int) (mVideoWidth * scaleY);
                height = parentH;
            }
        }
        return new int[]{width, height};
    }

    public void attachView() {
        if (null == mChildView) {
            return;
        }
        runOnUiThread(() -> {
            // Index 0 puts the video below any other children of the parent; the 1x1 size is
            // replaced by updateViewParams below.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DEFAULT_SIZE, DEFAULT_SIZE);
            mParent.addView(mChildView, 0, lp);
            setScaleModeInner(mScaleMode);
            setRotateModeInner(mRotateMode);
            // This runs in the same UI task as addView, so the parent check in updateViewParams
            // passes.
            updateViewParams();
        });
    }

    public void detachView() {
        if (null == mChildView) {
            return;
        }
        runOnUiThread(() -> {
            ViewParent parent = mChildView.getParent();
            // The child is removed only from this parent, so a child that has been moved elsewhere
            // is left alone.
            if (parent == mParent) {
                mParent.removeView(mChildView);
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // On the main thread the task runs at once. On any other thread it is posted to the
        // parent's queue and runs later, in the order it was posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mParent.post(runnable);
        }
    }

    public void setOnRenderStatusListener(OnRenderStatusListener l) {
        mOnRenderStatusListener = l;
    }
}
