/*
 * Declares what a chat data source offers the view: the first page and further pages of history,
 * marking messages read, and sending chat or CMD messages. ChatMessageManage implements it and
 * reports back through MessageDataCallback.
 */
package com.garvabex.widget.unity.chat.request.manage;

import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;
import java.util.Map;

public interface IDataInterface {
    /**
     * 首次请求历史消息列表
     */
    void refreshMessages();

    /**
     * 加载更多历史消息列表
     */
    void loadMoreMessages();

    /**
     * 更新消息已读
     */
    void updateReadStatus(List<String> msgIds);

    /**
     * 请求发送聊天数据
     */
    void requestSendChatMessage(ChatMessageBean messageBean);

    /**
     * 请求发送CMD指令消息
     */
    void requestSendCMDMessage(Map<String,Object> msg);
}
