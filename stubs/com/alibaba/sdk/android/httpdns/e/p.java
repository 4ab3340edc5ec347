package com.alibaba.sdk.android.httpdns.e;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * a sniff that was refused.
 */
public class p extends Exception {
    public p(String message) {
        super(message);
    }
}
