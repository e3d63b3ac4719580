/*
 * Puts the game URL and launch info into Intent extras and starts HFGameActivity from the given
 * activity. HFGameActivity reads the extras back by these same two keys.
 */
package com.welvaren.base.plugin.base.extension.hf;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the H5 game screen on a game link.
 */
public class GameLauncher {
    static final String EXTRA_URL = "hf_game_url";
    static final String EXTRA_LAUNCH_INFO = "hf_game_launch_info";

    public static void launch(Activity activity, String url, String launchInfo) {
        Intent intent = new Intent(activity, HFGameActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_LAUNCH_INFO, launchInfo);
        activity.startActivity(intent);
    }
}
