/*
 * Singleton wrapper over NetworkTool that sends JSON POST requests and turns their responses into
 * typed callbacks. init registers one host, chosen by the debug flag, together with a log hook.
 * post builds an NTHttpRequest with the shared headers and an optional Gson body, calls
 * NetworkTool.asyncCall, and passes the outcome to NativeHelper.runUIThread. parseResult unpacks
 * successful responses from an envelope holding an error code, a message and a data field, while
 * transport errors are mapped to texts from ViewTextManage. setDebug and setCommonHeader change
 * state that later init and post calls read.
 */
package com.garvabex.widget.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvabex.networksdk.IMetaStat;
import com.garvabex.networksdk.NTHttpRequest;
import com.garvabex.networksdk.NetworkTool;
import com.garvabex.networksdk.cb.APICallback;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.unity.NativeHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class HttpsRequestHelper {

    private static final String IM_HOST_PROD = "https://im.example";
    private static final String IM_HOST_TEST = "https://im.testing.example";
    /**
     * Headers attached to every post. setCommonHeader merges into this map, so entries persist
     * across calls and a repeated name keeps the latest value.
     */
    private HashMap<String, String> commonHeaders = new HashMap<>();;

    public static HttpsRequestHelper getInstance() {
        return Holder.INSTANCE;
    }

    private Gson gson;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches Holder, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class Holder {
        private static final HttpsRequestHelper INSTANCE = new HttpsRequestHelper();
    }

    private HttpsRequestHelper() {
        gson = new Gson();
    }

    public void init(Context context) {

        // Only the host returned by getHost at this moment is registered, so setDebug must be
        // called before init for the test host to take effect.
        ArrayList<String> hostList = new ArrayList<>();
        hostList.add(getHost());
        NetworkTool.init(context, hostList);
        // SDK log lines are forwarded to WidgetLog with an "https:" prefix, and connection metrics
        // passed to trackConn are dropped.
        NetworkTool.setMetaStat(new IMetaStat() {
            @Override
            public void tlog(String level, String log) {
                WidgetLog.INSTANCE.i("https:" + log);
            }

            @Override
            public void trackConn(HashMap<String, Double> hashMap, HashMap<String, String> hashMap1) {
            }
        });
    }

    private boolean isDebug = false;

    public void setDebug(boolean isDebug){
        this.isDebug = isDebug;
    }

    public String getHost(){
        return isDebug ? IM_HOST_TEST : IM_HOST_PROD;
    }

    public void setCommonHeader(HashMap<String, String> headers) {
        commonHeaders.putAll(headers);
    }

    public void post(String url, Class<?> clazz, final RequestCallBack callBack) {
        post(url, null, clazz, callBack);
    }

    public void post(String url, Object params, Class<?> clazz, final RequestCallBack callBack) {
        post(url, params, false, clazz, callBack);
    }

    public void post(String url, Object params, boolean isList, Class<?> clazz, final RequestCallBack callBack) {
        NTHttpRequest.Builder builder = new NTHttpRequest.Builder();
        builder.setUrl(url)
                .setHeaders(commonHeaders)
                .setMethod("POST");
        // A null params sends the POST without a body. Otherwise the object is serialized by Gson,
        // and that JSON text is both the body and what gets logged.
        if (params != null) {
            String postBody = gson.toJson(params);
            builder.setJsonBody(postBody);
            WidgetLog.INSTANCE.i("https:url=" + url + ", params=" + postBody);
            // only header names are logged, values may hold credentials
            WidgetLog.INSTANCE.i("commonHeaders = " + commonHeaders.keySet());
        }
        NetworkTool.asyncCall(builder.build(), new APICallback() {
            @Override
            public void onSuccess(String result) {
                // isList and clazz are captured so parseResult can choose between a single clazz
                // object and an ArrayList of clazz.
                NativeHelper.getInstance().runUIThread(() -> parseResult(result, isList, clazz, callBack));
            }

            @Override
            public void onError(int code, String msg) {
                // Without a callback the error is dropped.
                if(null == callBack){
                    return;
                }
                // 3401 gets the token-error text. Other codes of 3000 or more, e.g. 3500, get the
                // server-error text, and lower codes, e.g. 404, get the network-error text.
                if (code == 3401) {
                    //登录失效，token错误
                    NativeHelper.getInstance().runUIThread(() -> callBack.onFailed(code, ViewTextManage.getInstance().getText("w_http_token_error")));
                }else {
                    NativeHelper.getInstance().runUIThread(() -> callBack.onFailed(code, ViewTextManage.getInstance().getText(code >= 3000 ? "w_http_server_error" : "w_http_network_error")));
                }
            }
        });
    }

    public void get() {
    }

    /**
     * Reads the code from errcode, or from errCode if the first is absent, the message from errmsg
     * or errMsg, and the payload from data. Success needs both a data field and code 0, e.g.
     * {"errcode":0,"data":{...}}.
     */
    private void parseResult(String result, boolean isList, Class<?> clazz, RequestCallBack callBack) {
        // Returns without any callback when there is nothing to deliver to or no target type.
        if (callBack == null || clazz == null) {
            return;
        }
        WidgetLog.INSTANCE.i("https:onResponse=" + result);
        // Stays 4000 when the body is not valid JSON or a field read throws, which leads to
        // onFailed with the default message.
        int reCode = 4000;
        String msg = "数据解析失败";
        String data = "";
        try {
            JSONObject object = new JSONObject(result);
            int code = 4000;
            if (object.has("errcode")) {
                code = object.getInt("errcode");
            } else if (object.has("errCode")) {
                code = object.getInt("errCode");
            }
            if (object.has("errmsg")) {
                msg = object.getString("errmsg");
            } else if (object.has("errMsg")) {
                msg = object.getString("errMsg");
            }
            // A response without data fails with 4001 whatever its code, e.g. {"errcode":0} gives
            // onFailed(4001, msg). With data and a nonzero code, e.g. 5, the result is onFailed(5,
            // msg).
            if (object.has("data")) {
                data = object.opt("data").toString();
                reCode = code;
            } else {
                reCode = 4001;
            }
        } catch (Exception e) {
        }
        if (reCode == 0) {
            if (isList) {
                // Builds the runtime type ArrayList<clazz> so Gson produces elements of clazz
                // rather than generic maps.
                Type itemType = TypeToken.getParameterized(ArrayList.class, clazz).getType();
                callBack.onSuccess(gson.fromJson(data, itemType));
            } else {
                callBack.onSuccess(gson.fromJson(data, clazz));
            }
        } else {
            callBack.onFailed(reCode, msg);
        }
    }
}
