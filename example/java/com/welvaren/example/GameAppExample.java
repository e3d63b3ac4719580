/*
 * A Robolectric test that drives the SDK features one after another in one method and prints what
 * each returns. Each SDK callback goes through printer, which prints it and releases one permit on
 * a shared semaphore. awaitAnswers then takes as many permits as answers are expected, so a step
 * normally finishes before the next begins. The server is started and the static URLs and keys
 * point at it before any feature runs. Store payments and TikTok events report through Android
 * logs rather than callbacks, so their output is read from Robolectric's ShadowLog by tag.
 */
package com.welvaren.example;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvelor.common.bgp2.flow.BgpExample;
import com.welvaren.base.plugin.base.extension.hf.HFGameActivity;
import com.welvaren.base.plugin.base.extension.hf.HFGameCenter;
import com.welvaren.base.plugin.base.extension.hf.webview.HFGameFunc;
import com.welvaren.base.plugin.base.extension.translate.TranslateCenter;
import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrlConfig;
import com.welvaren.net.SsjjHaiWaiListener;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.stub.StubServer;
import com.welvaren.third.af.AppsFlyerEntry;
import com.welvaren.third.model.EventParams;
import com.welvaren.third.model.PayParams;
import com.welvaren.third.onestore.core.OneStorePurchaseImpl;
import com.welvaren.third.samsung.core.SamsungPurchaseImpl;
import com.welvaren.third.tiktok.core.TikTokEventImpl;
import com.welvaren.utils.data.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a game app against the stand-in server: calls every job of the SDK once and prints what
 * comes back. Run with: mvn -q test-compile exec:exec@example (as root: the server uses ports 80
 * and 443).
 */
@RunWith(RobolectricTestRunner.class)
public class GameAppExample {
    /**
     * Starts with no permits. Each callback adds one, so the permit count is the number of answers
     * that no awaitAnswers call has taken yet.
     */
    private final Semaphore answers = new Semaphore(0);

    /** Prints each callback under a name and counts it. */
    private SsjjHaiWaiListener printer(final String job) {
        return new SsjjHaiWaiListener() {
            @Override
            public void onCallback(int code, String msg, SsjjHaiWaiParams params) {
                System.out.println("[" + job + "] code=" + code + " msg=" + msg + " params=" + params);
                answers.release();
            }
        };
    }

    private void awaitAnswers(int count) throws InterruptedException {
        // The boolean from tryAcquire is discarded. On a timeout it takes no permits and the test
        // simply moves on. An answer that arrives late then leaves its permit for the next wait,
        // so later counts can drift.
        answers.tryAcquire(count, 15, TimeUnit.SECONDS);
    }

    private static void printLogs(String job, String tag) {
        // Only messages logged during this Robolectric run under exactly this tag are printed. A
        // tag that matches nothing prints nothing.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            System.out.println("[" + job + "] " + item.msg);
    }

