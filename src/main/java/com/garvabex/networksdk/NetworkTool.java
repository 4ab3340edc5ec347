/*
 * Turns an NTHttpRequest into an OkHttp call on a client derived for each job. That client adds
 * the time-out interceptor for the job's request type and a DNS hook that pins each try to one
 * address and records it. A failure is classified as a time-out or a connect error and offered to
 * StrategyRouter; if the job is left marked RETRY, execute runs again on the same job with its
 * tried addresses kept. Responses reach the callback as success for 2xx or as 3000 plus the
 * status, and their timing goes to the IMetaStat when one is set.
 */
package com.garvabex.networksdk;

import android.content.Context;

import com.garvabex.networksdk.cb.APICallback;
import com.garvabex.networksdk.internal.engine.TimeoutProxy;
import com.garvabex.networksdk.internal.job.HttpJobBase;
import com.garvabex.networksdk.internal.strategy.StrategyRouter;
import com.garvabex.networksdk.internal.track.NTLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Entry of the network SDK: sends requests with OkHttp and, when one fails, lets StrategyRouter
 * choose a way to send it again.
 */
public class NetworkTool {
    public static final int ERROR_CONNECT = 2001;
    public static final int ERROR_TIMEOUT = 2002;
    public static final int ERROR_HTTP_BASE = 3000;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * This is the one base client. Each job's client is built from it with newBuilder and so
     * shares its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Numbers the job tags, so the first call is "job-1" and the next "job-2".
     */
    private static final AtomicInteger jobIds = new AtomicInteger();
    private static IMetaStat metaStat;

    public static void init(Context context, List<String> hostList) {
        NTLog.i("NetworkTool", "init hosts=" + hostList);
    }

    public static void setMetaStat(IMetaStat stat) {
        metaStat = stat;
    }

    public static IMetaStat getMetaStat() {
        return metaStat;
    }

    public static void asyncCall(NTHttpRequest request, APICallback callback) {
        execute(request, new HttpJobBase("job-" + jobIds.incrementAndGet(), request.url, callback));
    }

    private static void execute(NTHttpRequest request, HttpJobBase job) {
        // Cleared before every try, so a RETRY left from the previous failure cannot cause another
        // retry unless a strategy sets it again.
        job.jobState = 0;
        // Each try goes to one address, so that a failed one can be switched for another.
        OkHttpClient jobClient = client.newBuilder()
                .addInterceptor(TimeoutProxy.getTimeoutInterceptor(job.requestType))
                .dns(host -> {
                    // A strategy-chosen address wins; otherwise the first system result is used. A
                    // failed lookup surfaces in onFailure as a connect error.
                    InetAddress address = job.address != null ? job.address : Dns.SYSTEM.lookup(host).get(0);
                    // Every address tried is kept on the job, which is how SwitchIpStrategy picks
                    // one not used yet.
                    job.triedAddresses.add(address);
                    return Collections.singletonList(address);
                })
                .build();
        RequestBody body = null;
        if (request.jsonBody != null) {
            body = RequestBody.create(JSON, request.jsonBody);
        } else if (!"GET".equals(request.method)) {
            // OkHttp refuses POST and similar methods without a body, so an empty one is given
            // when no JSON is set.
            body = RequestBody.create(null, new byte[0]);
        }
        Request httpRequest = new Request.Builder()
                .url(request.url)
                .headers(Headers.of(request.headers))
                .method(request.method, body)
                .build();
        jobClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Time-outs, including those set through TimeoutProxy, give 2002; every other I/O
                // failure gives 2001.
                job.errorCode = e instanceof SocketTimeoutException ? ERROR_TIMEOUT : ERROR_CONNECT;
                // A failure without a message is passed on as the text "null".
                job.errorMsg = String.valueOf(e.getMessage());
                NTLog.i(job.tag, "failed " + job.errorCode + " at " + job.triedAddresses + ": " + e);
                // Retries only when the router accepts the job and leaves it marked RETRY. The new
                // try starts from this OkHttp thread and keeps triedAddresses.
                if (StrategyRouter.getInstance().dealError(job) && job.jobState == HttpJobBase.RETRY) {
                    execute(request, job);
                } else {
                    job.callback.onError(job.errorCode, job.errorMsg);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body() != null ? response.body().string() : "";
                if (metaStat != null) {
                    HashMap<String, Double> values = new HashMap<>();
                    // Milliseconds between sending and receiving, so a request sent at 1000 and
                    // received at 1250 gives 250.0.
                    values.put("duration", (double) (response.receivedResponseAtMillis() - response.sentRequestAtMillis()));
                    HashMap<String, String> labels = new HashMap<>();
                    labels.put("url", request.url);
                    labels.put("code", String.valueOf(response.code()));
                    metaStat.trackConn(values, labels);
                }
                if (response.isSuccessful()) {
                    job.callback.onSuccess(result);
                } else {
                    // Any non-2xx status is reported, not retried; a 404 becomes 3404 with the
                    // status message.
                    job.callback.onError(ERROR_HTTP_BASE + response.code(), response.message());
                }
            }
        });
    }
}
