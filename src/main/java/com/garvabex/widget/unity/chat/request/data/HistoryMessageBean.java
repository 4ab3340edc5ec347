/*
 * One history page as parsed; each entry wraps a wire body with its id, read status, time and
 * sender.
 */
package com.garvabex.widget.unity.chat.request.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the conversation, newest first, and whether older pages follow.
 */
public class HistoryMessageBean {
    public boolean hasNext;
    private List<Messages> msgList = new ArrayList<>();

    public List<Messages> getMsgList() {
        // Never returns null: a null list gives a fresh empty list, which is not stored.
        return msgList != null ? msgList : new ArrayList<>();
    }

    public static class Messages {
        public MessageBodyBean msgBody;
        public String msgId;
        public int readStatus;
        public int msgTime;
        /** "ms:<userId>" or "teacher:<teacherId>". */
        public String sender;
    }
}
