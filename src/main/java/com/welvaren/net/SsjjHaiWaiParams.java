package com.welvaren.net;

import java.util.HashMap;
import java.util.Map;

/**
 * String key/value pairs passed between the game and the SDK.
 */
public class SsjjHaiWaiParams {
    private final Map<String, String> values = new HashMap<>();

    public void add(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
