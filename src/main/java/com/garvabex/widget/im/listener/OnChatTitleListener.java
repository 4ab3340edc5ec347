/*
 * Called when the chat title's close button is tapped.
 */
package com.garvabex.widget.im.listener;

public interface OnChatTitleListener {
    void closeChatView();
}
