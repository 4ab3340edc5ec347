/*
 * Request body for one send, made of the sender, the receiver list and the wire message. It offers
 * setters only.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;

import java.util.List;

public class SendMessageRequestBean {
    private String sender;
    private List<String> receivers;
    private MessageBodyBean msgBody;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    public void setMsgBody(MessageBodyBean msgBody) {
        this.msgBody = msgBody;
    }
}
