/*
 * Callbacks a chat screen raises: sending, loading, clicking and marking messages read, plus
 * permission requests and screenshots; ChatMessageBean is the only message data passed.
 */
package com.garvabex.widget.im.listener;

import com.garvabex.widget.im.data.ChatMessageBean;

public interface OnIMChatListener {
    /**
     * 发送消息
     */
    void onSendMessage(ChatMessageBean message);

    /**
     * 加载消息
     */
    void onLoadMessage();

    /**
     * 点击消息
     *
     * @param message
     */
    void onClickMessage(ChatMessageBean message);

    /**
     * 消息已读
     *
     * @param message
     */
    void onReadMessage(ChatMessageBean message);

    /**
     * 申请权限
     */
    void onRequestPermission();

    /**
     * 截屏
     */
    void onScreenshot();

}
