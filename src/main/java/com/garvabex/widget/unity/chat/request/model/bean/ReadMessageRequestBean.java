/*
 * Request body naming the reader and the message ids to mark as read; it offers setters only.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

import java.util.List;

public class ReadMessageRequestBean {
    private String user;
    private List<String> msgIds;

    public void setUser(String user) {
        this.user = user;
    }

    public void setMsgIds(List<String> msgIds) {
        this.msgIds = msgIds;
    }
}
