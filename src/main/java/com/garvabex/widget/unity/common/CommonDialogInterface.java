/*
 * Entry point for common dialogs: each createController call gives the base interface a new
 * CommonDialogController bound to the requested view id.
 */
package com.garvabex.widget.unity.common;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeViewController;

public class CommonDialogInterface extends BaseNativeViewInterface {

    public CommonDialogInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String viewId) {
        return new CommonDialogController(viewId);
    }

}
