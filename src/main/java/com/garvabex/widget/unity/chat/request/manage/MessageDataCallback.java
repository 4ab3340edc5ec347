/*
 * Receives results from ChatMessageManage: each send outcome with the server's sensitive flag, the
 * ids confirmed read, and history batches, where isLoad is true for later pages and false for the
 * first.
 */
package com.garvabex.widget.unity.chat.request.manage;

import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;

public interface MessageDataCallback {
    void onSendStatus(String msgId, boolean success, boolean isSensitive);

    void onReadStatus(List<String> msgIds);

    void onMessages(boolean isLoad, List<ChatMessageBean> messages);
}
