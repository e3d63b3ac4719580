// Stand-in for the TikTok Business SDK (an ad service): the "Purchase" contents event.
package com.tiktok.appevents.contents;

import org.json.JSONObject;

public class TTPurchaseEvent extends TTContentsEvent {

    private TTPurchaseEvent(String eventName, JSONObject properties) {
        super(eventName, properties);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends TTContentsEvent.Builder {

        private Builder() {
            super("Purchase");
        }

        @Override
        public TTPurchaseEvent build() {
            return new TTPurchaseEvent(eventName, properties);
        }
    }
}
