package com.alibaba.sdk.android.httpdns.g;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * the failures reported for each account.
 */
public class b {
    private static final Map<String, b> managers = new ConcurrentHashMap<>();
    private final AtomicInteger failures = new AtomicInteger();

    public static b a(String accountId) {
        return managers.computeIfAbsent(accountId, id -> new b());
    }

    public void a(Throwable error) {
        failures.incrementAndGet();
    }

    public int a() {
        return failures.get();
    }
}
