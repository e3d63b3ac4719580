// Stand-in for the TikTok Business SDK (an ad service): one content item of a contents event.
package com.tiktok.appevents.contents;

import org.json.JSONException;
import org.json.JSONObject;

public class TTContentParams {
    private String contentCategory;
    private float price;
    private int quantity;

    private TTContentParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("content_category", contentCategory == null ? JSONObject.NULL : contentCategory);
            json.put("price", Float.valueOf(price));
            json.put("quantity", quantity);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    public static class Builder {
        private final TTContentParams params = new TTContentParams();

        public Builder setContentCategory(String contentCategory) {
            params.contentCategory = contentCategory;
            return this;
        }

        public Builder setPrice(float price) {
            params.price = price;
            return this;
        }

        public Builder setQuantity(int quantity) {
            params.quantity = quantity;
            return this;
        }

        public TTContentParams build() {
            return params;
        }
    }
}
