package com.alibaba.sdk.android.httpdns.e;

import com.alibaba.sdk.android.httpdns.d.d;
import com.alibaba.sdk.android.httpdns.i.a_2;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * sends each request to the current server, and shifts to the next server when one fails.
 */
public class n implements com.alibaba.sdk.android.httpdns.h.g.a {
    private final a_2 servers;
    private final q status;

    public n(d config, a_2 servers, q status) {
        this.servers = servers;
        this.status = status;
    }

    @Override
    public void a(com.alibaba.sdk.android.httpdns.h.d requestInfo) {
        requestInfo.server = servers.a();
    }

    @Override
    public void a(com.alibaba.sdk.android.httpdns.h.d requestInfo, Object result) {
        status.a(true);
    }

    @Override
    public void a(com.alibaba.sdk.android.httpdns.h.d requestInfo, Throwable error) {
        status.a(false);
        servers.b();
    }
}
