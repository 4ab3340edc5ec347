/*
 * Paging and filter fields with defaults: page 1, 50 items per page, recall set to 1.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

import java.util.List;

/**
 * 历史消息的网络请求实体类
 */
public class HistoryMessageRequestBean {
    public int current = 1;
    public int pageSize = 50;
    public int recall = 1;
    public String type;
    public String user;
    public List<String> targetUsers;
}
