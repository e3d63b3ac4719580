/*
 * Keeps a catalogue of web games and launches them, passing the events of a running game back to
 * the caller. fetchGameInfo posts the user's uid to the game-info endpoint. It hands the raw JSON
 * array to the listener, then rebuilds the static gameMap from it. open wraps the caller's
 * listener in an HFGameCallback that turns each game event into a numeric code. It then calls
 * launchGame, which looks up the game id in gameMap, stores the callback and starts the
 * GameLauncher. fetchGameInfo must have filled gameMap before open is called, or every launch
 * fails with "hf game id does not exist".
 */
package com.welvaren.base.plugin.base.extension.hf;

import android.app.Activity;
import android.content.Context;

import com.welvaren.base.plugin.base.extension.hf.webview.HFGameFunc;
import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrlConfig;
import com.welvaren.base.plugin.base.login.BaseLoginAdapterImpl;
import com.welvaren.net.SsjjHaiWaiListener;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.utils.Ut;
import com.welvaren.utils.common.ResponseParser;
import com.welvaren.utils.http.HttpCallback;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.core.model.HttpRequest;
import com.welvaren.utils.http.core.model.HttpResponse;
import com.welvaren.utils.http.core.error.HttpError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HFGameCenter {

    /**
     * Id of the game most recently passed to launchGame, shared by every open call; onLogData and
     * onGameExit attach it to their reports, so a later open replaces the id that earlier
     * callbacks see.
     */
    private static String currentGameId;

    /**
     * Callback stored by the most recent launch that resolved a link; it stays null until then and
     * is replaced on each successful launch.
     */
    private static HFGameFunc.HFGameCallback gameCallback;

    /**
     * 游戏ID到游戏信息的映射
     */
    private static final Map<String, HFGame> gameMap = new HashMap<>();

    /**
     * context is unused here; the uid comes from the login adapter, so a user must be logged in
     * before this call.
     */
    public static void fetchGameInfo(Context context, final SsjjHaiWaiListener listener) {
        HttpRequest request = new HttpRequest.Builder()
                .url(NetUrlConfig.sGetHFGameInfoUrl)
                .addParam("uid", BaseLoginAdapterImpl.getInstance().getUserInfo().uid)
                .method(HttpRequest.HttpMethod.POST)
                .build();
        // Adds the shared client parameters to the request before it is sent.
        AppInfo.getInstance().fillCommonParams(request, "");
        HttpHelper.getInstance().send(request, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                ResponseParser.parse(response.getContent(), new ResponseParser.ParseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The parser's payload is cast to String, so a non-string payload throws a
                        // ClassCastException from inside this callback.
                        parseGameInfo((String) data);
                    }

                    public void parseGameInfo(String gameInfo) {
                        Ut.logBaseI("HFGameCenter","get hf game info request successful");
                        // An empty payload counts as a failure (code 1) and leaves gameMap
                        // untouched.
                        if (!Ut.isStringEmpty(gameInfo)) {
                            if (listener != null) {
                                SsjjHaiWaiParams params = new SsjjHaiWaiParams();
                                params.add("hFGameInfo", gameInfo);
                                // The listener gets code 0 with the raw JSON before gameMap is
                                // rebuilt below, so a game opened synchronously from inside this
                                // callback is looked up in the previous map.
                                listener.onCallback(0, "get hf game info successful", params);
                            }
                            try {
                                JSONArray gameArray = new JSONArray(gameInfo);
                                // Clearing first makes each successful fetch replace the catalogue
                                // instead of merging into it; if parsing throws partway through,
                                // the map keeps only the games added before the error.
                                gameMap.clear();
                                Ut.logBaseI("HFGameCenter","clear hfGameMap");
                                for (int i = 0; i < gameArray.length(); i++) {
                                    HFGame game = HFGame.parse(gameArray.getJSONObject(i));
                                    // Entries without a game id are skipped; a duplicate id
                                    // overwrites the earlier entry, so the last one in the array
                                    // wins.
                                    if (!Ut.isStringEmpty(game.getGameId())) {
                                        gameMap.put(game.getGameId(), game);
                                        Ut.logBaseI("HFGameCenter","add game id: " + game.getGameId() + ", game link: " + game.getGameLink());
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            if (listener != null) {
                                listener.onCallback(1, "get hf game info failed: content is null", null);
                            }
                        }
                    }

                    @Override
                    public void onFailed(String msg, JSONObject responseJson) {
                        Ut.logBaseE("HFGameCenter","get hf game info request failed: " + msg);
                        if (listener != null) {
                            listener.onCallback(1, "get hf game info failed：" + msg, null);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        if (listener != null) {
                            listener.onCallback(1, "get hf game info failed: " + e.getMessage(), null);
                        }
                    }
                });
            }

            @Override
            public void onFailure(HttpError error) {
                // Transport failures report code 1 with the HTTP error message; parse failures and
                // parser exceptions above use the same code.
                if (null != listener)
                    listener.onCallback(1, "get hf game info failed: " + error.getMessage(), null);
            }
        });
    }

    /**
     * Caller-facing codes: 101–103 resource loading (103 carries hFGameErrorCode and
     * hFGameErrorMsg), 104 log data, 105 entering with a role id, 106 stop, 107 pause, 108 game
     * error, 109 exit, and 1 when the game cannot be opened.
     */
    public static void open(Context context, SsjjHaiWaiParams params, final SsjjHaiWaiListener listener) {
        launchGame(context, params, new HFGameFunc.HFGameCallback() {
            @Override
            public void onLoadResStart(String status) {
                if (listener != null) {
                    listener.onCallback(101, "hfgame load res start", new SsjjHaiWaiParams());
                }
            }

            @Override
            public void onLoadResFinish(String status) {
                if (listener != null) {
                    listener.onCallback(102, "hfgame load res finish", new SsjjHaiWaiParams());
                }
            }

            @Override
            public void onLoadResError(String errorCode, String msg) {
                if (listener != null) {
                    SsjjHaiWaiParams params = new SsjjHaiWaiParams();
                    params.add("hFGameErrorCode", errorCode);
                    params.add("hFGameErrorMsg", msg);
                    listener.onCallback(103, "hfgame loads res error", params);
                }
            }

            @Override
            public void onLogData(String data) {
                if (listener != null) {
                    SsjjHaiWaiParams params = new SsjjHaiWaiParams();
                    params.add("data", data);
                    // Tags the log with currentGameId, which holds the most recent launch and not
                    // necessarily the game that emitted this data.
                    params.add("hFGameId", currentGameId);
                    listener.onCallback(104, "log data", params);
                }
            }

            @Override
            public void onEnterGame(String gameRoleId) {
                if (listener != null) {
                    SsjjHaiWaiParams params = new SsjjHaiWaiParams();
                    params.add("hfGameRoleId", gameRoleId);
                    listener.onCallback(105, "enter game", params);
                }
            }

            @Override
            public void onGameStop(String data) {
                if (listener != null) {
                    listener.onCallback(106, "stop game", new SsjjHaiWaiParams());
                }
            }

            @Override
            public void onGamePause(String data) {
                if (listener != null) {
                    // Pause uses its own code 107, but the message text is the same as stop's, so
                    // callers should tell the two apart by code.
                    listener.onCallback(107, "stop game", new SsjjHaiWaiParams());
                }
            }

            @Override
            public void onGameError(String data) {
                if (listener != null) {
                    listener.onCallback(108, "game error", new SsjjHaiWaiParams());
                }
            }

            @Override
            public void onGameExit(String data) {
                // When data is a JSON object, hFGameId is added to it and the merged JSON is sent
                // under hFGameExitInfo; for example {"score":5} becomes
                // {"score":5,"hFGameId":"g1"}.
                if (data != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        jsonObject.put("hFGameId", currentGameId);
                        SsjjHaiWaiParams params = new SsjjHaiWaiParams();
                        params.add("hFGameExitInfo", jsonObject.toString());
                        if (listener != null) {
                            listener.onCallback(109, "onHFGameExit", params);
                        }
                        // Returns so that the listener receives code 109 only once when parsing
                        // succeeds.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when data is null or is not a JSON object; the listener still gets code
                // 109, but with empty params.
                if (listener != null) {
                    listener.onCallback(109, "onHFGameExit", new SsjjHaiWaiParams());
                }
            }

            @Override
            public void onOpenFailed(String msg) {
                if (listener != null) {
                    // The reason string given to onOpenFailed is dropped; the listener only sees
                    // "open failed" with code 1.
                    listener.onCallback(1, "open failed", new SsjjHaiWaiParams());
                }
            }
        });
    }

    /**
     * Returns the callback stored by the latest successful launch, or null if no launch has
     * resolved a link yet.
     */
    public static HFGameFunc.HFGameCallback getGameCallback() {
        return gameCallback;
    }

    /**
     * Reads hFGameId, hFGameChapter and hFGameMode from params; context must be an Activity,
     * because it is cast before launching.
     */
    private static void launchGame(final Context context, SsjjHaiWaiParams params, final HFGameFunc.HFGameCallback callback) {
        String gameId = params.get("hFGameId");
        String gameChapter = params.get("hFGameChapter");
        String gameMode = params.get("hFGameMode");

        // An empty id fails at once and leaves currentGameId and gameCallback unchanged.
        if (Ut.isStringEmpty(gameId)) {
            if (callback != null) {
                callback.onOpenFailed("hf gameId cannot be empty");
            }
            return;
        }
        // currentGameId is set before the lookup, so an unknown id still replaces it even though
        // the launch then fails.
        currentGameId = gameId;
        // For example, id "g1" with a chapter and a mode returns gameMap's "g1" entry's
        // buildLink(chapter, mode); an id missing from the map returns "".
        String gameUrl = resolveGameLink(gameId, gameChapter, gameMode);
        if (!Ut.isStringEmpty(gameUrl)) {
            // The callback is stored only when a link was found, so a failed open keeps the
            // previous game's callback.
            gameCallback = callback;
            // The map entry is known to exist here, because resolveGameLink returned a non-empty
            // link for this same id.
            GameLauncher.launch((Activity) context, gameUrl, gameMap.get(currentGameId).getLaunchInfo());
        } else {
            if (callback != null) {
                callback.onOpenFailed("hf game id does not exist");
            }
        }
    }

    /**
     * Returns "" for an empty or unknown id, which launchGame treats as "does not exist".
     */
    private static String resolveGameLink(String gameId, String chapterId, String gameMode) {
        if (!Ut.isStringEmpty(gameId) && gameMap.get(gameId) != null) {
            return gameMap.get(gameId).buildLink(chapterId, gameMode);
        }
        return "";
    }
}
