/*
 * The per-view contract that BaseNativeViewInterface drives on the main thread: init builds the
 * view with a context and a size, the later calls show, move, scale or tear it down, and isShow
 * reports whether it is visible.
 */
package com.garvabex.widget.unity;

import android.content.Context;

public interface NativeViewController {
    public void init(Context context, int w, int h);

    public void show();

    public boolean isShow();

    public void hide();

    public void destroy();

    public void setScale(float ratio);

    public void setPosition(int x, int y);

    public void setTransparent(boolean isOpen);

    public void setEnableDrag(boolean isEnable);

    public void setData(String data);

    public void setNativeViewCallback(NativeViewCallback callback);
}
