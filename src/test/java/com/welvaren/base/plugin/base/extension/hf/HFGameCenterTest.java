/*
 * Runs HFGameCenter against StubServer. fetchGameInfo loads the game list for the uid held in
 * UserInfo. open then starts HFGameActivity, whose WebView loads the game URL. Calls the page
 * makes on the JavaScript interface come back as listener callbacks with codes 101 to 109. Every
 * result, from fetch, open or the page, arrives through the same Calls queue, so each test reads
 * them in the order they were sent.
 */
package com.welvaren.base.plugin.base.extension.hf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvaren.TestSupport;
import com.welvaren.base.plugin.base.extension.hf.webview.HFGameFunc;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.utils.data.user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HFGameCenterTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * queue.
     */
    private final TestSupport.Calls calls = new TestSupport.Calls();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The uid is set on the UserInfo singleton before fetching, because that is the value
     * fetchGameInfo sends. An empty uid gives the failure checked below.
     */
    private void fetch(String uid) throws Exception {
        UserInfo.getInstance().uid = uid;
        HFGameCenter.fetchGameInfo(activity, calls);
    }

    /**
     * These are the keys open reads. The chapter and mode values turn up as the chapter= and mode=
     * query parameters of the loaded URL.
     */
    private static SsjjHaiWaiParams params(String id, String chapter, String mode) {
        SsjjHaiWaiParams params = new SsjjHaiWaiParams();
        params.add("hFGameId", id);
        params.add("hFGameChapter", chapter);
        params.add("hFGameMode", mode);
        return params;
    }

    @Test
    public void fetchesGameListForUser() throws Exception {
        fetch("u100");
        TestSupport.Call call = calls.next();
        assertEquals(0, call.code);
        // The game list comes back as a JSON array string under hFGameInfo. For u100 it has two
        // entries, and the first has game_id 1001.
        JSONArray games = new JSONArray(call.params.get("hFGameInfo"));
        assertEquals(2, games.length());
        assertEquals("1001", games.getJSONObject(0).getString("game_id"));

        // With an empty uid the callback has code 1. The message contains a full-width colon, and
        // it has to match character for character.
        fetch("");
        call = calls.next();
        assertEquals(1, call.code);
        assertEquals("get hf game info failed：uid is empty", call.msg);
    }

    @Test
    public void opensGameAndRelaysPageEvents() throws Exception {
        fetch("u100");
        calls.next();
        // Without this wait, open can find no entry for 1002 and answer "open failed", as in the
        // last test.
        Thread.sleep(200); // the game map is filled right after the listener is told

        HFGameCenter.open(activity, params("1002", "3", "hard"), calls);
        // Robolectric records the started intent instead of launching anything, so the test builds
        // HFGameActivity from that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HFGameActivity screen = Robolectric.buildActivity(HFGameActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The game's WebView is the first child of the content view.
        ShadowWebView shadow = shadowOf((WebView) content.getChildAt(0));
        // The URL is the game's page, then lang=en (the device language in this run), then the
        // chapter and mode taken from params.
        assertEquals("https://h5.example/games/drift/index.html?lang=en&chapter=3&mode=hard", shadow.getLastLoadedUrl());

        // The test calls the Java object registered under HFGameFunc.NAME directly; no JavaScript
        // runs. Ten calls are made, and the loop proves each one maps in order to codes 101 to
        // 109: res start, res finish, res error, log data, enter game, stop, pause, game error,
        // exit. The second exit gives a second 109.
        HFGameFunc page = (HFGameFunc) shadow.getJavascriptInterface(HFGameFunc.NAME);
        page.onLoadResStart("s");
        page.onLoadResFinish("s");
        page.onLoadResError("e1", "missing");
        page.onLogData("level=2");
        page.onEnterGame("r9");
        page.onGameStop("");
        page.onGamePause("");
        page.onGameError("");
        page.onGameExit("{\"score\":12}");
        page.onGameExit("bye");
        // Checks run in arrival order. For 104, the game id comes from the open params, not from
        // the "level=2" argument. For 109, the page's JSON has hFGameId 1002 merged into it.
        for (int code = 101; code <= 109; code++) {
            TestSupport.Call call = calls.next();
            assertEquals(code, call.code);
            if (code == 103)
                assertEquals("missing", call.params.get("hFGameErrorMsg"));
            if (code == 104)
                assertEquals("1002", call.params.get("hFGameId"));
            if (code == 105)
                assertEquals("r9", call.params.get("hfGameRoleId"));
            if (code == 109) {
                JSONObject exit = new JSONObject(call.params.get("hFGameExitInfo"));
                assertEquals(12, exit.getInt("score"));
                assertEquals("1002", exit.getString("hFGameId"));
            }
        }
        // "bye" is not JSON, so the second exit carries no hFGameExitInfo at all.
        TestSupport.Call call = calls.next();
        assertEquals(109, call.code);
        assertNull(call.params.get("hFGameExitInfo"));
    }

    @Test
    public void unknownOrEmptyIdFailsToOpen() throws Exception {
        // No fetch runs in this test. Both the unknown id 9999 and the empty id fail with the same
        // code and message.
        for (String id : new String[]{"9999", ""}) {
            HFGameCenter.open(activity, params(id, "", ""), calls);
            TestSupport.Call call = calls.next();
            assertEquals(1, call.code);
            assertEquals("open failed", call.msg);
        }
        // Neither failed open started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
