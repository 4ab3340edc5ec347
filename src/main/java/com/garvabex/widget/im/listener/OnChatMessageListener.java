package com.garvabex.widget.im.listener;

import com.garvabex.widget.im.data.ChatMessageBean;

/**
 * Events raised by the chat message list, which the host handles.
 */
public interface OnChatMessageListener {
    /**
     * 触发重发消息
     *
     * @param message
     */
    void onResendMessage(ChatMessageBean message);

    /**
     * 加载更多
     */
    void onLoadMoreMessage();

    /**
     * 点击消息
     *
     * @param message
     */
    void onClickMessage(ChatMessageBean message);

    /**
     * 未读消息
     * @param num
     * @param isAnim
     */
    void updateUnreadNum(int num, boolean isAnim);

    /**
     * 触发撤回成功
     * @param message
     */
    void recallSuccess(ChatMessageBean message);

    /**
     * Called when quick replies should be offered for the given message.
     */
    void onShowQuickReply(ChatMessageBean message);

    /**
     * Tracking events are forwarded to the host unchanged.
     */
    void onTrackEvent(String eventId, String eventInfo);
}
