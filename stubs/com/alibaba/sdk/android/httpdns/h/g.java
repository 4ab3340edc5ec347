package com.alibaba.sdk.android.httpdns.h;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * a request with a watcher told when it starts, succeeds or fails.
 */
public class g<T> extends c<T> {
    private final c<T> request;
    private final a watcher;

    public interface a {
        void a(d requestInfo);

        void a(d requestInfo, Object result);

        void a(d requestInfo, Throwable error);
    }

    public g(c<T> request, a watcher) {
        super(request.requestInfo, null);
        this.request = request;
        this.watcher = watcher;
    }

    @Override
    public T a() throws Throwable {
        watcher.a(requestInfo);
        try {
            T result = request.a();
            watcher.a(requestInfo, result);
            return result;
        } catch (Throwable error) {
            watcher.a(requestInfo, error);
            throw error;
        }
    }
}
