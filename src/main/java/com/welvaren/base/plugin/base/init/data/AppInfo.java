/*
 * Holds the single process-wide client id and key, both empty strings until the game sets them. It
 * builds the client_id/time pair that signed requests carry: getCommonParams makes the map, and
 * fillCommonParams merges it into a model request.
 */
package com.welvaren.base.plugin.base.init.data;

import com.welvaren.utils.http.core.model.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's client id and key, set by the game at start.
 */
public class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();

    private String clientId = "";
    private String clientKey = "";

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    /**
     * 公共参数：client_id 和 time（签名所用的时间戳）
     */
    public Map<String, String> getCommonParams(String timestamp) {
        // Each call builds a new map, so a caller can change the result without touching this
        // instance or other callers' maps.
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("time", timestamp);
        return params;
    }

    public void fillCommonParams(HttpRequest request, String timestamp) {
        // putAll overwrites any client_id or time already in the request's params. The request
        // holds its builder's map, so these values are sent with it.
        request.getParams().putAll(getCommonParams(timestamp));
    }
}
