/*
 * Robolectric tests drive BgpClientProxy.request against a local StubServer. They check the
 * callback's status and message, the URL that answered, and the error reports the stub records at
 * its APM path. setUp starts the server, points the proxy's log URL at that path, and sets the
 * same sign key on stub and adapter. Each test saves host info or sets BgpParam flags, waits up to
 * 20 s for one callback, and compares the reported codes in order.
 */
package com.lanvelor.common.bgp2.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welvaren.TestSupport;
import com.welvaren.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BgpClientProxyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BgpClientProxy proxy;

    /**
     * Captures the callback's arguments and the thread it ran on, so the async test can compare
     * threads.
     */
    private static class Result {
        int status;
        String msg;
        BgpResponse response;
        Thread thread;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Error reports go to the stub's APM endpoint, which is where reportedCodes reads them
        // back.
        BgpClientProxy.LOG_URL = TestSupport.API + StubServer.APM + "test-key";
        StubServer.bgpSignKey = "sign-7";
        // The stub's duration, 5400, is the value the first test later expects to see cached under
        // "d".
        StubServer.dcDuration = 5400;
        // The adapter below gets the same sign key as the stub and uid "u100", which the first
        // test checks on a report.
        proxy = new BgpClientProxy(context, true);
        ((BgpAdapterImpl) proxy.adapter).signKey = "sign-7";
        ((BgpAdapterImpl) proxy.adapter).uid = "u100";
    }

    /**
     * Each test starts from this param: the given URL and the single query parameter q=1. The
     * tests set any flags they need afterwards.
     */
    private static BgpParam param(String url) {
        BgpParam param = new BgpParam();
        param.url = url;
        param.params = new HashMap<String, String>();
        param.params.put("q", "1");
        return param;
    }

    private Result request(BgpParam param, IBgpRequest request) throws Exception {
        // The queue carries the result from the callback's thread to the test thread. poll returns
        // null after 20 s, so a missing callback fails the assertion instead of hanging the test.
        BlockingQueue<Result> results = new LinkedBlockingQueue<>();
        proxy.request(param, (status, msg, response) -> {
            Result result = new Result();
            result.status = status;
            result.msg = msg;
            result.response = response;
            result.thread = Thread.currentThread();
            results.add(result);
        }, request);
        Result result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer in 20 s", result);
        return result;
    }

    /**
     * Reads the "code" field of every report the stub received, in arrival order.
     */
    private static List<String> reportedCodes() {
        List<String> codes = new ArrayList<>();
        for (Map<String, String> report : StubServer.received(StubServer.APM))
            codes.add(report.get("code"));
        return codes;
    }

    @Test
    public void chainEndsOnReserveHostAndCachesIt() throws Exception {
        HostInfo hostInfo = new HostInfo();
        hostInfo.mainHost = "127.0.0.2";
        hostInfo.bgpHost = "127.0.0.3";
        hostInfo.routerUrls = Arrays.asList("http://127.0.0.6/router", "http://127.0.0.4/router");
        proxy.saveHostInfo(hostInfo);
        StubServer.reserveHosts.put("127.0.0.2", Arrays.asList("127.0.0.5"));

        BgpParam param = param("http://127.0.0.2" + StubServer.BGP_API);
        // The chained assignment turns on cache use, the BGP host, the router lookup and HTTPDNS
        // in one line.
        param.useCacheHost = param.requestBgpHost = param.requestRouter = param.useHttpDns = true;
        Result result = request(param, new RequestDefault());
        assertEquals(1, result.status);
        assertTrue(result.response.requestUrl, result.response.requestUrl.startsWith("http://127.0.0.5" + StubServer.BGP_API));
        assertEquals("127.0.0.5", new JSONObject(result.response.data).getJSONObject("data").getString("host"));

        // main host, bgp host, the router that is down and its HTTPDNS retry, one trace id
        assertEquals(Arrays.asList("1113", "1114", "1115", "1116"), reportedCodes());
        List<Map<String, String>> reports = StubServer.received(StubServer.APM);
        // code_msg is JSON text. The first two reports name the main and BGP domains and share one
        // trace_id.
        JSONObject l0 = new JSONObject(reports.get(0).get("code_msg"));
        JSONObject l1 = new JSONObject(reports.get(1).get("code_msg"));
        assertEquals("127.0.0.2", l0.getString("main_domain"));
        assertEquals("127.0.0.3", l1.getString("r_domain"));
        assertEquals(l0.getString("trace_id"), l1.getString("trace_id"));
        assertEquals("u100", reports.get(0).get("uid"));

        // The cache lives in the "bgp2_cache_host" preferences, keyed by main host. Its JSON value
        // holds the reserve host under "b" and the stub's 5400 under "d".
        JSONObject cached = new JSONObject(context.getSharedPreferences("bgp2_cache_host", Context.MODE_PRIVATE).getString("127.0.0.2", ""));
        assertEquals("127.0.0.5", cached.getString("b"));
        assertEquals(5400, cached.getLong("d"));

        // The router call count is noted first, so the second request can be shown to add no
        // router calls.
        int routerCalls = StubServer.received(StubServer.ROUTER).size();
        BgpParam cachedParam = param("http://127.0.0.2" + StubServer.BGP_API);
        cachedParam.useCacheHost = true;
        // With only useCacheHost set, the request goes straight to 127.0.0.5. The report count
        // stays at 4 and the router count stays the same, so the answer came from the cache.
        result = request(cachedParam, new RequestDefault());
        assertEquals(1, result.status);
        assertTrue(result.response.requestUrl.startsWith("http://127.0.0.5"));
        assertEquals(4, reportedCodes().size());
        assertEquals(routerCalls, StubServer.received(StubServer.ROUTER).size());
    }

    @Test
    public void routersWithEmptyListsEndInMinus2() throws Exception {
        HostInfo hostInfo = new HostInfo();
        hostInfo.mainHost = "127.0.0.7";
        // Both routers, one http and one https, are expected to fail. Each adds one 1117 report
        // after the single 1113.
        hostInfo.routerUrls = Arrays.asList("http://127.0.0.4/router", "https://127.0.0.5/router");
        proxy.saveHostInfo(hostInfo);

        BgpParam param = param("http://127.0.0.7" + StubServer.BGP_API);
        param.requestBgpHost = param.requestRouter = true;
        Result result = request(param, new RequestDefault());
        // When every router fails, the callback gets -2 and the fixed message below.
        assertEquals(-2, result.status);
        assertEquals("request all router url err", result.msg);
        assertEquals(Arrays.asList("1113", "1117", "1117"), reportedCodes());
    }

    @Test
    public void withoutNetworkRetriesSameUrl() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network tells the proxy there is no connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<Long> attempts = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        // The wrapper records the time and URL of each attempt, then delegates to RequestDefault,
        // so the requests go out exactly as before.
        IBgpRequest recording = (url, bgpParam, back) -> {
            attempts.add(System.currentTimeMillis());
            urls.add(url);
            new RequestDefault().doRequest(url, bgpParam, back);
        };

        BgpParam param = param("http://127.0.0.8" + StubServer.BGP_API);
        param.requestBgpHost = param.requestRouter = true;
        // retryCount 2 means one first try plus two retries, three attempts in all, 300 ms apart.
        param.retryCount = 2;
        param.retryDelay = 300;
        Result result = request(param, recording);
        assertEquals(-1, result.status);
        assertEquals(3, attempts.size());
        // Without a network the proxy retries the same URL; it never moves on to a BGP host or a
        // router.
        assertEquals(1, urls.stream().distinct().count());
        // The 290 ms threshold leaves 10 ms of slack under the 300 ms delay for timer granularity.
        assertTrue(attempts.get(1) - attempts.get(0) >= 290);
        assertTrue(attempts.get(2) - attempts.get(1) >= 290);
        assertEquals(Arrays.asList("1121"), reportedCodes());
    }

    @Test
    public void asyncRequestAnswersFromExecutor() throws Exception {
        BgpParam param = param("http://127.0.0.5" + StubServer.BGP_API);
        // async makes the proxy answer from its executor, so the callback thread must differ from
        // the test thread.
        param.async = true;
        Result result = request(param, new RequestDefault());
        assertEquals(1, result.status);
        assertNotEquals(Thread.currentThread(), result.thread);
    }
}
