/*
 * Plain holder for one chat message, filled by IMMessageHelper from a wire message or built by the
 * chat view, and read back when the message is sent.
 */
package com.garvabex.widget.im.data;

import com.garvabex.widget.im.ChatMessageType;

import java.util.List;

/**
 * One chat message as the chat view shows it. sendState: 0 sent, 1 failed, 2 sending; duration in
 * milliseconds (negative for a failed call); msgTime in seconds; readStatus 1 when read; type "video"
 * for a video call record; playState 1 while its audio plays.
 */
public class ChatMessageBean {
    private int sendState;
    /**
     * The key that read and send updates match on; IMMessageHelper copies it to and from the wire
     * msgId.
     */
    private String msgId;
    /**
     * True for the user's own messages; messages pushed by Unity are set to false.
     */
    private boolean sender;
    /**
     * Must be set before transformCRMData, which calls name() on it and switches on it.
     */
    private ChatMessageType messageType;
    /**
     * Holds the text for TXT, the media URL for IMG, AUDIO and VIDEO, and the call text for PHONE.
     */
    private String content;
    /**
     * The wire seconds times 1000, truncated, so 2.5 s becomes 2500.
     */
    private int duration;
    private int msgTime;
    private int readStatus;
    private boolean recall;
    private boolean sensitive;
    private boolean strong;
    /**
     * Reply texts from extra.preReplyList, each turned into a string; null when the wire had none.
     */
    private List<String> preReplyList;
    private String type;
    private int playState;
    /**
     * Cover image of a VIDEO message; empty when the wire has none.
     */
    private String videoCover;

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isSender() {
        return sender;
    }

    public void setSender(boolean sender) {
        this.sender = sender;
    }

    public ChatMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(ChatMessageType messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(int msgTime) {
        this.msgTime = msgTime;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public boolean isRecall() {
        return recall;
    }

    public void setRecall(boolean recall) {
        this.recall = recall;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public boolean isStrong() {
        return strong;
    }

    public void setStrong(boolean strong) {
        this.strong = strong;
    }

    public List<String> getPreReplyList() {
        return preReplyList;
    }

    public void setPreReplyList(List<String> preReplyList) {
        this.preReplyList = preReplyList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    /**
     * False for both null and empty, so callers need not check for null first.
     */
    public boolean hasPreReplyList() {
        return preReplyList != null && !preReplyList.isEmpty();
    }
}
