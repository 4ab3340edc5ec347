/*
 * Refuses a request that comes less than 30 seconds after the last accepted one by failing it
 * through the callback at once. Otherwise it records the time, nests the request objects and hands
 * them to the context's executor. The last accepted time is the only state kept between calls;
 * reset clears it.
 */
package com.alibaba.sdk.android.httpdns.e;

/**
 * 防刷请求的服务实现
 */
public class o implements c {

    // 每个两次嗅探间的最小间隔时间
    private int minInterval = 30 * 1000;
    // 这次最近一次嗅探的时间
    private long lastSniffTime = 0;

    private com.alibaba.sdk.android.httpdns.i.a_2 config;
    private q service;

    /**
     * 构造方法
     */
    public o(com.alibaba.sdk.android.httpdns.i.a_2 config, q service) {
        this.config = config;
        this.service = service;
    }

    @Override
    public void a(com.alibaba.sdk.android.httpdns.d.d requestContext, com.alibaba.sdk.android.httpdns.h.d requestInfo,
                  com.alibaba.sdk.android.httpdns.h.i<f> callback) {
        // 1、判断请求间隔是否合法
        long now = System.currentTimeMillis();
        // Example: with the last accepted call at 100000 ms, a call at 120000 ms gives 20000 <
        // 30000 and is refused, while one at 130000 ms passes. Because the starting value is zero,
        // the first call always passes.
        if (now - lastSniffTime < minInterval) {
            callback.b(new p("sniff too often"));
            return;
        }
        // The time is recorded before the request is built and run, so the next interval counts
        // from this attempt whether or not it later succeeds.
        lastSniffTime = now;

        // 2、请求
        com.alibaba.sdk.android.httpdns.h.c source = new com.alibaba.sdk.android.httpdns.h.c<>(requestInfo,
                new g());

        com.alibaba.sdk.android.httpdns.h.e httpDnsRequest = new com.alibaba.sdk.android.httpdns.h.e(
                com.alibaba.sdk.android.httpdns.g.b.a(requestContext.getAccountId()));

        com.alibaba.sdk.android.httpdns.h.g realSource = new com.alibaba.sdk.android.httpdns.h.g<>(source, httpDnsRequest);

        n dataTransform = new n(requestContext, config,
                service);

        com.alibaba.sdk.android.httpdns.h.g finalSource = new com.alibaba.sdk.android.httpdns.h.g<>(realSource, dataTransform);

        requestContext.a_5().execute(new com.alibaba.sdk.android.httpdns.h.f<>(finalSource, callback));

    }

    public void reset() {
        // Zero makes the next interval check pass whatever the clock reads.
        lastSniffTime = 0;
    }
}
