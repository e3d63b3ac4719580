/*
 * Describes a request for HttpHelper.send: URL, method, insertion-ordered params and a google
 * flag. The builder starts at GET with an empty URL. AppInfo.fillCommonParams and send both work
 * on the live params map that getParams returns.
 */
package com.welvaren.utils.http.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request sent by HttpHelper.send.
 */
public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }

    private final String url;
    private final HttpMethod method;
    /**
     * The same map the builder filled, so entries added through getParams after build, such as
     * AppInfo's common params, are sent.
     */
    private final Map<String, String> params;
    /**
     * In HttpHelper.send it only decides whether the log line says "google"; the request itself is
     * built the same way either way.
     */
    private final boolean google;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.params = builder.params;
        this.google = builder.google;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public boolean isGoogle() {
        return google;
    }

    public static class Builder {
        private String url = "";
        private HttpMethod method = HttpMethod.GET;
        private final Map<String, String> params = new LinkedHashMap<>();
        private boolean google;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Builder params(Map<String, String> params) {
            if (params != null)
                this.params.putAll(params);
            return this;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setGoogle(boolean google) {
            this.google = google;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
