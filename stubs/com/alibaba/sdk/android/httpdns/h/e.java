package com.alibaba.sdk.android.httpdns.h;

import com.alibaba.sdk.android.httpdns.g.b;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * reports the requests that fail.
 */
public class e implements g.a {
    private final b report;

    public e(b report) {
        this.report = report;
    }

    @Override
    public void a(d requestInfo) {
    }

    @Override
    public void a(d requestInfo, Object result) {
    }

    @Override
    public void a(d requestInfo, Throwable error) {
        report.a(error);
    }
}
