/*
 * Keeps the current chat users in one shared instance. setUser stores them and the getters read
 * them, while requestRefuseCall sends a refusal command through IMSendMessageModel.
 */
package com.garvabex.widget.unity.chat.request;

import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.unity.chat.request.model.IMSendMessageModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Who is chatting: the user's and the teacher's IM ids and the user's token, from the chat's
 * setData. Also tells the teacher that a call was refused.
 */
public class IMHelper {
    private static final IMHelper instance = new IMHelper();
    /**
     * These start empty and never become null, because setUser maps null to an empty string.
     */
    private String userId = "";
    private String teacherId = "";
    private String token = "";

    public static IMHelper getInstance() {
        return instance;
    }

    /**
     * ChatViewHelp.setTeacherInfo calls this each time teacher info arrives.
     */
    public void setUser(String userId, String teacherId, String token) {
        this.userId = userId == null ? "" : userId;
        this.teacherId = teacherId == null ? "" : teacherId;
        this.token = token == null ? "" : token;
    }

    public String getUserId() {
        return userId;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public String getToken() {
        return token;
    }

    /**
     * A CMD message to the teacher: the call of that type and message was refused, with its reason.
     */
    public void requestRefuseCall(String type, long messageId, int reason, int code) {
        // Builds the command map; reason and code are stored as numbers, and type is stored as
        // given.
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("action", "refuseCall");
        cmd.put("type", type);
        cmd.put("reason", reason);
        cmd.put("code", code);
        MessageBodyBean body = new MessageBodyBean();
        // Sent with content type CMD and the call's messageId, with no text or media maps.
        body.contentType = "CMD";
        body.messageId = messageId;
        body.cmdMsg = cmd;
        new IMSendMessageModel().sendMessage(body, null);
    }
}
