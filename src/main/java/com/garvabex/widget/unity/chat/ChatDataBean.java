/*
 * Teacher details and IM login credentials, parsed from JSON by ChatViewController.setData.
 */
package com.garvabex.widget.unity.chat;

public class ChatDataBean {
    //老师ID
    public String teacherId;
    //老师名称
    public String teacherName;
    //老师头像url
    public String teacherAvatar;
    //乐问IM用户ID
    public String userId;
    //乐问IM用户Token
    public String token;
}
