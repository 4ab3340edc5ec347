/*
 * Gives the base view interface a new ImageViewController for each requested view id, so each
 * image viewer is created and addressed by that id.
 */
package com.garvabex.widget.unity.image;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeViewController;

public class ImageViewInterface extends BaseNativeViewInterface {

    public ImageViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String vid) {
        return new ImageViewController(vid);
    }

}
