/*
 * Callbacks that open the IM chat view and report that the IM guide was shown.
 */
package com.garvabex.widget.im.listener;

public interface OnIMChatAssistListener {
    /**
     * 打开im会话
     */
    void openChatView();
    /**
     * im引导展示
     */
    void onImGuideShown();
}
