/*
 * The host-facing contract for native views addressed by a string id: init creates or replaces the
 * view for an id, and the other calls act on it. BaseNativeViewInterface applies
 * setNativeViewCallback to all views, whatever the id.
 */
package com.garvabex.widget.unity;

public interface NativeViewInterface {
    public void init(String viewId, int w, int h);

    public void show(String viewId);

    public void hide(String viewId);

    public void destroy(String viewId);

    public void setScale(String viewId, float ratio);

    public void setPosition(String viewId, int x, int y);

    public void setTransparent(String viewId, boolean isOpen);

    public void setEnableDrag(String viewId, boolean isEnable);

    public void setData(String viewId, String data);

    public void setNativeViewCallback(String viewId,NativeViewCallback callback);
}
