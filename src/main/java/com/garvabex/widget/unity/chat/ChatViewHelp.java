/*
 * Builds and wires one chat for Unity, and createView must run before any other method. createView
 * makes the chat window, the entry view, the screenshot preview and the picture viewer, and links
 * them to ChatMessageManage. The manager's results are posted to the UI thread before they touch
 * the window. Actions in the window go back either as requests to the manager or as Unity
 * callbacks tagged with viewId. IMMessageHelper holds the window so pushed messages reach it, and
 * destroy unregisters the window before releasing the views.
 */
package com.garvabex.widget.unity.chat;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMChatAssistView;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.IMScreenshotImageView;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnIMChatAssistListener;
import com.garvabex.widget.im.listener.OnIMChatListener;
import com.garvabex.widget.im.listener.OnIMImageListener;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.IMMessageHelper;
import com.garvabex.widget.unity.chat.request.manage.ChatMessageManage;
import com.garvabex.widget.unity.chat.request.manage.MessageDataCallback;

import java.util.Collections;
import java.util.List;

/**
 * Joins the chat: the entry view Unity places, the chat window it opens, the screenshot preview
 * and the picture viewer, the message requests, and Unity's callbacks.
 */
class ChatViewHelp {
    /**
     * The tag passed back with every Unity callback, so Unity knows which chat it came from.
     */
    private final String viewId;
    private IMChatView chatView;
    private IMChatAssistView assistView;
    private IMScreenshotImageView screenshotView;
    private PictureLookView pictureView;
    private ChatMessageManage manage;
    /**
     * Both callbacks stay null until Unity sets them, and the matching events are dropped until
     * then.
     */
    private ChatViewCallback chatViewCallback;
    private ScreenshotCallback screenshotCallback;

    ChatViewHelp(String viewId) {
        this.viewId = viewId;
    }

    void createView(Context context, int parentWidth, int parentHeight) {
        chatView = new IMChatView(context);
        assistView = new IMChatAssistView(context);
        assistView.setPosition(parentWidth, parentHeight);
        screenshotView = new IMScreenshotImageView(context);
        pictureView = new PictureLookView(context);
        // The shared audio bridge is set up first, then its media bridge is handed to the window.
        UnityAudioMediaBridge.getInstance().checkAndInit(context);
        chatView.setHTAudioMediaBridge(UnityAudioMediaBridge.getInstance().getBindMediaBridge());
        // Only the count is passed to the entry view; isAll is not used.
        chatView.setUnreadNumListener((unreadNum, isAll) -> assistView.setUnreadNum(unreadNum));
        assistView.setOnIMChatAssistListener(new OnIMChatAssistListener() {
            @Override
            public void openChatView() {
                chatView.show();
                // texts count as read once the window shows them; other types when tapped
                manage.updateReadStatus(chatView.getUnreadMessages(ChatMessageType.TXT));
            }

            @Override
            public void onImGuideShown() {
                if (chatViewCallback != null) {
                    chatViewCallback.onImGuideShown(viewId);
                }
            }
        });
        // Created after the listeners that call it; those run only on later user actions, by which
        // time it exists.
        manage = new ChatMessageManage();
        manage.setMessageDataCallback(new MessageDataCallback() {
            @Override
            public void onMessages(boolean isMore, List<ChatMessageBean> list) {
                // Results can arrive off the UI thread, so each one is posted there before the
                // window changes.
                NativeHelper.getInstance().runUIThread(() -> {
                    // When isMore is true, an older page is added to the window; when false, the
                    // page replaces what the window shows.
                    if (isMore) {
                        chatView.addHistoryMessages(list);
                    } else {
                        chatView.setHistoryMessages(list);
                    }
                });
            }

            @Override
            public void onReadStatus(List<String> msgIds) {
                NativeHelper.getInstance().runUIThread(() -> chatView.updateReadState(msgIds));
            }

            @Override
            public void onSendStatus(String msgId, boolean success, boolean sensitive) {
                NativeHelper.getInstance().runUIThread(() -> chatView.updateSendState(msgId, sensitive, success));
            }
        });
        chatView.setOnIMChatListener(new OnIMChatListener() {
            @Override
            public void onSendMessage(ChatMessageBean message) {
                // Hands the message to the manager to send.
                manage.requestSendChatMessage(message);
            }

            @Override
            public void onLoadMessage() {
                // Asks the manager for older messages.
                manage.loadMoreMessages();
            }

            @Override
            public void onClickMessage(ChatMessageBean message) {
                // Only image messages react to a tap: the viewer opens with that single image at
                // index 0.
                if (message.getMessageType() == ChatMessageType.IMG) {
                    pictureView.setImagePaths(0, Collections.singletonList(message.getContent()));
                    pictureView.show();
                }
            }

            @Override
            public void onReadMessage(ChatMessageBean message) {
                // Marks the one message the window reports as read.
                manage.updateReadStatus(Collections.singletonList(message.getMsgId()));
            }

            @Override
            public void onRequestPermission() {
                // Unity asks for the permission and answers through
                // ChatViewInterface.notifyPermissionResult.
                if (chatViewCallback != null) {
                    chatViewCallback.onRequestPermission(viewId);
                }
            }

            @Override
            public void onScreenshot() {
                if (screenshotCallback != null) {
                    screenshotCallback.onScreenshot(viewId);
                }
            }
        });
        // Registers this window so messages Unity pushes through IMMessageHelper reach it; a later
        // createView replaces it.
        IMMessageHelper.getHelper().setChatView(chatView);
    }

    IMChatView getChatView() {
        return chatView;
    }

    /**
     * Returned as an IHTView, which is the entry view Unity places.
     */
    IHTView getAssistView() {
        return assistView;
    }

    void setTeacherInfo(ChatDataBean data) {
        // setUser stores null ids or a null token as empty strings.
        IMHelper.getInstance().setUser(data.userId, data.teacherId, data.token);
        chatView.setTeacherInfo(data.teacherName, data.teacherAvatar);
        assistView.setAvatar(data.teacherAvatar);
        // Reloads the messages once the teacher is known.
        manage.refreshMessages();
    }

    void updateOnlineState(boolean isOnline) {
        chatView.updateOnlineState(isOnline);
    }

    void screenshotSuccess(Bitmap bitmap) {
        // Sending passes the chosen path to the window; cancelling passes an empty string.
        screenshotView.loadImage(bitmap, new OnIMImageListener() {
            @Override
            public void onSend(String path) {
                chatView.onScreenshotResult(path);
            }

            @Override
            public void onCancel() {
                chatView.onScreenshotResult("");
            }
        });
    }

    void showOnboardingGuide() {
        assistView.showGuide();
    }

    void hideOnboardingGuide() {
        assistView.hideGuide();
    }

    void setChatViewCallback(ChatViewCallback callback) {
        chatViewCallback = callback;
    }

    void setScreenshotListener(ScreenshotCallback callback) {
        screenshotCallback = callback;
    }

    void destroy() {
        // Unregisters first, so no pushed message can reach a released window.
        IMMessageHelper.getHelper().setChatView(null);
        chatView.release();
        assistView.release();
        screenshotView.release();
        pictureView.release();
    }
}
