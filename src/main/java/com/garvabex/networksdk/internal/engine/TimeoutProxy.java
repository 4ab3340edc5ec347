/*
 * Keeps one interceptor per request type in a concurrent map and hands it to every job client of
 * that type, so changing its value affects all later calls of that type. The interceptor applies
 * the same limit to connecting, reading and writing.
 */
package com.garvabex.networksdk.internal.engine;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The time-out of each request type, applied to its calls by an interceptor.
 */
public class TimeoutProxy {
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final ConcurrentHashMap<Integer, TimeoutInterceptor> interceptors = new ConcurrentHashMap<>();

    public static TimeoutInterceptor getTimeoutInterceptor(int requestType) {
        // computeIfAbsent makes concurrent first callers share one instance.
        return interceptors.computeIfAbsent(requestType, type -> new TimeoutInterceptor());
    }

    public static class TimeoutInterceptor implements Interceptor {
        /**
         * Volatile because one thread may change it while OkHttp threads read it. The default
         * 10000 means 10 s for each phase separately, not in total.
         */
        private volatile int timeoutMs = DEFAULT_TIMEOUT_MS;

        public int getTimeoutMs() {
            return timeoutMs;
        }

        public void setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.withConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .withReadTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .proceed(chain.request());
        }
    }
}
