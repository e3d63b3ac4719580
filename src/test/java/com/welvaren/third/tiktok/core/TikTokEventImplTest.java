/*
 * Tests TikTokEventImpl by reading the lines the TikTok SDK class writes under the TikTokStub log
 * tag. These cover init settings, each "track <event> <json>" call, identify and logout. Every
 * helper reads ShadowLog again, so a check sees everything logged up to that point, oldest first.
 */
package com.welvaren.third.tiktok.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvaren.third.af.AppsFlyerEntry;
import com.welvaren.third.model.EventParams;
import com.welvaren.utils.Ut;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TikTokEventImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates the instance anew for each test method.
     */
    private final TikTokEventImpl tikTok = new TikTokEventImpl();

    /** What the TikTok stand-in logged, oldest first. */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("TikTokStub").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Reads only the newest line, so it must run straight after the call being checked. For
     * example, "track Purchase {...}" is checked for the Purchase prefix and the rest is parsed as
     * JSON.
     */
    private static JSONObject lastTracked(String name) throws Exception {
        List<String> logs = logged();
        String last = logs.get(logs.size() - 1);
        assertTrue(last, last.startsWith("track " + name + " "));
        return new JSONObject(last.substring(("track " + name + " ").length()));
    }

    @Test
    public void initUsesPackageNameResourceAndDebugSetting() {
        // init accepts null for both of its last arguments and returns true. It logs the package
        // name as appId and debug=false, then startTrack.
        assertTrue(tikTok.init(context, null, null));
        assertEquals("initializeSdk appId=" + context.getPackageName() + " ttAppId=YOUR_TIKTOK_APP_ID logLevel=INFO debug=false", logged().get(0));
        assertEquals("startTrack", logged().get(1));

        // The debug mode is global state in Ut. The finally block puts it back even if init
        // throws, so later tests see false.
        Ut.setOpenThirdEventSdkDebugMode(true);
        try {
            assertTrue(tikTok.init(context, null, null));
        } finally {
            Ut.setOpenThirdEventSdkDebugMode(false);
        }
        // Index 2 is the second init's initializeSdk line. Only its ending is checked.
        assertTrue(logged().get(2).endsWith("debug=true"));
    }

    @Test
    public void finishGuideBecomesTutorialOtherEventsKeepAllValues() throws Exception {
        // Both spellings become CompleteTutorial, and both null and empty params are accepted.
        tikTok.logEvent(context, "Finish_Guide", null);
        lastTracked("CompleteTutorial");
        tikTok.logEvent(context, "finishguide", new EventParams());
        lastTracked("CompleteTutorial");

        // Values added with add and with addExtra both end up in the tracked properties.
        EventParams params = new EventParams();
        params.add("level", "5");
        params.addExtra("zone", "eu");
        tikTok.logEvent(context, "level_up", params);
        JSONObject properties = lastTracked("level_up");
        assertEquals("5", properties.getString("level"));
        assertEquals("eu", properties.getString("zone"));
    }

    @Test
    public void purchaseInGameCurrencyOrUsd() throws Exception {
        // The currency comes from AppsFlyerEntry in upper case, so krw becomes KRW. The price
        // string 4.99 becomes a number, and contents holds one item with quantity 1.
        AppsFlyerEntry.getInstance().setAppsflyerCurrencyCode("krw");
        tikTok.logPurchaseEvent(context, "4.99", "o1");
        JSONObject purchase = lastTracked("Purchase");
        assertEquals("KRW", purchase.getString("currency"));
        assertEquals(4.99, purchase.getDouble("value"), 0.0001);
        assertEquals("o1", purchase.getString("order"));
        assertEquals(1, purchase.getJSONArray("contents").length());
        assertEquals(1, purchase.getJSONArray("contents").getJSONObject(0).getInt("quantity"));

        // An unrecognised code such as xyz falls back to USD.
        AppsFlyerEntry.getInstance().setAppsflyerCurrencyCode("xyz");
        tikTok.logPurchaseEvent(context, "1", "o2");
        assertEquals("USD", lastTracked("Purchase").getString("currency"));

        // A price that is not a number, such as "abc", logs nothing at all.
        int before = logged().size();
        tikTok.logPurchaseEvent(context, "abc", "o3");
        assertEquals(before, logged().size());
    }

    @Test
    public void accountEventsAndIdentify() throws Exception {
        assertTrue(tikTok.hasLib());
        tikTok.login();
        lastTracked("Login");
        tikTok.logInstall();
        lastTracked("InstallApp");
        tikTok.logLaunch();
        lastTracked("LaunchApp");
        tikTok.logRegister();
        lastTracked("Registration");
        tikTok.logCreateRole("r1", "Ann");
        assertEquals("Ann", lastTracked("CreateRole").getString("role_name"));

        // identify is preceded by a logout line. The empty userName and the null phone both appear
        // as "uk", and the email is passed on unchanged.
        tikTok.setCustomerUserIdentify("id1", "", null, "a@b.c");
        List<String> logs = logged();
        assertEquals("logout", logs.get(logs.size() - 2));
        assertEquals("identify externalId=id1 userName=uk phone=uk email=a@b.c", logs.get(logs.size() - 1));
        tikTok.logout();
        assertEquals("logout", logged().get(logged().size() - 1));
    }
}
