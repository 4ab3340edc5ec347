/*
 * Unity calls these methods with a viewId. Each call is posted to the UI thread, where it finds
 * that id's controller and calls the matching ChatViewController method. createController supplies
 * the controllers.
 */
package com.garvabex.widget.unity.chat;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewController;

import java.util.function.Consumer;

/**
 * Unity's entry to the IM chat. The inherited calls act on the chat's entry view; the ones here
 * reach the chat itself. All run on the UI thread and do nothing for an unknown viewId.
 */
public class ChatViewInterface extends BaseNativeViewInterface {

    public ChatViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String vid) {
        // Every controller made here is a ChatViewController, which the cast in withController
        // relies on.
        return new ChatViewController(vid);
    }

    private void withController(String viewId, Consumer<ChatViewController> action) {
        // Both the lookup and the action run later on the UI thread, so the call returns before
        // the controller acts.
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            // An unknown viewId finds no controller, and the call is dropped without notice.
            if (controller != null) {
                action.accept((ChatViewController) controller);
            }
        });
    }

    /**
     * messageJson is passed on unparsed, and the controller handles it.
     */
    public void receiveMessage(String viewId, String messageJson) {
        withController(viewId, controller -> controller.receiveMessage(messageJson));
    }

    public void notifyPermissionResult(String viewId, boolean status) {
        withController(viewId, controller -> controller.notifyPermissionResult(status));
    }

    public void notifyScreenshotResult(String viewId, byte[] result) {
        withController(viewId, controller -> controller.notifyScreenshotResult(result));
    }

    public void updateOnlineState(String viewId, boolean isOnline) {
        withController(viewId, controller -> controller.updateOnlineState(isOnline));
    }

    public void showIMOnboardingGuide(String viewId) {
        withController(viewId, ChatViewController::showIMOnboardingGuide);
    }

    public void hideIMOnboardingGuide(String viewId) {
        withController(viewId, ChatViewController::hideIMOnboardingGuide);
    }

    public void setIMChatEnableDrag(String viewId, boolean enable) {
        withController(viewId, controller -> controller.setIMChatEnableDrag(enable));
    }

    /**
     * A callback set for an unknown viewId is lost, so set it only after the view exists.
     */
    public void setChatViewCallback(String viewId, ChatViewCallback callback) {
        withController(viewId, controller -> controller.setChatViewCallback(callback));
    }

    public void setScreenshotListener(String viewId, ScreenshotCallback callback) {
        withController(viewId, controller -> controller.setScreenshotListener(callback));
    }

    public void hideIMView(String viewId) {
        withController(viewId, ChatViewController::hideIMView);
    }
}
