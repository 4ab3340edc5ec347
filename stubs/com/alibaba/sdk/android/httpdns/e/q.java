package com.alibaba.sdk.android.httpdns.e;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * whether the service is in order, as the last request found it.
 */
public class q {
    private volatile boolean ok = true;

    public void a(boolean ok) {
        this.ok = ok;
    }

    public boolean a() {
        return ok;
    }
}
