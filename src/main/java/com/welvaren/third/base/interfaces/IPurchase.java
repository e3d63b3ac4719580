/*
 * Declares what a purchase channel must offer: a hasLib check and an init that takes a context,
 * event parameters and extra parameters.
 */
package com.welvaren.third.base.interfaces;

import android.content.Context;

import com.welvaren.third.extra.ExtraParams;
import com.welvaren.third.model.EventParams;

/**
 * A store purchase channel.
 */
public interface IPurchase {
    boolean hasLib();

    boolean init(Context context, EventParams eventParams, ExtraParams extraParams);
}
