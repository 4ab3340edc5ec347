/*
 * Adapts a chat view for the Unity-facing base controller by forwarding each call to one
 * ChatViewHelp, which builds and owns the actual views. createView must run before methods that go
 * through getChatView, such as notifyPermissionResult, setIMChatEnableDrag or hideIMView. Incoming
 * message JSON bypasses the view and goes to the shared IMMessageHelper for preprocessing and then
 * analysis.
 */
package com.garvabex.widget.unity.chat;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.IViewCallback;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.unity.BaseViewController;
import com.garvabex.widget.unity.NativeViewConfigManage;
import com.garvabex.widget.unity.chat.request.IMMessageHelper;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.util.ImageUtils;

public class ChatViewController extends BaseViewController {
    /**
     * This initializer runs after super(viewId) completes, so it reads viewId as the base
     * constructor left it.
     */
    private ChatViewHelp viewHelp = new ChatViewHelp(viewId);

    public ChatViewController(String viewId) {
        super(viewId);
    }

    @Override
    protected IHTView createView(Context context, int parentWidth, int parentHeight) {
        viewHelp.createView(context, parentWidth, parentHeight);
        // Only track events are forwarded, to NativeViewConfigManage; show and hide are ignored.
        viewHelp.getChatView().setIViewCallback(new IViewCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onHide(boolean keepAlive) {

            }

            @Override
            public void onTrackEvent(String eventId, String eventJson) {
                NativeViewConfigManage.getInstance().onTrackEvent(eventId, eventJson);
            }
        });
        // The assist view, not the chat view, is what the base class receives as this controller's
        // view.
        return viewHelp.getAssistView();
    }

    @Override
    public void setData(String json) {
        // A null parse result leaves the current teacher info unchanged.
        ChatDataBean data = IMUtils.fromJson(json, ChatDataBean.class);
        if (data != null) {
            viewHelp.setTeacherInfo(data);
        }
    }

    public void updateOnlineState(boolean isOnline) {
        viewHelp.updateOnlineState(isOnline);
    }

    @Override
    public void destroy() {
        viewHelp.destroy();
    }

    public void notifyPermissionResult(boolean status) {
        viewHelp.getChatView().onPermissionResult(status);
    }

    public void receiveMessage(String messageJson) {
        MessageBodyBean bean = IMMessageHelper.getHelper().preprocessCRMMessage(messageJson);
        IMMessageHelper.getHelper().analyzeIMMessage(bean);
    }

    public void notifyScreenshotResult(byte[] result) {
        // The raw bytes are decoded to a Bitmap before the helper receives it.
        Bitmap bitmap = ImageUtils.bytes2Bitmap(result);
        viewHelp.screenshotSuccess(bitmap);
    }

    public void showIMOnboardingGuide(){
        if (viewHelp!=null){
            viewHelp.showOnboardingGuide();
        }
    }

    /**
     * 隐藏乐问IM新手引导
     */
    public void hideIMOnboardingGuide(){
        if (viewHelp!=null){
            viewHelp.hideOnboardingGuide();
        }
    }

    public void setIMChatEnableDrag(boolean enable){
        viewHelp.getChatView().setEnableDrag(enable);
    }

    public void setChatViewCallback(ChatViewCallback callback) {
        viewHelp.setChatViewCallback(callback);
    }

    public void setScreenshotListener(ScreenshotCallback callback) {
        viewHelp.setScreenshotListener(callback);
    }

    public void hideIMView(){
        viewHelp.getChatView().hide();
    }

}
