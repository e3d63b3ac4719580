/*
 * Keeps an event's own values and its extra values in two insertion-ordered maps. getKeys and
 * getExtraKeys return the live key views of each map, so they reflect later add and addExtra
 * calls.
 */
package com.welvaren.third.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An event's values and its extra values; getValue finds both.
 */
public class EventParams {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> extraValues = new LinkedHashMap<>();

    public void add(String key, String value) {
        values.put(key, value);
    }

    public void addExtra(String key, String value) {
        extraValues.put(key, value);
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    public Set<String> getExtraKeys() {
        return extraValues.keySet();
    }

    public String getValue(String key) {
        // The event's own values win. If a key is in both maps, the extra value is hidden; with
        // add("k", null) and addExtra("k", "x"), getValue("k") returns null, because containsKey
        // is true.
        return values.containsKey(key) ? values.get(key) : extraValues.get(key);
    }
}
