/*
 * Holds the status code and body text that HttpHelper.send passes to its callback, copied from the
 * lower-level response.
 */
package com.welvaren.utils.http.core.model;

/**
 * An HTTP answer handed to HttpHelper.send's callback.
 */
public class HttpResponse {
    private final int code;
    private final String content;

    public HttpResponse(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }
}
