/*
 * Creates drag-line controllers per view id and lets Unity attach a drag listener to one of them.
 */
package com.garvabex.widget.unity.common;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewController;

/**
 * 拖动线
 * */
public class DragLineViewInterface extends BaseNativeViewInterface {

    public DragLineViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String vid) {
        return new DragLineViewController(vid);
    }

    public void setDragLineListener(String vid , DragLineViewCallback dragLineViewCallback){
        // The lookup and the attachment are posted to the UI thread. An unknown view id gives a
        // null controller, and the listener is then silently dropped.
        NativeHelper.getInstance().runUIThread(() -> {
            DragLineViewController controller = (DragLineViewController) getController(vid);
            if (controller != null) {
                controller.setDragListener(dragLineViewCallback);
            }
        });
    }




}
