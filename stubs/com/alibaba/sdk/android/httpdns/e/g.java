package com.alibaba.sdk.android.httpdns.e;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.Function;

/**
 * Stand-in for the HttpDNS SDK whose sniff class o.java is (the SDK is not served here), written from o.java's calls:
 * reads the server's answer {"host","ips":[…],"ttl"}.
 */
public class g implements Function<String, f> {
    @Override
    public f apply(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray array = json.getJSONArray("ips");
            String[] ips = new String[array.length()];
            for (int k = 0; k < ips.length; k++) {
                ips[k] = array.getString(k);
            }
            return new f(json.getString("host"), ips, json.optInt("ttl"));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad resolve answer: " + body, e);
        }
    }
}
