package com.welvaren.net;

/**
 * Result callback handed to the SDK by the game: code 0 on success, other codes as each call
 * documents them.
 */
public interface SsjjHaiWaiListener {
    void onCallback(int code, String msg, SsjjHaiWaiParams params);
}
