/*
 * Adapts one IHTView, built by the subclass, to the NativeViewController calls. init must run
 * before any other method, because each of them dereferences the view it creates. init refreshes
 * the global density, builds the view and wires its callbacks. Show and hide events are sent on
 * Unity's GL thread to the NativeViewCallback, and tracking events go to NativeViewConfigManage.
 * setData is left to subclasses.
 */
package com.garvabex.widget.unity;

import android.content.Context;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.IViewCallback;

import me.jessyan.autosize.AutoSizeCompat;

public abstract class BaseViewController implements NativeViewController {
    private IHTView view;
    protected String viewId;
    private NativeViewCallback nativeViewCallback;

    public BaseViewController(String viewId) {
        this.viewId = viewId;
    }

    @Override
    public void init(Context context, int w, int h) {
        // Density is converted before createView so that the view is built with adapted metrics.
        AutoSizeCompat.autoConvertDensityOfGlobal(context.getResources());
        view = createView(context, w, h);
        view.setIViewCallback(new IViewCallback() {
            @Override
            public void onShow() {
                // runGLThread drops the event if the Unity player view has not been found, and the
                // callback is read only when the runnable runs.
                NativeHelper.getInstance().runGLThread(() -> {
                    if (nativeViewCallback != null) nativeViewCallback.onShow(viewId);
                });
            }

            @Override
            public void onHide(boolean isUserHide) {
                NativeHelper.getInstance().runGLThread(() -> {
                    if (nativeViewCallback != null)
                        nativeViewCallback.onHide(viewId, isUserHide);
                });
            }

            @Override
            public void onTrackEvent(String event, String data) {
                NativeViewConfigManage.getInstance().onTrackEvent(event, data);
            }


        });
    }

    protected abstract IHTView createView(Context context, int w, int h);

    @Override
    public void show() {
        view.show();
    }

    @Override
    public boolean isShow() {
        return view.isShow();
    }

    @Override
    public void hide() {
        view.hide();
    }

    @Override
    public void destroy() {
        view.release();
    }

    @Override
    public void setScale(float ratio) {
        view.setScale(ratio);
    }

    @Override
    public void setPosition(int x, int y) {
        view.setPosition(x, y);
    }

    @Override
    public void setTransparent(boolean isOpen) {
        // The flag is inverted: a transparent view stops intercepting touches, so they pass
        // through to what lies beneath.
        view.setInterceptTouch(!isOpen);
    }

    @Override
    public void setEnableDrag(boolean isEnable) {
        view.setEnableDrag(isEnable);
    }

    @Override
    public void setNativeViewCallback(NativeViewCallback callback) {
        this.nativeViewCallback = callback;
    }

}
