package com.alibaba.sdk.android.httpdns.h;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * runs a request and hands its answer to the callback.
 */
public class f<T> implements Runnable {
    private final c<T> request;
    private final i<T> callback;

    public f(c<T> request, i<T> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.a(request.a());
        } catch (Throwable error) {
            callback.b(error);
        }
    }
}
