/*
 * Converts between the wire message and the chat view's message in both directions, and delivers
 * messages pushed by Unity. analyzeIMMessage takes a parsed push and either recalls a message in
 * the registered view or converts the push with transformChatMessage and shows it as received.
 * transformCRMData works the other way, for messages the user sends.
 */
package com.garvabex.widget.unity.chat.request;

import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the IM wire messages (MessageBodyBean, whose contentType is a ChatMessageType name) into
 * what the chat view shows and back, and delivers the messages Unity pushes to the chat view.
 * Wire maps: txtMsg {text}, imgMsg {url}, audioMsg {url} with extra.audioLen (seconds),
 * videoMsg {url, cover}, phoneMsg {content, duration (seconds, negative when the call failed),
 * type}; extra may also hold strong (boolean) and preReplyList (texts).
 */
public class IMMessageHelper {
    private static final IMMessageHelper helper = new IMMessageHelper();
    /**
     * Null until ChatViewHelp registers a window, and null again after it is destroyed; pushes are
     * dropped while it is null.
     */
    private IMChatView chatView;

    public static IMMessageHelper getHelper() {
        return helper;
    }

    /**
     * The chat view that messages pushed by Unity go to; null to stop.
     */
    public void setChatView(IMChatView chatView) {
        this.chatView = chatView;
    }

    public MessageBodyBean preprocessCRMMessage(String messageJson) {
        return IMUtils.fromJson(messageJson, MessageBodyBean.class);
    }

    /**
     * Shows a pushed message, or marks a recalled one.
     */
    public void analyzeIMMessage(MessageBodyBean bean) {
        // A null body or no registered window drops the push.
        if (bean == null || chatView == null) {
            return;
        }
        // Only a recall value of 1 recalls; any other value is shown as a new message.
        if (bean.recall == 1) {
            chatView.recallMessage(bean.msgId);
            return;
        }
        ChatMessageBean message = transformChatMessage(bean);
        if (message != null) {
            // The id and time come from the wire, and sender is false because pushes come from the
            // other side.
            message.setMsgId(bean.msgId);
            message.setMsgTime(bean.msgTime);
            message.setSender(false);
            chatView.receiveMessage(message);
        }
    }

    public MessageBodyBean transformCRMData(ChatMessageBean message) {
        MessageBodyBean body = new MessageBodyBean();
        body.msgId = message.getMsgId();
        body.msgTime = message.getMsgTime();
        // The enum name becomes contentType, so transformChatMessage can read it back with
        // valueOf.
        body.contentType = message.getMessageType().name();
        Map<String, String> map = new HashMap<>();
        // Only the map for this type is set; any other type, PHONE included, gets no content map.
        switch (message.getMessageType()) {
            case TXT:
                map.put("text", message.getContent());
                body.txtMsg = map;
                break;
            case IMG:
                map.put("url", message.getContent());
                body.imgMsg = map;
                break;
            case AUDIO:
                map.put("url", message.getContent());
                body.audioMsg = map;
                // Passes the message's duration, which the bean keeps in milliseconds.
                body.setAudioDuration(message.getDuration());
                break;
            case VIDEO:
                map.put("url", message.getContent());
                map.put("cover", message.getVideoCover());
                body.videoMsg = map;
                break;
            default:
                break;
        }
        return body;
    }

    /**
     * The message as the chat view shows it, or null for a kind it does not show.
     */
    public ChatMessageBean transformChatMessage(MessageBodyBean body) {
        ChatMessageType type;
        try {
            // A null or unknown contentType throws here, so the message comes back as null and is
            // not shown.
            type = ChatMessageType.valueOf(body.contentType);
        } catch (Exception e) {
            return null;
        }
        ChatMessageBean message = new ChatMessageBean();
        message.setMessageType(type);
        switch (type) {
            case TXT:
                message.setContent(value(body.txtMsg, "text"));
                break;
            case IMG:
                message.setContent(value(body.imgMsg, "url"));
                break;
            case AUDIO:
                message.setContent(value(body.audioMsg, "url"));
                // audioLen is in seconds and is multiplied by 1000, then truncated: 2.5 gives 2500
                // and 1.2345 gives 1234. A missing or unparsable value gives 0.
                message.setDuration((int) (number(body.extra == null ? null : body.extra.get("audioLen")) * 1000));
                break;
            case VIDEO:
                message.setContent(value(body.videoMsg, "url"));
                message.setVideoCover(value(body.videoMsg, "cover"));
                break;
            case PHONE:
                // A missing phoneMsg acts as an empty map, so content and type become empty
                // strings.
                Map<String, Object> phone = body.phoneMsg == null ? new HashMap<>() : body.phoneMsg;
                message.setContent(String.valueOf(phone.getOrDefault("content", "")));
                // Negative durations stay negative, so -3 becomes -3000 and still marks a failed
                // call.
                message.setDuration((int) (number(phone.get("duration")) * 1000));
                message.setType(String.valueOf(phone.getOrDefault("type", "")));
                // a call record is never waiting to be read
                message.setReadStatus(1);
                break;
        }
        if (body.extra != null) {
            // Only a real Boolean true counts; the string "true" gives false.
            message.setStrong(Boolean.TRUE.equals(body.extra.get("strong")));
            // Each reply is turned into a string, and a value that is not a list leaves the list
            // null.
            if (body.extra.get("preReplyList") instanceof List) {
                List<String> replies = new ArrayList<>();
                for (Object reply : (List<?>) body.extra.get("preReplyList")) {
                    replies.add(String.valueOf(reply));
                }
                message.setPreReplyList(replies);
            }
        }
        return message;
    }

    private static String value(Map<String, String> map, String key) {
        // Returns an empty string for a missing map or key, never null.
        return map == null || map.get(key) == null ? "" : map.get(key);
    }

    private static double number(Object value) {
        try {
            // Accepts numbers or numeric strings: "3" gives 3.0, while null or text such as "abc"
            // gives 0.
            return value == null ? 0 : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
