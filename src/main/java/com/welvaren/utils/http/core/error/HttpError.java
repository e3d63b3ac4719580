package com.welvaren.utils.http.core.error;

/**
 * No HTTP answer came: the error code and the cause's message.
 */
public class HttpError {
    private final int errorCode;
    private final String message;

    public HttpError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
