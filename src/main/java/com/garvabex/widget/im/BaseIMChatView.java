/*
 * Declares what a chat screen must accept from surrounding code: history and incoming messages,
 * send and read updates keyed by message id, online state, and results of permission and
 * screenshot requests. It also exposes lookups of unread ids by type and of a message by id. It is
 * package-private, so only this package can implement it.
 */
package com.garvabex.widget.im;

import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;

interface BaseIMChatView {

    void setHTAudioMediaBridge(WidgetMediaBridge mediaBridge);

    void setTeacherInfo(String teacherName,String teacherAvatarPath);

    void onPermissionResult(boolean isResult);

    void setHistoryMessages(List<ChatMessageBean> chatMessageBeans);

    void addHistoryMessages(List<ChatMessageBean> chatMessageBeans);

    void receiveMessage(ChatMessageBean message);

    void updateSendState(final String messageId, final boolean isSuccess, final boolean done);

    void updateOnlineState(boolean online);

    List<String> getUnreadMessages(ChatMessageType type);

    ChatMessageBean getMessage(String messageId);

    void updateReadState(List<String> list);

    void onScreenshotResult(String absolutePath);

}
