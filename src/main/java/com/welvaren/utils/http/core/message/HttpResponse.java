/*
 * Holds the status code and body text that HttpHelper.execute reads from one HTTP answer.
 */
package com.welvaren.utils.http.core.message;

/**
 * An HTTP answer: its status code and body.
 */
public class HttpResponse {
    private final int code;
    private final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccessful() {
        // Only 2xx counts as successful. With 204 it is true; with 304 or 404 it is false.
        return code >= 200 && code < 300;
    }

    public String getBody() {
        return body;
    }
}
