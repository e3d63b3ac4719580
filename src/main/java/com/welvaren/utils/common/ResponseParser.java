package com.welvaren.utils.common;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Reads the server envelope {"code":…, "msg":…, "data":…}. Code 0, or one of serverRet, is
 * success and hands data on as a String (an array or object as its JSON text).
 */
public class ResponseParser {

    public interface ParseCallback {
        void onSuccess(Object data);

        void onFailed(String msg, JSONObject responseJson);

        void onException(Exception e);
    }

    public static void parse(String body, ParseCallback callback) {
        parse(body, callback, null);
    }

    public static void parse(String body, ParseCallback callback, String[] serverRet) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        String code = json.optString("code");
        if ("0".equals(code) || (serverRet != null && Arrays.asList(serverRet).contains(code))) {
            Object data = json.opt("data");
            callback.onSuccess(data == null || data == JSONObject.NULL ? null : data.toString());
        } else {
            callback.onFailed(json.optString("msg"), json);
        }
    }
}
