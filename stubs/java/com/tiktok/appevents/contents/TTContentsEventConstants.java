// Stand-in for the TikTok Business SDK (an ad service): constants for contents events.
package com.tiktok.appevents.contents;

public class TTContentsEventConstants {
    public enum Currency {
        USD, KRW, JPY, TWD, HKD
    }
}
