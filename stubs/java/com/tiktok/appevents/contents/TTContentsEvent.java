// Stand-in for the TikTok Business SDK (an ad service): an event with currency, value and contents.
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTContentsEvent extends TTBaseEvent {

    protected TTContentsEvent(String eventName, JSONObject properties) {
        super(eventName, properties);
    }

    public static class Builder extends TTBaseEvent.Builder {

        protected Builder(String eventName) {
            super(eventName);
        }

        public Builder setCurrency(TTContentsEventConstants.Currency currency) {
            addProperty("currency", currency == null ? null : currency.name());
            return this;
        }

        public Builder setValue(double value) {
            addProperty("value", value);
            return this;
        }

        public Builder setContents(TTContentParams... contents) {
            JSONArray array = new JSONArray();
            if (contents != null) {
                for (TTContentParams content : contents) {
                    if (content != null) {
                        array.put(content.toJson());
                    }
                }
            }
            addProperty("contents", array);
            return this;
        }

        public Builder setContentType(String contentType) {
            addProperty("content_type", contentType);
            return this;
        }

        @Override
        public TTContentsEvent build() {
            return new TTContentsEvent(eventName, properties);
        }
    }
}
