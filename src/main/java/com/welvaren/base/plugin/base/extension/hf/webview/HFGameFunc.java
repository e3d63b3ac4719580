/*
 * Exposes the game page's events to JavaScript. Each annotated method looks up HFGameCenter's
 * callback when it is called, forwards its arguments unchanged, and does nothing when there is no
 * callback. Because the lookup happens on every call, a callback set after the page loaded still
 * receives events. HFGameCallback's onOpenFailed has no bridge method here, so the page cannot
 * trigger it. WebView runs JavaScript interface calls on a background thread, not the main thread.
 */
package com.welvaren.base.plugin.base.extension.hf.webview;

import android.webkit.JavascriptInterface;

import com.welvaren.base.plugin.base.extension.hf.HFGameCenter;

/**
 * The game page's JavaScript bridge (window.HFGameFunc): each call goes to the callback of the
 * game that was opened last.
 */
public class HFGameFunc {
    /**
     * The name the page uses for the global object, and the name HFGameActivity registers the
     * bridge under.
     */
    public static final String NAME = "HFGameFunc";

    /**
     * Implementations receive bridge calls on the WebView's background thread. Any view work must
     * be posted to the main thread.
     */
    public interface HFGameCallback {
        void onLoadResStart(String status);

        void onLoadResFinish(String status);

        void onLoadResError(String errorCode, String msg);

        void onLogData(String data);

        void onEnterGame(String gameRoleId);

        void onGameStop(String data);

        void onGamePause(String data);

        void onGameError(String data);

        void onGameExit(String data);

        void onOpenFailed(String msg);
    }

    @JavascriptInterface
    public void onLoadResStart(String status) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onLoadResStart(status);
    }

    @JavascriptInterface
    public void onLoadResFinish(String status) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onLoadResFinish(status);
    }

    @JavascriptInterface
    public void onLoadResError(String errorCode, String msg) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onLoadResError(errorCode, msg);
    }

    @JavascriptInterface
    public void onLogData(String data) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onLogData(data);
    }

    @JavascriptInterface
    public void onEnterGame(String gameRoleId) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onEnterGame(gameRoleId);
    }

    @JavascriptInterface
    public void onGameStop(String data) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onGameStop(data);
    }

    @JavascriptInterface
    public void onGamePause(String data) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onGamePause(data);
    }

    @JavascriptInterface
    public void onGameError(String data) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onGameError(data);
    }

    @JavascriptInterface
    public void onGameExit(String data) {
        HFGameCallback callback = HFGameCenter.getGameCallback();
        if (callback != null)
            callback.onGameExit(data);
    }
}
