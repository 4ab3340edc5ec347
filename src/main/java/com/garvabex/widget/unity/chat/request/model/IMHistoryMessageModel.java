/*
 * Builds and posts history requests for the chat between the current user and the teacher to the
 * msgHistory endpoint, keeping the page number between calls. getHistoryMessage resets to page 1.
 * loadMoreHistoryMessage advances the counter before posting, so after a first-page request it
 * asks for pages 2, 3 and so on.
 */
package com.garvabex.widget.unity.chat.request.model;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.data.HistoryMessageBean;
import com.garvabex.widget.unity.chat.request.model.bean.HistoryMessageRequestBean;

import java.util.Arrays;

public class IMHistoryMessageModel {

    /**
     * The URL is built once per instance, from the host at construction time.
     */
    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/msgHistory";
    /**
     * Page state shared by both requests and changed only by them.
     */
    private int page = 1;

    public void getHistoryMessage(RequestCallBack<HistoryMessageBean> callBack) {
        HistoryMessageRequestBean beans = new HistoryMessageRequestBean();
        // The "ms:" and "teacher:" prefixes match those used by the send and read requests.
        beans.user = "ms:" + IMHelper.getInstance().getUserId();
        beans.type = "chat";
        beans.targetUsers = Arrays.asList("teacher:" + IMHelper.getInstance().getTeacherId());
        // Every first-page request restarts paging, so a refresh followed by a load-more asks for
        // page 2.
        page = 1;
        beans.current = page;

        HttpsRequestHelper.getInstance().post(URL, beans, HistoryMessageBean.class, callBack);
    }

    public void loadMoreHistoryMessage(RequestCallBack<HistoryMessageBean> callBack) {
        HistoryMessageRequestBean beans = new HistoryMessageRequestBean();
        beans.user = "ms:" + IMHelper.getInstance().getUserId();
        beans.type = "chat";
        beans.targetUsers = Arrays.asList("teacher:" + IMHelper.getInstance().getTeacherId());

        // The counter moves before the request is sent, whatever its outcome.
        page++;
        beans.current = page;

        HttpsRequestHelper.getInstance().post(URL, beans, HistoryMessageBean.class, callBack);
    }

}
