/*
 * Wraps the server's reply to a send request, whose fields sit under a SendResult object.
 */
package com.garvabex.widget.unity.chat.request.data;

public class SendResult2Bean {

    public SendResultBean SendResult;

    public class SendResultBean {
        public String clientMsgId;
        public String msgId;
        public boolean sensitive;
        public long msgTime;
    }
}
