/*
 * Shared helpers for the Robolectric tests. startServer brings up StubServer on loopback
 * addresses, empties its record of received requests, and points the static NetUrlConfig endpoints
 * at it, so the SDK's requests reach it. await polls a condition until it holds or ten seconds
 * pass. Calls gathers listener callbacks into a queue that a test drains in arrival order with
 * next.
 */
package com.welvaren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.welvaren.base.plugin.base.init.net.NetUrlConfig;
import com.welvaren.net.SsjjHaiWaiListener;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.stub.StubServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server, points the SDK at it, and waits for asynchronous results. */
public class TestSupport {
    /**
     * The URL has no port, so requests use the HTTP default port 80.
     */
    public static final String API = "http://127.0.0.1";
    /** Nothing listens there: a host that is down. */
    public static final String DOWN = "http://127.0.0.2";

    public static void startServer() throws Exception {
        StubServer.start("127.0.0.1", "127.0.0.4", "127.0.0.5");
        // This empties the per-path request lists, so received() shows only what the current test
        // sent.
        StubServer.clearReceived();
        // Each endpoint is API plus the StubServer path. A test that wants a failure overwrites
        // one of these fields after this call, and the next startServer sets it back.
        NetUrlConfig.sGetHFGameInfoUrl = API + StubServer.HF_GAME_INFO;
        NetUrlConfig.sMsTranslateUrl = API + StubServer.TRANSLATE_MS;
        NetUrlConfig.sGoogleTranslateUrl = API + StubServer.TRANSLATE_GOOGLE;
        NetUrlConfig.sMsTranslateBatchUrl = API + StubServer.TRANSLATE_BATCH;
        NetUrlConfig.sErrorReportUrl = API + StubServer.ERROR_REPORT;
    }

    /**
     * The condition is checked before the first sleep, so one that already holds returns at once.
     * Otherwise it is checked up to 200 times, 50 ms apart: 200 × 50 ms = 10 s, not counting the
     * time the checks take. After that the test fails.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }

    /** A listener that keeps each callback until the test takes it. */
    public static class Calls implements SsjjHaiWaiListener {
        /**
         * Callbacks may come on SDK threads. The queue is unbounded, so add never blocks the
         * caller.
         */
        private final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();

        @Override
        public void onCallback(int code, String msg, SsjjHaiWaiParams params) {
            calls.add(new Call(code, msg, params));
        }

        /**
         * poll returns null when 10 s pass without a callback. The assertion turns that into a
         * test failure, so callers never receive a null Call.
         */
        public Call next() throws InterruptedException {
            Call call = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback in 10 s", call);
            return call;
        }
    }

    /**
     * Holds the three callback arguments exactly as they were delivered.
     */
    public static class Call {
        public final int code;
        public final String msg;
        public final SsjjHaiWaiParams params;

        Call(int code, String msg, SsjjHaiWaiParams params) {
            this.code = code;
            this.msg = msg;
            this.params = params;
        }
    }
}
