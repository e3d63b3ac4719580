package com.lanvelor.common.bgp2.flow;

import java.util.HashMap;
import java.util.Map;

/**
 * A main host mapped to its replacement host for a limited time.
 */
class CacheHostEntry {
    public String mainHost;
    // replacement host
    public String bgpHost;
    // start time in seconds
    public long startTime;
    // duration in seconds
    public long duration = 7200;

    boolean isValid(long nowS) {
        return mainHost != null && mainHost.length() > 0 && bgpHost != null && bgpHost.length() > 0 && startTime > 0 && nowS < startTime + duration;
    }

    Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", mainHost);
        map.put("b", bgpHost);
        map.put("c", "" + startTime);
        map.put("d", "" + duration);
        return map;
    }

    /**
     * Fills the fields from a map made by toMap. Missing or bad numbers keep their values.
     */
    CacheHostEntry mapToCacheHost(Map<String, String> map) {
        mainHost = map.get("a");
        bgpHost = map.get("b");
        startTime = parseLong(map.get("c"), startTime);
        duration = parseLong(map.get("d"), duration);
        return this;
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public String toString() {
        return "CacheHostEntry{mainHost=" + mainHost + ", bgpHost=" + bgpHost + ", startTime=" + startTime + ", duration=" + duration + "}";
    }
}
