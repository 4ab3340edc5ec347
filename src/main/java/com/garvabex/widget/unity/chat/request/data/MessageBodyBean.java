/*
 * Holds one chat message body as sent to or read from the IM service: header fields plus one
 * payload map per content type, with recall marking a withdrawn message. setAudioDuration replaces
 * the extra map with an audio length in whole seconds.
 */
package com.garvabex.widget.unity.chat.request.data;

import java.util.HashMap;
import java.util.Map;

public class MessageBodyBean {
    public long messageId;
    public int msgTime;
    public String msgId;
    public int projectId; //项目类型
    public String contentType;
    //0:正常消息 1:撤回消息
    public int recall = 0;

    public Map<String, String> txtMsg; //文本信息
    public Map<String, String> imgMsg; //图片信息
    public Map<String, String> audioMsg; //语音信息
    public Map<String, Object> extra; //与音频信息同时使用（音频时长）
    public Map<String, String> videoMsg; //视频信息
    public Map<String, Object> cmdMsg; //指令消息
    public Map<String, Object> customMsg; //自定义消息
    public Map<String, Object> phoneMsg; //上课提醒信息

    public void setAudioDuration(int audioDuration) {
        //毫秒转换为秒
        Map<String, Object> extra = new HashMap<>();
        // Integer division truncates, so 2999 ms is stored as "2" and anything under 1000 ms as
        // "0"; the value is kept as a string.
        extra.put("audioLen", String.valueOf(audioDuration / 1000));
        this.extra = extra;
    }

}
