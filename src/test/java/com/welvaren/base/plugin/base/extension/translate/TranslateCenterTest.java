/*
 * Runs TranslateCenter against StubServer. It covers single-text and JSON-array translation, the
 * choice between the MS and Google endpoints through WelvarenLocalConfig.sTranslateType, and a
 * target language taken from the device locale unless one is given. Results come back as
 * "<language>: <text>". Failures are also posted to the ERROR_REPORT endpoint with a numeric code:
 * 106001 for single-text errors, 106003 for JSON-array errors, and 206002 or 206004 when the
 * server cannot be reached. Those reports are sent asynchronously, so the tests find them with
 * await.
 */
package com.welvaren.base.plugin.base.extension.translate;

import static com.welvaren.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvaren.TestSupport;
import com.welvaren.base.plugin.base.init.config.WelvarenLocalConfig;
import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrlConfig;
import com.welvaren.stub.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TranslateCenterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestSupport.Calls calls = new TestSupport.Calls();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The SDK signs requests with this client key. StubServer is given the same key so the
        // signatures match. refusedSignatureIsReported changes only the server's key.
        AppInfo.getInstance().setClientId("game-7");
        AppInfo.getInstance().setClientKey("key-7");
        StubServer.clientKey = "key-7";
        // These are static fields, so each test resets the type to ms. Tests that need Google set
        // it again.
        WelvarenLocalConfig.sTranslateType = "ms";
    }

    /**
     * Returns the first error report whose code parameter equals the number written as text, or
     * null if there is none. For example, 106003 is compared with "106003".
     */
    private static Map<String, String> report(int code) {
        return StubServer.received(StubServer.ERROR_REPORT).stream().filter(p -> String.valueOf(code).equals(p.get("code"))).findFirst().orElse(null);
    }

    private static boolean reported(int code) {
        return report(code) != null;
    }

    @Test
    public void translatesToDeviceLanguageAndUnescapes() throws Exception {
        TranslateCenter.getInstance().translate(context, "Hello <world> & \"you\"", calls);
        TestSupport.Call call = calls.next();
        assertEquals(0, call.code);
        // The callback text is unescaped, but the content sent (next line) is HTML-escaped: < > &
        // " become &lt; &gt; &amp; &quot;.
        assertEquals("en: Hello <world> & \"you\"", call.msg);
        assertEquals("Hello &lt;world&gt; &amp; &quot;you&quot;", StubServer.received(StubServer.TRANSLATE_MS).get(0).get("content"));
    }

    @Test
    public void givenTargetAndGoogleType() throws Exception {
        WelvarenLocalConfig.sTranslateType = "google";
        // The explicit target fr replaces the device language. Only the Google endpoint is called,
        // exactly once, and the apostrophe comes back unchanged.
        TranslateCenter.getInstance().translate(context, "", "fr", "it's", calls);
        assertEquals("fr: it's", calls.next().msg);
        assertEquals(1, StubServer.received(StubServer.TRANSLATE_GOOGLE).size());
    }

    /**
     * The qualifier sets the locale to Chinese (Taiwan). For Chinese the region stays in the
     * target, giving zh_TW, while English gave just en.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseDeviceKeepsRegion() throws Exception {
        TranslateCenter.getInstance().translate(context, "hi", calls);
        assertEquals("zh_TW: hi", calls.next().msg);
    }

    @Test
    public void translatesJsonArrayTexts() throws Exception {
        // Each array element keeps its id, and its text is replaced by the translation. "a<b"
        // comes back unescaped.
        TranslateCenter.getInstance().translateJson(context, "[{\"id\":1,\"text\":\"a<b\"},{\"id\":2,\"text\":\"c\"}]", calls);
        TestSupport.Call call = calls.next();
        assertEquals(0, call.code);
        JSONArray items = new JSONArray(call.msg);
        assertEquals(1, items.getJSONObject(0).getInt("id"));
        assertEquals("en: a<b", items.getJSONObject(0).getString("text"));
        assertEquals(2, items.getJSONObject(1).getInt("id"));
        assertEquals("en: c", items.getJSONObject(1).getString("text"));
    }

    @Test
    public void refusesEmptyContentAndNonArrayJson() throws Exception {
        // Empty content is refused with code 1 before any request is made.
        TranslateCenter.getInstance().translate(context, "", calls);
        TestSupport.Call call = calls.next();
        assertEquals(1, call.code);
        assertEquals("translate failed: input content is empty", call.msg);

        // A JSON object instead of an array gives "json format error". It is reported under
        // 106003, and nothing reaches the batch endpoint.
        TranslateCenter.getInstance().translateJson(context, "{\"text\":\"a\"}", calls);
        call = calls.next();
        assertEquals(1, call.code);
        assertEquals("json format error", call.msg);
        await(() -> reported(106003));
        assertTrue(StubServer.received(StubServer.TRANSLATE_BATCH).isEmpty());
    }

    @Test
    public void refusedSignatureIsReported() throws Exception {
        // The server now expects another key, so the signature made with key-7 is refused. The
        // single path reports 106001 and the batch path reports 106003, both with the same
        // callback message.
        StubServer.clientKey = "another-key";
        TranslateCenter.getInstance().translate(context, "hi", calls);
        TestSupport.Call call = calls.next();
        assertEquals(1, call.code);
        assertEquals("Translate failed: signature error", call.msg);
        await(() -> reported(106001));

        TranslateCenter.getInstance().translateJson(context, "[{\"text\":\"a\"}]", calls);
        assertEquals("Translate failed: signature error", calls.next().msg);
        await(() -> reported(106003));
    }

    @Test
    public void answerThatIsNotJsonIsAnException() throws Exception {
        // A path the server does not serve returns an answer that is not JSON. That gives the
        // parse-error prefix and is still reported under 106001.
        NetUrlConfig.sMsTranslateUrl = TestSupport.API + "/no/such/path";
        TranslateCenter.getInstance().translate(context, "hi", calls);
        TestSupport.Call call = calls.next();
        assertEquals(1, call.code);
        assertTrue(call.msg, call.msg.startsWith("Translate failed: parse json error:"));
        await(() -> reported(106001));
    }

    @Test
    public void serverDownIsReported() throws Exception {
        // Both endpoints now point at the address with no listener. The single path fails with the
        // server-error prefix and reports 206002, with the URL it tried and error_code -1. The
        // batch path reports 206004.
        NetUrlConfig.sMsTranslateUrl = TestSupport.DOWN + StubServer.TRANSLATE_MS;
        NetUrlConfig.sMsTranslateBatchUrl = TestSupport.DOWN + StubServer.TRANSLATE_BATCH;
        TranslateCenter.getInstance().translate(context, "hi", calls);
        TestSupport.Call call = calls.next();
        assertEquals(1, call.code);
        assertTrue(call.msg, call.msg.startsWith("Translate server error: "));
        await(() -> reported(206002));
        Map<String, String> report = report(206002);
        assertEquals(NetUrlConfig.sMsTranslateUrl, report.get("request_url"));
        assertEquals("-1", report.get("error_code"));

        TranslateCenter.getInstance().translateJson(context, "[{\"text\":\"a\"}]", calls);
        assertTrue(calls.next().msg.startsWith("Translate server error: "));
        await(() -> reported(206004));
    }
}
