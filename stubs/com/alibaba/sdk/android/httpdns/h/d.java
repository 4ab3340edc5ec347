package com.alibaba.sdk.android.httpdns.h;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * a request: the path and query on the resolve server, which is chosen when it is sent.
 */
public class d {
    public final String path;
    public String server;
    public int timeout = 5000;

    public d(String path) {
        this.path = path;
    }
}
