// Stand-in for the TikTok Business SDK (an ad service): standard event names.
package com.tiktok.appevents.base;

public enum EventName {
    COMPLETE_TUTORIAL("CompleteTutorial"),
    LOGIN("Login"),
    INSTALL_APP("InstallApp"),
    LAUNCH_APP("LaunchApp"),
    CREATE_ROLE("CreateRole"),
    REGISTRATION("Registration");

    private final String eventName;

    EventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName;
    }
}
