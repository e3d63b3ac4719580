package com.welvaren.third.extra;

/**
 * Extra values a channel's init or invoke may take.
 */
public class ExtraParams {
}
