package com.welvaren.utils.http;

import com.welvaren.utils.http.core.error.HttpError;

/**
 * Result of HttpHelper: send answers through the model response, execute through the message
 * response; each caller overrides the one it uses.
 */
public abstract class HttpCallback {
    public void onSuccess(com.welvaren.utils.http.core.model.HttpResponse response) {
    }

    public void onSuccess(com.welvaren.utils.http.core.message.HttpResponse response) {
    }

    public abstract void onFailure(HttpError error);
}
