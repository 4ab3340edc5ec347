/*
 * Wraps a MessageBodyBean in a send request from the current user to the teacher, posts it to the
 * msgSend endpoint and parses the reply as SendResult2Bean. Both chat and CMD messages go through
 * it; for CMD messages ChatMessageManage passes a null callback.
 */
package com.garvabex.widget.unity.chat.request.model;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.unity.chat.request.data.SendResult2Bean;
import com.garvabex.widget.unity.chat.request.model.bean.SendMessageRequestBean;

import java.util.Arrays;

public class IMSendMessageModel {

    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/msgSend";

    public void sendMessage(MessageBodyBean bodyBean, RequestCallBack callBack) {
        SendMessageRequestBean beans = new SendMessageRequestBean();
        // The sender and receiver prefixes match those the history request uses for the same two
        // parties.
        beans.setSender("ms:" + IMHelper.getInstance().getUserId());
        beans.setReceivers(Arrays.asList("teacher:" + IMHelper.getInstance().getTeacherId()));
        beans.setMsgBody(bodyBean);
        // The raw RequestCallBack lets callers pass any typed callback, or null, without a
        // compile-time type check.
        HttpsRequestHelper.getInstance().post(URL, beans, SendResult2Bean.class, callBack);
    }
}
