package com.alibaba.sdk.android.httpdns.h;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * an HTTPS GET to the resolve server, its answer translated.
 */
public class c<T> {
    protected final d requestInfo;
    private final Function<String, T> translator;

    public c(d requestInfo, Function<String, T> translator) {
        this.requestInfo = requestInfo;
        this.translator = translator;
    }

    public T a() throws Throwable {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + requestInfo.server + requestInfo.path).openConnection();
        connection.setConnectTimeout(requestInfo.timeout);
        connection.setReadTimeout(requestInfo.timeout);
        try (InputStream in = connection.getInputStream()) {
            return translator.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
