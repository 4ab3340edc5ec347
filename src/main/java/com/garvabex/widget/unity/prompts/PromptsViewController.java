/*
 * Hosts a prompts list for Unity. createView prepares the shared video and audio bridges, builds
 * the view and relays read events, while setData and addPromptsList feed it prompt lists parsed
 * from JSON. The viewCallback field is read only when an event fires, so a callback set after
 * createView still receives later reads.
 */
package com.garvabex.widget.unity.prompts;

import android.content.Context;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.prompts.PromptsView;
import com.garvabex.widget.prompts.PromptsViewListener;
import com.garvabex.widget.unity.BaseViewController;
import com.garvabex.widget.unity.NativeViewConfigManage;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;

/**
 * 提示列表
 */
public class PromptsViewController extends BaseViewController {
    private PromptsView promptsView;
    private PromptsViewCallback viewCallback;

    public PromptsViewController(String vid) {
        super(vid);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        // Both bridges are initialised before the view is built, because the view is bound to them
        // a few lines later. The video bridge uses the key "Prompts", the same key used when
        // binding.
        UnityVideoMediaBridge.getInstance().checkAndInit(context, "Prompts");
        UnityAudioMediaBridge.getInstance().checkAndInit(context);
        promptsView = new PromptsView(context);
        promptsView.setPositionByRightTop(x, y);
        promptsView.setHTMediaBridge(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Prompts"), UnityAudioMediaBridge.getInstance().getBindMediaBridge());
        promptsView.setPromptsViewListener(new PromptsViewListener() {
            @Override
            public void onPromptRead(String promptsId, String promptId) {
                if (null != viewCallback) {
                    // The ids passed on come from the view's event, not from this controller's
                    // viewId.
                    viewCallback.onPromptRead(promptsId, promptId);
                }
            }
        });
        return promptsView;
    }

    @Override
    public void setData(String jsonText) {
        // Any failure, including JSON that yields no bean, is printed and logged through
        // NativeViewConfigManage instead of reaching the caller. A bean without prompts leaves the
        // list as it was.
        try {
            PromptsDataBean dataBean = IMUtils.fromJson(jsonText, PromptsDataBean.class);
            if (null != dataBean.prompts) {
                promptsView.setPromptsList(dataBean.prompts);
            }
        } catch (Exception e) {
            e.printStackTrace();
            NativeViewConfigManage.getInstance().log("setData error:" + e.getMessage());
        }
    }

    public void addPromptsList(String promptsListJson) {
        PromptsDataBean dataBean = IMUtils.fromJson(promptsListJson, PromptsDataBean.class);
        // Unparsable text or a missing list adds nothing, as in setData.
        if (dataBean != null && dataBean.prompts != null) {
            promptsView.addPromptsList(dataBean.prompts);
        }
    }

    public void setPromptsViewCallback(PromptsViewCallback viewCallback) {
        this.viewCallback = viewCallback;
    }
}
