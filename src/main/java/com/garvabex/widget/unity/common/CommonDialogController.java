/*
 * Connects a CommonDialogView to Unity. createView builds and positions the dialog, setData copies
 * text and flag fields from JSON onto it, and setNativeViewCallback sends button presses back to a
 * NativeDialogCallback. Every method reads the dialogView field that createView fills, so setData
 * and setDialogCallback do nothing until the view exists.
 */
package com.garvabex.widget.unity.common;

import android.content.Context;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.unity.BaseViewController;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonDialogController extends BaseViewController {
    private CommonDialogView dialogView;

    public CommonDialogController(String vid) {
        super(vid);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        dialogView = new CommonDialogView(context);
        dialogView.setPosition(x, y);
        return dialogView;
    }

    @Override
    public void setData(String jsonText) {
        // Calls that arrive before createView are dropped, not queued.
        if(dialogView == null){
            return;
        }
        // Only keys present in the JSON are applied, so {"title":"Hi"} changes the title and
        // leaves content and buttons as they were. Setters that ran before a JSONException stay in
        // effect.
        try {
            JSONObject dataObj = new JSONObject(jsonText);
            if (dataObj.has("title")) {
                dialogView.setTitle(dataObj.getString("title"));
            }
            if (dataObj.has("content")) {
                dialogView.setContent(dataObj.getString("content"));
            }
            if (dataObj.has("cancelText")) {
                dialogView.setCancelText(dataObj.getString("cancelText"));
            }
            if (dataObj.has("confirmText")) {
                dialogView.setConfirmText(dataObj.getString("confirmText"));
            }
            if (dataObj.has("showCloseIcon")) {
                dialogView.setShowCloseIcon(dataObj.getBoolean("showCloseIcon"));
            }
            if (dataObj.has("strongButton")) {
                dialogView.setStrongButton(dataObj.getBoolean("strongButton"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A NativeDialogCallback from Unity also hears which button closed the dialog, on Unity's GL
     * thread like onShow and onHide.
     */
    @Override
    public void setNativeViewCallback(NativeViewCallback callback) {
        super.setNativeViewCallback(callback);
        // Plain NativeViewCallback instances get only what the base class handles; button events
        // are forwarded only for the dialog subtype.
        if (callback instanceof NativeDialogCallback) {
            NativeDialogCallback dialogCallback = (NativeDialogCallback) callback;
            // Each button event is handed to runGLThread rather than called directly. Because
            // setDialogCallback needs dialogView, this must happen after createView, or no
            // forwarding is installed.
            setDialogCallback(new CommonDialogView.DialogCallback() {
                @Override
                public void onCancel() {
                    NativeHelper.getInstance().runGLThread(dialogCallback::onCancel);
                }

                @Override
                public void onConfirm() {
                    NativeHelper.getInstance().runGLThread(dialogCallback::onConfirm);
                }
            });
        }
    }

    public void setDialogCallback(CommonDialogView.DialogCallback dialogCallback){
        if(dialogView != null){
            dialogView.setDialogCallback(dialogCallback);
        }
    }

}
