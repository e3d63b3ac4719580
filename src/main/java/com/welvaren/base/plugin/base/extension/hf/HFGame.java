/*
 * Holds one entry of the H5 game list parsed from JSON, and builds the link that opens it with
 * optional chapter and mode query parameters.
 */
package com.welvaren.base.plugin.base.extension.hf;

import com.welvaren.utils.Ut;

import org.json.JSONObject;

/**
 * One game of the H5 game list.
 */
public class HFGame {
    private String gameId;
    private String gameLink;
    private String launchInfo;

    public static HFGame parse(JSONObject json) {
        HFGame game = new HFGame();
        // optString gives "" for a missing key, so the fields are not null after parse.
        game.gameId = json.optString("game_id");
        game.gameLink = json.optString("game_link");
        game.launchInfo = json.optString("launch_info");
        return game;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameLink() {
        return gameLink;
    }

    public String getLaunchInfo() {
        return launchInfo;
    }

    /**
     * 游戏链接，带上给定的章节和模式
     */
    public String buildLink(String chapterId, String gameMode) {
        // An empty gameLink still works: chapter "2" alone gives "?chapter=2".
        StringBuilder link = new StringBuilder(gameLink);
        if (!Ut.isStringEmpty(chapterId))
            link.append(link.indexOf("?") < 0 ? '?' : '&').append("chapter=").append(chapterId);
        if (!Ut.isStringEmpty(gameMode))
            link.append(link.indexOf("?") < 0 ? '?' : '&').append("mode=").append(gameMode);
        return link.toString();
    }
}
