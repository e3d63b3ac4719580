package com.welvaren.third.tiktok;

import android.content.Context;

import com.welvaren.third.model.EventParams;
import com.welvaren.third.tiktok.core.TikTokEventImpl;

/**
 * Entry to the TikTok channel: hands events to the TikTokEventImpl it holds.
 */
public class TikTokEntry {
    private static final TikTokEntry INSTANCE = new TikTokEntry();

    private final TikTokEventImpl eventImpl = new TikTokEventImpl();

    public static TikTokEntry getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, String eventName, EventParams eventParams) {
        eventImpl.logEvent(context, eventName, eventParams);
    }
}
