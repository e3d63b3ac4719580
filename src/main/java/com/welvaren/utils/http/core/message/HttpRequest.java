/*
 * Describes a request for HttpHelper.execute: a method, a URL and insertion-ordered string params.
 * The builder starts at GET with an empty URL. build hands the builder's own map to the request
 * rather than a copy.
 */
package com.welvaren.utils.http.core.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request sent by HttpHelper.execute. getParams() is the live map that is sent, so values put
 * into it after build() go out too.
 */
public class HttpRequest {
    public enum Method {
        GET, POST
    }

    private final Method method;
    private final String url;
    private final Map<String, String> params;

    private HttpRequest(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        // The builder's map is shared, not copied. Calling addParam on the same builder after
        // build also changes every request already built from it.
        this.params = builder.params;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class Builder {
        private Method method = Method.GET;
        private String url = "";
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder setMethod(Method method) {
            this.method = method;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addParams(Map<String, String> params) {
            if (params != null)
                this.params.putAll(params);
            return this;
        }

        public Builder addParam(String key, String value) {
            this.params.put(key, value);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
