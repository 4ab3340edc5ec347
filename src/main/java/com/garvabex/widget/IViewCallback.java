/*
 * Receives hide and show notifications and tracking events that carry a tag and ids.
 */
package com.garvabex.widget;

public interface IViewCallback {
    void onHide(boolean viewBack);

    void onShow();

    void onTrackEvent(String eventTag,String ids);
}
