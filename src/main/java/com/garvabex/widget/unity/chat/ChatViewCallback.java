/*
 * Receives chat view permission requests and onboarding-guide notices as strings.
 */
package com.garvabex.widget.unity.chat;

public interface ChatViewCallback {
    //请求权限
    void onRequestPermission(String data);
    //乐问IM新手引导展示
    void onImGuideShown(String data);
}
