/*
 * Wraps the common envelope parser and narrows its Object data to a String for callers of
 * Callback<String>. Failure and exception paths pass through unchanged.
 */
package com.welvaren.utils.data;

import org.json.JSONObject;

/**
 * Typed front of com.welvaren.utils.common.ResponseParser: data reaches onSuccess as a String.
 */
public class ResponseParser {

    public interface Callback<T> {
        void onSuccess(T data);

        void onFailed(String msg, JSONObject responseJson);

        void onException(Exception e);
    }

    public static void parse(String body, final Callback<String> callback) {
        com.welvaren.utils.common.ResponseParser.parse(body, new com.welvaren.utils.common.ResponseParser.ParseCallback() {
            @Override
            public void onSuccess(Object data) {
                // The cast holds because the common parser hands over only a String or null, never
                // a JSON object or array. Null arrives when data is missing or JSON null.
                callback.onSuccess((String) data);
            }

            @Override
            public void onFailed(String msg, JSONObject responseJson) {
                // msg is the envelope's "msg" field, or "" if absent. responseJson is the whole
                // parsed body.
                callback.onFailed(msg, responseJson);
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }
}
