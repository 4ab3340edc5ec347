package com.garvabex.widget.im;

import com.garvabex.widget.im.listener.OnIMChatListener;

/**
 * Adds opening, closing, listener and audio animation control to BaseIMChatView for the chat
 * window.
 */
public interface IMChatViewBridge extends BaseIMChatView {

    /**
     * 打开聊天窗口
     */
    void openChatView();

    /**
     * 关闭聊天窗口
     */
    void closeChatView();

    /**
     * 设置监听
     */
    void setOnIMChatListener(OnIMChatListener listener);

    /**
     * 更新音频动画
     * @param isOpenAnim true 播放动画 false 停止动画
     */
    void updateAudioAnim(boolean isOpenAnim);
}
