package com.alibaba.sdk.android.httpdns.e;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * a resolved host: its addresses and how long they hold.
 */
public class f {
    public final String host;
    public final String[] ips;
    public final int ttl;

    public f(String host, String[] ips, int ttl) {
        this.host = host;
        this.ips = ips;
        this.ttl = ttl;
    }
}
