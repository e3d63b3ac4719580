package com.lanvelor.common.bgp2.flow;

import java.util.HashMap;
import java.util.Map;

/**
 * A main host mapped to its replacement host for a limited time.
 */
class CacheHostEntry {
    // main host
    public String a;
    // replacement host
    public String b;
    // start time in seconds
    public long c;
    // duration in seconds
    public long d = 7200;

    boolean isValid(long nowS) {
        return a != null && a.length() > 0 && b != null && b.length() > 0 && c > 0 && nowS < c + d;
    }

    Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", a);
        map.put("b", b);
        map.put("c", "" + c);
        map.put("d", "" + d);
        return map;
    }

    /**
     * Fills the fields from a map made by toMap. Missing or bad numbers keep their values.
     */
    CacheHostEntry mapToCacheHost(Map<String, String> map) {
        a = map.get("a");
        b = map.get("b");
        c = parseLong(map.get("c"), c);
        d = parseLong(map.get("d"), d);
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
        return "CacheHostEntry{a=" + a + ", b=" + b + ", c=" + c + ", d=" + d + "}";
    }
}
