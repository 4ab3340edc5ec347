package com.alibaba.sdk.android.httpdns.i;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * the resolve servers and the one in use.
 */
public class a_2 {
    private final String[] servers;
    private int current;

    public a_2(String... servers) {
        this.servers = servers;
    }

    public synchronized String a() {
        return servers[current];
    }

    public synchronized void b() {
        current = (current + 1) % servers.length;
    }
}
