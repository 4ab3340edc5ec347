/*
 * Drives the chat screen's data: history pages come in through IMHistoryMessageModel, read marks
 * go out through IMReadMessageModel, and outgoing messages go out through IMSendMessageModel. Each
 * result is passed to the one MessageDataCallback. refreshMessages must succeed before
 * loadMoreMessages pages forward; until then loadMoreMessages restarts from the first page.
 * Non-text content that does not already start with "http" is uploaded first, and the returned URL
 * replaces the content before sending. History entries are converted to view beans and sorted by
 * descending msgTime.
 */
package com.garvabex.widget.unity.chat.request.manage;

import com.garvabex.upload.HTUploadManager;
import com.garvabex.upload.SimpleUploadListener;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.IMMessageHelper;
import com.garvabex.widget.unity.chat.request.data.HistoryMessageBean;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.unity.chat.request.data.SendResult2Bean;
import com.garvabex.widget.unity.chat.request.model.IMHistoryMessageModel;
import com.garvabex.widget.unity.chat.request.model.IMReadMessageModel;
import com.garvabex.widget.unity.chat.request.model.IMSendMessageModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageManage implements IDataInterface {
    /**
     * Mirrors the server's hasNext from the last history page; once false, loadMoreMessages
     * answers with an empty list and sends no request.
     */
    private boolean hasMoreMsg = true;
    /**
     * Records whether the last first-page request succeeded; while it is false, loadMoreMessages
     * falls back to refreshMessages.
     */
    private boolean isSuccess = false;

    /**
     * Maps a message id to the message whose file is uploading. The upload tag is that id, so each
     * listener callback removes its own entry, and a tag missing from the map counts as a failed
     * upload.
     */
    private Map<String, ChatMessageBean> uploadMsg = new HashMap<>();
    private MessageDataCallback callback;

    private IMHistoryMessageModel historyMessageModel;
    private IMReadMessageModel readMessageModel;
    private IMSendMessageModel sendMessageModel;

    public ChatMessageManage() {
        historyMessageModel = new IMHistoryMessageModel();
        readMessageModel = new IMReadMessageModel();
        sendMessageModel = new IMSendMessageModel();
    }

    /**
     * 首次请求历史消息列表
     */
    @Override
    public void refreshMessages() {
        if (historyMessageModel == null) {
            historyMessageModel = new IMHistoryMessageModel();
        }
        // A first page replaces the view's list, hence isLoad false; the model resets its page
        // counter to 1.
        historyMessageModel.getHistoryMessage(new RequestCallBack<HistoryMessageBean>() {
            @Override
            public void onSuccess(HistoryMessageBean historyMessageBean) {
                hasMoreMsg = historyMessageBean.hasNext;
                isSuccess = true;
                if (callback != null) {
                    callback.onMessages(false, transformServer2View(historyMessageBean.getMsgList()));
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                isSuccess = false;
            }
        });
    }

    /**
     * 加载更多历史消息列表
     */
    @Override
    public void loadMoreMessages() {
        if (historyMessageModel == null) {
            historyMessageModel = new IMHistoryMessageModel();
        }
        // Without a successful first page there is no position to continue from, so the first page
        // is fetched instead and reported with isLoad false.
        if (!isSuccess) {
            refreshMessages();
            return;
        }

        if (!hasMoreMsg) {
            if (callback != null) callback.onMessages(true, new ArrayList<ChatMessageBean>());
            return;
        }
        historyMessageModel.loadMoreHistoryMessage(new RequestCallBack<HistoryMessageBean>() {
            @Override
            public void onSuccess(HistoryMessageBean historyMessageBean) {
                hasMoreMsg = historyMessageBean.hasNext;
                if (callback != null) {
                    callback.onMessages(true, transformServer2View(historyMessageBean.getMsgList()));
                }
            }

            // A failed later page leaves hasMoreMsg unchanged, while the model has already
            // advanced its page counter.
            @Override
            public void onFailed(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * 更新消息已读
     */
    @Override
    public void updateReadStatus(final List<String> msgIds) {
        // Null or empty input sends nothing and fires no callback.
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }
        readMessageModel.readMessage(msgIds, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(Object obj) {
                if (callback != null) {
                    // The id list that was passed in is reported back; the server reply is not
                    // read.
                    callback.onReadStatus(msgIds);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * 发送消息
     */
    @Override
    public void requestSendChatMessage(final ChatMessageBean messageBean) {
        WidgetLog.INSTANCE.i("在线课堂 接口上送消息类型:" + messageBean.getMessageType());
        // Text goes straight out. Other types need a URL, so content already starting with "http"
        // is sent as is, and anything else is uploaded first.
        if (messageBean.getMessageType() != ChatMessageType.TXT) {
            if (messageBean.getContent().startsWith("http")) {
                sendMessage(messageBean);
            } else {
                uploadMessage(messageBean);
            }
        } else {
            sendMessage(messageBean);
        }
    }

    @Override
    public void requestSendCMDMessage(Map<String, Object> msg) {
        // A CMD message carries only contentType and the command map; no result is reported, since
        // the model gets a null callback.
        MessageBodyBean cmdMsg = new MessageBodyBean();
        cmdMsg.contentType = "CMD";
        cmdMsg.cmdMsg = msg;
        if (sendMessageModel != null) {
            sendMessageModel.sendMessage(cmdMsg, null);
        }
    }

    public void setMessageDataCallback(MessageDataCallback callback) {
        this.callback = callback;
    }

    /**
     * 发送消息
     */
    private void sendMessage(final ChatMessageBean messageBean) {
        // IMMessageHelper builds the wire body from the view bean.
        MessageBodyBean bean = IMMessageHelper.getHelper().transformCRMData(messageBean);
        sendMessageModel.sendMessage(bean, new RequestCallBack<SendResult2Bean>() {
            @Override
            public void onSuccess(SendResult2Bean obj) {
                // With no SendResult there is no status callback. Both outcomes report the
                // message's own id, which the server hands back as clientMsgId.
                if (obj == null || obj.SendResult == null) {
                    return;
                }
                callback.onSendStatus(obj.SendResult.clientMsgId, true, obj.SendResult.sensitive);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // On failure the id comes from the local bean, and sensitive is reported as false.
                callback.onSendStatus(messageBean.getMsgId(), false, false);
            }
        });
    }

    /**
     * 上传文件
     */
    private void uploadMessage(final ChatMessageBean messageBean) {
        // Registered before the upload starts, so the listener can find the message by its tag.
        uploadMsg.put(messageBean.getMsgId(), messageBean);
        // Images go to "im/images" and every other non-text type goes to "im/audio"; the message
        // id is the upload tag.
        HTUploadManager.getInstance().upload(NativeHelper.getInstance().getContext(), messageBean.getMsgId(), messageBean.getMessageType() == ChatMessageType.IMG ? "im/images" : "im/audio", messageBean.getContent(), new SimpleUploadListener() {
            @Override
            public void onSuccess(String tag, String url) {
                // remove both finds and clears the entry, so a second callback for the same tag
                // finds nothing.
                ChatMessageBean uploadMessage = uploadMsg.remove(tag);
                if (uploadMessage != null) {
                    // The URL replaces the content, and sendMessage then posts it like any message
                    // whose content is already a URL.
                    messageBean.setContent(url);
                    sendMessage(messageBean);
                } else {
                    // An unknown tag is reported as a failure; onError then finds no entry and
                    // reports an empty id.
                    onError(tag, -1, "");
                }
            }

            @Override
            public void onError(String tag, int code, String msg) {
                ChatMessageBean uploadMessage = uploadMsg.remove(tag);
                // The empty string is sent when the tag was not registered.
                callback.onSendStatus(uploadMessage != null ? uploadMessage.getMsgId() : "", false, false);
            }
        });
    }


    /**
     * 将历史消息list对象数据装换成视图消息可用对象
     */
    private List<ChatMessageBean> transformServer2View(List<HistoryMessageBean.Messages> messagesList) {
        List<ChatMessageBean> list = new ArrayList<>();
        // Null entries, and entries IMMessageHelper cannot convert, are dropped, so the result may
        // be shorter than the input.
        for (HistoryMessageBean.Messages item : messagesList) {
            if (item == null) {
                continue;
            }
            MessageBodyBean messageBodyBean = item.msgBody;
            ChatMessageBean messageBean = IMMessageHelper.getHelper().transformChatMessage(messageBodyBean);
            if (messageBean != null) {
                // The server's id, time and recall flag, and its read status except for PHONE
                // messages, overwrite what the conversion produced.
                messageBean.setMsgId(item.msgId);
                //上课提醒消息始终视为已读
                messageBean.setReadStatus(messageBean.getMessageType() == ChatMessageType.PHONE ? 1 : item.readStatus);

                messageBean.setMsgTime(item.msgTime);
                // The message counts as the user's own when the sender ends with the user id, e.g.
                // sender "ms:42" with user id "42".
                messageBean.setSender(item.sender.endsWith(IMHelper.getInstance().getUserId()));
                // recall 1 marks a withdrawn message; 0 or any other value counts as normal.
                messageBean.setRecall(messageBodyBean.recall == 1);
                list.add(messageBean);
            }
        }
        // Sorted by msgTime descending: times 300, 100, 200 come out as 300, 200, 100.
        Collections.sort(list, new Comparator<ChatMessageBean>() {
            @Override
            public int compare(ChatMessageBean o1, ChatMessageBean o2) {
                return o2.getMsgTime() - o1.getMsgTime();
            }
        });
        return list;
    }
}
