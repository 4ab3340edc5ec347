/*
 * Posts user id, authorization, channel and app name to the rtc token endpoint; the reply is
 * parsed into AgoraTokenBean and passed to the callback. The shorter overloads supply an empty
 * channel and the default app name.
 */
package com.garvabex.widget.call.request.model;

import com.garvabex.widget.call.request.bean.AgoraTokenBean;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

public class CallTokenModel {
    /**
     * The host is read once when the model is constructed, so a later host change needs a new
     * instance.
     */
    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/rtc/token";

    public void requestAppId(String userId, String authorization, RequestCallBack<AgoraTokenBean> callback) {
        requestToken(userId, authorization, "", callback);
    }

    public void requestToken(String userId, String authorization, String channel, RequestCallBack<AgoraTokenBean> callback) {
        requestToken(userId, authorization, channel, "onlineclass", callback);
    }


    public void requestToken(String userId, String authorization, String channel, String appName, RequestCallBack<AgoraTokenBean> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("appName", appName);
        // userId must be numeric: Integer.valueOf throws NumberFormatException otherwise, before
        // any request is sent.
        map.put("userId", Integer.valueOf(userId));
        map.put("channel", channel);
        map.put("authorization", authorization);
        HttpsRequestHelper.getInstance().post(URL, map, AgoraTokenBean.class, callback);
    }
}
