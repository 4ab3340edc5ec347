/*
 * Callbacks for taps on a chat row: on the row itself, or on its control that resends the message.
 */
package com.garvabex.widget;

import android.view.View;

import com.garvabex.widget.im.data.ChatMessageBean;

/**
 * Taps on a chat row: the row itself, or its retry icon.
 */
public interface OnChatItemClickListener {
    void onItemClick(View itemView, int position);

    void onResendMessage(ChatMessageBean data);
}
