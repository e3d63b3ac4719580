// Stand-in for the store billing bridge (a billing service): string and object parameter maps.
package com.lanvelor.common.thrid_sdk_factory;

import java.util.HashMap;
import java.util.Map;

public class FNThirdSdkParams {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Object> objects = new HashMap<>();

    public interface TransformCallback {
        void onCallback(int code, String msg, FNThirdSdkParams params);
    }

    public FNThirdSdkParams add(String key, String value) {
        values.put(key, value);
        return this;
    }

    public String get(String key) {
        return values.get(key);
    }

    public FNThirdSdkParams addObj(String key, Object value) {
        objects.put(key, value);
        return this;
    }

    public Object getObj(String key) {
        return objects.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
