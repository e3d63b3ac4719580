// Stand-in for the TikTok Business SDK (an ad service): keeps the config and logs calls, no network.
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.TTBaseEvent;

public class TikTokBusinessSdk {
    private static final String TAG = "TikTokStub";

    private static TTConfig config;

    public enum LogLevel {
        INFO
    }

    public static class TTConfig {
        private final Context context;
        private String appId;
        private String ttAppId;
        private LogLevel logLevel;
        private boolean debug;

        public TTConfig(Context context) {
            this.context = context;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public TTConfig openDebugMode() {
            this.debug = true;
            return this;
        }
    }

    /**
     * Only stores and logs the config; the TikTok Business SDK would also set up its event
     * reporting.
     */
    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
        Log.i(TAG, "initializeSdk appId=" + ttConfig.appId + " ttAppId=" + ttConfig.ttAppId
                + " logLevel=" + ttConfig.logLevel + " debug=" + ttConfig.debug);
    }

    public static void startTrack() {
        Log.i(TAG, "startTrack");
    }

    /**
     * Only logs the event; the TikTok Business SDK sends it to TikTok's servers.
     */
    public static void trackTTEvent(TTBaseEvent event) {
        Log.i(TAG, "track " + event.getEventName() + " " + event.getProperties());
    }

    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        Log.i(TAG, "identify externalId=" + externalId + " userName=" + externalUserName
                + " phone=" + phoneNumber + " email=" + email);
    }

    public static void logout() {
        Log.i(TAG, "logout");
    }
}
