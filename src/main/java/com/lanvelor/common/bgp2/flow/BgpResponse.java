/*
 * Holds the outcome of one request. toMap flattens it to strings: null fields become "" and the
 * exception becomes its class name only. toString prints that map.
 */
package com.lanvelor.common.bgp2.flow;

import java.util.HashMap;

class BgpResponse {
    public int httpCode;
    // elapsed time in ms
    public long time;
    public Exception exception;
    // URL actually requested
    public String requestUrl;
    // caller's original URL
    public String rawUrl;
    public String data;
    public String msg;

    HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("httpCode", "" + httpCode);
        map.put("time", "" + time);
        // Only the class name is kept, so the exception's message appears only in msg, if the
        // request code put it there.
        map.put("exception", exception == null ? "" : exception.getClass().getName());
        map.put("requestUrl", str(requestUrl));
        map.put("rawUrl", str(rawUrl));
        map.put("data", str(data));
        map.put("msg", str(msg));
        return map;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
