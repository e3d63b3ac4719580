/*
 * Sets up the BGP example, saves one set of hosts, sends one request with level=7 and waits up to
 * 30 seconds for its callback. Static fields on StubServer and BgpClientProxy are set first, so
 * every later request in the same process uses them. The callback prints the status, message,
 * requested URL and body, then releases the latch. After the wait, the method prints how many
 * entries StubServer.received holds for the APM path.
 */
package com.lanvelor.common.bgp2.flow;

import android.content.Context;

import com.welvaren.stub.StubServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example's BGP part; it lives in the BGP package because those classes are package-private.
 * The main host (127.0.0.2) and bgp host (127.0.0.3) are down; the router on 127.0.0.4 names the
 * reserve host 127.0.0.5.
 */
public class BgpExample {
    public static void run(Context context) throws Exception {
        BgpClientProxy.LOG_URL = "http://127.0.0.1" + StubServer.APM + "example-app-key";
        StubServer.bgpSignKey = "example-sign-key";
        StubServer.reserveHosts.put("127.0.0.2", Arrays.asList("127.0.0.5"));

        BgpClientProxy proxy = new BgpClientProxy(context, false);
        // The cast only works while the proxy's adapter is a BgpAdapterImpl; any other type throws
        // ClassCastException here. The sign key is set to the same string as StubServer.bgpSignKey
        // above.
        BgpAdapterImpl adapter = (BgpAdapterImpl) proxy.adapter;
        adapter.signKey = "example-sign-key";
        adapter.uid = "player-42";

        HostInfo hostInfo = new HostInfo();
        hostInfo.mainHost = "127.0.0.2";
        hostInfo.bgpHost = "127.0.0.3";
        hostInfo.routerUrls = Arrays.asList("http://127.0.0.4/router");
        proxy.saveHostInfo(hostInfo);

        BgpParam param = new BgpParam();
        param.url = "http://127.0.0.2" + StubServer.BGP_API;
        // All four fallback flags are on. method stays "GET" and retryCount stays 0, because those
        // are the BgpParam defaults.
        param.useCacheHost = param.requestBgpHost = param.requestRouter = param.useHttpDns = true;
        param.params = new HashMap<String, String>();
        param.params.put("level", "7");

        final CountDownLatch done = new CountDownLatch(1);
        proxy.request(param, new BgpBack() {
            @Override
            public void onBack(int status, String msg, BgpResponse response) {
                System.out.println("[bgp] status=" + status + " msg=" + msg + " url=" + response.requestUrl + " data=" + response.data);
                done.countDown();
            }
        }, new RequestDefault());
        // The result of await is ignored. If no callback comes within 30 seconds, the method goes
        // on and prints the APM count anyway.
        done.await(30, TimeUnit.SECONDS);
        System.out.println("[bgp] error reports received by the APM path: " + StubServer.received(StubServer.APM).size());
    }
}
