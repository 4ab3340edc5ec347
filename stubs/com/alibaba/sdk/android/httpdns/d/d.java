package com.alibaba.sdk.android.httpdns.d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * the account and the worker that runs requests.
 */
public class d {
    private final String accountId;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public d(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public ExecutorService a_5() {
        return worker;
    }
}
