/*
 * Callbacks a chat input raises: record-permission and screenshot requests, tracking events, and
 * outgoing messages with type, body and record time.
 */
package com.garvabex.widget.im.listener;

import com.garvabex.widget.im.ChatMessageType;

public interface OnChatInputListener {
    void onRequestRecordPermission();

    void onScreenshot();

    void onTrackEvent(String eventId, String eventInfo);

    void onSendMessage(ChatMessageType type, String body, int recordTime);
}
