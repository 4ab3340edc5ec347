package com.alibaba.sdk.android.httpdns.e;

import com.alibaba.sdk.android.httpdns.d.d;
import com.alibaba.sdk.android.httpdns.h.i;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * a way to resolve hosts.
 */
public interface c {
    void a(d config, com.alibaba.sdk.android.httpdns.h.d requestInfo, i<f> callback);
}