    @Test
    public void runEveryJob() throws Exception {
        // The server starts before any other setup, so it is listening before any step below sends
        // a request.
        StubServer.start("127.0.0.1", "127.0.0.4", "127.0.0.5");
        String api = "http://127.0.0.1";
        NetUrlConfig.sMsTranslateUrl = api + StubServer.TRANSLATE_MS;
        NetUrlConfig.sGoogleTranslateUrl = api + StubServer.TRANSLATE_GOOGLE;
        NetUrlConfig.sMsTranslateBatchUrl = api + StubServer.TRANSLATE_BATCH;
        NetUrlConfig.sGetHFGameInfoUrl = api + StubServer.HF_GAME_INFO;
        NetUrlConfig.sErrorReportUrl = api + StubServer.ERROR_REPORT;
        AppInfo.getInstance().setClientId("example-game");
        AppInfo.getInstance().setClientKey("example-client-key");
        // Given the same value as the client key set on AppInfo just above.
        StubServer.clientKey = "example-client-key";
        UserInfo.getInstance().uid = "player-42";
        // setup() takes the activity through create, start and resume. The SDK calls below get a
        // live Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 1, 2: translation
        TranslateCenter.getInstance().translate(activity, "", "de", "Press <Start> & \"go\"", printer("translate"));
        awaitAnswers(1);
        TranslateCenter.getInstance().translateJson(activity, "[{\"id\":\"quest\",\"text\":\"Find the <key>\"},{\"id\":\"hint\",\"text\":\"Look behind the door\"}]", printer("translateJson"));
        awaitAnswers(1);
        // Empty text still counts as one expected callback. If none comes, this wait times out
        // after 15 seconds.
        TranslateCenter.getInstance().translate(activity, "", printer("translate empty"));
        awaitAnswers(1);

        // 3, 4: H5 game list, then one game opened and its page's events relayed
        HFGameCenter.fetchGameInfo(activity, printer("hf game list"));
        awaitAnswers(1);
        Thread.sleep(200);
        SsjjHaiWaiParams open = new SsjjHaiWaiParams();
        open.add("hFGameId", "1001");
        open.add("hFGameChapter", "2");
        HFGameCenter.open(activity, open, printer("hf game"));
        // Robolectric records the started Intent instead of launching it. The game screen is
        // therefore built from that Intent by hand, which runs HFGameActivity.onCreate.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HFGameActivity screen = Robolectric.buildActivity(HFGameActivity.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // HFGameActivity sets the WebView as its content view, so it is the first child of
        // android.R.id.content. Its shadow exposes the last URL loaded and the registered
        // JavaScript interfaces.
        ShadowWebView webView = shadowOf((WebView) content.getChildAt(0));
        System.out.println("[hf game] screen loaded " + webView.getLastLoadedUrl());
        // Calling the bridge methods directly acts like the page calling them. Each one forwards
        // to whatever callback HFGameCenter returns at that moment.
        HFGameFunc page = (HFGameFunc) webView.getJavascriptInterface(HFGameFunc.NAME);
        page.onLoadResStart("begin");
        page.onEnterGame("role-3");
        page.onGameExit("{\"score\":120}");
        // Three bridge calls were made above, so three answers are awaited.
        awaitAnswers(3);

        // 5, 6: store payments, answered unpaid by the billing stand-in
        PayParams payParams = new PayParams();
        payParams.setProductId("gems_500");
        payParams.setUid("player-42");
        payParams.setToken("session-token");
        payParams.setRoleId("role-3");
        payParams.setServerId("s2");
        payParams.setCallbackInfo("order-77");
        OneStorePurchaseImpl oneStore = new OneStorePurchaseImpl();
        oneStore.setOrderUrl(api + StubServer.ORDER_ONESTORE);
        oneStore.setPayListener(activity);
        oneStore.pay(activity, payParams);
        SamsungPurchaseImpl samsung = new SamsungPurchaseImpl();
        samsung.setOrderUrl(api + StubServer.ORDER_SAMSUNG);
        samsung.setPayListener(activity);
        samsung.pay(activity, payParams);
        // No callback is awaited for the two payments. Their outcome is shown through the log tag
        // and the count of posted orders.
        printLogs("store", "FNThirdSdkStub");
        // Adds up the requests StubServer.received holds for both order paths.
        System.out.println("[store] orders posted: " + (StubServer.received(StubServer.ORDER_ONESTORE).size() + StubServer.received(StubServer.ORDER_SAMSUNG).size()));

        // 7: TikTok events
        TikTokEventImpl tikTok = new TikTokEventImpl();
        System.out.println("[tiktok] hasLib=" + tikTok.hasLib() + " init=" + tikTok.init(activity, null, null));
        EventParams eventParams = new EventParams();
        eventParams.add("level", "7");
        tikTok.logEvent(activity, "Finish_Guide", eventParams);
        tikTok.logEvent(activity, "boss_defeated", eventParams);
        AppsFlyerEntry.getInstance().setAppsflyerCurrencyCode("KRW");
        tikTok.logPurchaseEvent(activity, "3300", "order-77");
        tikTok.login();
        tikTok.logInstall();
        tikTok.logLaunch();
        tikTok.logCreateRole("role-3", "Mira");
        tikTok.logRegister();
        tikTok.setCustomerUserIdentify("player-42", "Mira", "", "");
        tikTok.logout();
        printLogs("tiktok", "TikTokStub");

        // 8: one request through the BGP fallback chain
        BgpExample.run(activity);
    }
}
