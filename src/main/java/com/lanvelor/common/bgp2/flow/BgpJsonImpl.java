package com.lanvelor.common.bgp2.flow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * BgpJson on org.json. Bad JSON behaves like an empty object.
 */
class BgpJsonImpl implements BgpJson {

    private JSONObject json;

    BgpJsonImpl(String jsonStr) {
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException | NullPointerException e) {
            json = new JSONObject();
        }
    }

    @Override
    public boolean hasKey(String key) {
        return json.has(key);
    }

    /**
     * Returns -1 when the key is missing or not a number.
     */
    @Override
    public long getLong(String key) {
        return json.optLong(key, -1);
    }

    /**
     * Returns null when the key is missing or not an array.
     */
    @Override
    public List<String> getStringList(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
