/*
 * Gives the base view interface a new VideoViewController for each requested view id, so each
 * video view is addressed by its own id.
 */
package com.garvabex.widget.unity.video;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeViewController;

public class VideoViewInterface extends BaseNativeViewInterface {

    public VideoViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String vid) {
        return new VideoViewController(vid);
    }

}
