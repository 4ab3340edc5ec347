/*
 * Unity-facing interface for prompts views. It creates one PromptsViewController per view id and,
 * on the UI thread, routes list additions and read callbacks to the controller with that id.
 */
package com.garvabex.widget.unity.prompts;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewController;

public class PromptsViewInterface extends BaseNativeViewInterface {

    public PromptsViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String vid) {
        return new PromptsViewController(vid);
    }

    @Override
    protected PromptsViewController getController(String viewId) {
        NativeViewController controller = super.getController(viewId);
        if (null == controller) {
            return null;
        }
        return (PromptsViewController) controller;
    }

    public void addPromptsList(String viewId, String promptsListJson) {
        // Work is posted to the UI thread and an unknown view id is skipped quietly, the same
        // pattern setPromptsViewListener follows.
        NativeHelper.getInstance().runUIThread(() -> {
            PromptsViewController controller = getController(viewId);
            if (null == controller) return;
            controller.addPromptsList(promptsListJson);
        });
    }

    public void setPromptsViewListener(String viewId, PromptsViewCallback viewCallback) {
        NativeHelper.getInstance().runUIThread(() -> {
            PromptsViewController controller = getController(viewId);
            if (null == controller) return;
            controller.setPromptsViewCallback(viewCallback);
        });
    }
}
