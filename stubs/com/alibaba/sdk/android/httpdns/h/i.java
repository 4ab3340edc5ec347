package com.alibaba.sdk.android.httpdns.h;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * the answer to a request.
 */
public interface i<T> {
    void a(T result);

    void b(Throwable error);
}
