/*
 * Collects the url, headers, method and JSON body through a fluent builder. It freezes them into
 * package-private fields that NetworkTool reads when it builds the OkHttp request.
 */
package com.garvabex.networksdk;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request: a full URL, its headers, a method and an optional JSON body.
 */
public class NTHttpRequest {
    final String url;
    final Map<String, String> headers;
    final String method;
    final String jsonBody;

    private NTHttpRequest(Builder builder) {
        url = builder.url;
        // Copied, so changing the builder's map after build leaves this request as it was. The
        // builder's map must not be null.
        headers = new HashMap<>(builder.headers);
        method = builder.method;
        jsonBody = builder.jsonBody;
    }

    public static class Builder {
        private String url;
        private Map<String, String> headers = new HashMap<>();
        /**
         * GET is the default method. NetworkTool sends a GET without a body and gives other
         * methods an empty body when no JSON is set.
         */
        private String method = "GET";
        private String jsonBody;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            // Keeps the caller's map itself, not a copy, until build copies it.
            this.headers = headers;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setJsonBody(String jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public NTHttpRequest build() {
            return new NTHttpRequest(this);
        }
    }
}
