/*
 * Declares what an event tracking channel must offer: init with a context and parameters, logging
 * of named events and of purchases by price and order id, and a hasLib check.
 */
package com.welvaren.third.base.interfaces;

import android.content.Context;

import com.welvaren.third.extra.ExtraParams;
import com.welvaren.third.model.EventParams;

/**
 * An event tracking channel.
 */
public interface IEvent {
    boolean init(Context context, EventParams eventParams, ExtraParams extraParams);

    void logEvent(Context context, String eventName, EventParams eventParams);

    void logPurchaseEvent(Context context, String price, String orderId);

    boolean hasLib();
}
