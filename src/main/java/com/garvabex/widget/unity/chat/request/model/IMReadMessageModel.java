/*
 * Posts the ids of messages the current user has read to the msgReadStatus endpoint. The reply is
 * parsed as a plain Object, and ChatMessageManage uses only whether the request succeeded.
 */
package com.garvabex.widget.unity.chat.request.model;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.model.bean.ReadMessageRequestBean;

import java.util.List;

public class IMReadMessageModel {
    /**
     * The URL is built once per instance, from the host at construction time.
     */
    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/msgReadStatus";

    public void readMessage(List<String> msgId, RequestCallBack callBack) {
        ReadMessageRequestBean beans = new ReadMessageRequestBean();
        beans.setUser("ms:" + IMHelper.getInstance().getUserId());
        beans.setMsgIds(msgId);
        HttpsRequestHelper.getInstance().post(URL, beans, Object.class, callBack);
    }


}
