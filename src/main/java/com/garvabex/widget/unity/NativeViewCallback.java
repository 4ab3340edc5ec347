/*
 * Receives show and hide notifications for a view, identified by its view id.
 */
package com.garvabex.widget.unity;

public interface NativeViewCallback {
    void onShow(String viewId);

    void onHide(String viewId,boolean isUserTouch);
}
