/*
 * Sends one API request through a chain of fallbacks and reports each failed stage to a log
 * endpoint. request() picks the URL, possibly using a cached substitute host, and requestAttempt()
 * sends it. If that fails while the network is up, the bgpHost step runs next, then the router
 * step. The router step asks router URLs for reserve hosts, speed-tests them, and re-sends the
 * request to the first host that answers. Successful requests on a substituted host are cached per
 * main host in static maps and local storage, and later calls read that cache. Every stage reports
 * its result through BgpBack callbacks, where status 1 is success and -2 is treated as final.
 */
package com.lanvelor.common.bgp2.flow;

import android.content.Context;

import com.lanvelor.common.bgp2.utils.LogUtil;
import com.lanvelor.common.bgp2.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds per-instance request state (bgpRequest, routerReady, dcDuration, errorInfo) next to static
 * caches that are shared by every instance.
 */
public class BgpClientProxy {

    /**
     * Replaced on each request() call and used by sendRequest() for every stage of that call's
     * chain; log uploads, router calls and speed probes use a new RequestDefault instead.
     */
    private IBgpRequest bgpRequest;

    /**
     * Gives access to the platform: host parsing, JSON, local storage, async and delayed
     * execution, HTTPDNS, signing and network state.
     */
    BgpAdapter adapter;

    /**
     * Reset at the start of each speed test and set by the first successful probe, so any later
     * probe results only count toward completion.
     */
    volatile boolean routerReady = false;
    /**
     * Read from the speed-test response and copied into cache entries by saveCacheHost(); -1 means
     * no duration has been set since the last removeCacheHost().
     */
    volatile long dcDuration = -1;
    /**
     * Fields of the most recent L0 report, merged into each later non-L0 report on this instance
     * until another L0 report replaces them.
     */
    private HashMap<String, String> errorInfo;

    /**
     * Per-main-host configuration added with saveHostInfo(); a host with no entry gets a bare
     * HostInfo in request().
     */
    private static final Map<String, HostInfo> hostInfoCache = new HashMap<String, HostInfo>();
    /**
     * Router URLs used when a host's HostInfo has no routerUrls of its own.
     */
    public static final List<String> GLOBAL_ROURERS = new ArrayList<String>();
    /**
     * Target of error uploads; reportError() falls back to the fixed URL when this is null or
     * empty.
     */
    public static String LOG_URL="https://apm.example/api/apm/YOUR_APP_KEY";
    /**
     * In-memory copy of the persisted main-host to substitute-host entries, filled lazily by
     * getCacheHost().
     */
    private static final Map<String, CacheHostEntry> cacheHostEntries = new HashMap<String, CacheHostEntry>();

    /**
     * Error codes that go into reports, one per failure point in the chain; getErrMsg() maps each
     * to its constant name.
     */
    public static final int AppErr_L0_api_res = 1113;
    public static final int AppErr_L1_api_res = 1114;
    public static final int AppErr_L2_router_res = 1115;
    public static final int AppErr_L3_router_httpdns = 1116;
    public static final int AppErr_L23_routerList_null = 1117;
    public static final int AppErr_L3_router_check1 = 1118;
    public static final int AppErr_L3_routerList_check = 1119;
    public static final int AppErr_L3_api_res = 1120;
    public static final int AppErr_L0T3_api_res = 1121;

    /**
     * Filled by the static block below with the name of each error code.
     */
    private static final HashMap<Integer, String> errMsgMap=new HashMap<Integer, String>();
    /**
     * The Context and debug flag go only to the BgpAdapterImpl; every platform call goes through
     * that adapter.
     */
    BgpClientProxy(Context ctx, boolean debug) {
        adapter = new BgpAdapterImpl(ctx, debug);
    }

    private String mapToJson(HashMap hashMap) {
        return adapter.mapToJsonStr(hashMap);
    }

    /**
     * Returns the same map it was given, after adding each app and device key that has a non-empty
     * value, or null for a null map.
     */
    private Map<String, String> addCommonParams(Map<String, String> uploadMap) {
        if (uploadMap == null) {
            return null;
        }

        //应用信息
        addFnInfo(uploadMap, "fngid");
        addFnInfo(uploadMap, "fnpid");
        addFnInfo(uploadMap, "cid");
        addFnInfo(uploadMap, "aid");
        addFnInfo(uploadMap, "oid");
        addFnInfo(uploadMap, "rid");

        //手机信息，设备信息等
        addFnInfo(uploadMap, "deviceId");
        addFnInfo(uploadMap, "deviceName");
        addFnInfo(uploadMap, "deviceType");
        addFnInfo(uploadMap, "appVersion");
        addFnInfo(uploadMap, "sdkVersion");
        addFnInfo(uploadMap, "operatorName");
        addFnInfo(uploadMap, "screen");
        addFnInfo(uploadMap, "wn");
        addFnInfo(uploadMap, "ip");
        addFnInfo(uploadMap, "packageName");
        addFnInfo(uploadMap, "os");
        addFnInfo(uploadMap, "osId");
        addFnInfo(uploadMap, "ostype");
        addFnInfo(uploadMap, "brand");
        addFnInfo(uploadMap, "networkName");

        return uploadMap;
    }

    /**
     * One send of curUrl. A failure with network goes to the bgpHost and router steps; a failure
     * without network is retried after param.retryDelay. attempt counts the sends already made.
     */
    private void requestAttempt(final int attempt, final String curUrl, final BgpParam param, final HostInfo hostInfo, final String traceId, final BgpBack back) {
        sendRequest(curUrl, param, new BgpBack() {
            @Override
            public void onBack(int status, String msg, BgpResponse response) {
                // isRequestDone returns true when the request succeeded or was blacklisted (-2).
                // The false branch is the failure path.
                if (!isRequestDone(status, response)) {
                    if (hasNetwork()) {//有外网
                        reportError(AppErr_L0_api_res, curUrl, traceId, response);//大域名
                        // rawUrl falls back to param.url, so this drops the cached substitute for
                        // the caller's main host and resets dcDuration; the next useCacheHost call
                        // starts from the main host again.
                        removeCacheHost(adapter.getHost(response.rawUrl));//清除本次请求失败的动态域名

                        // From here the result comes from the bgpHost and router steps, and the
                        // offline retry counter is no longer used.
                        requestWithBgpHost(param, hostInfo, traceId, new BgpBack() {
                            @Override
                            public void onBack(int status, String msg, BgpResponse response) {
                                notifyBack(back, status, msg, response);
                            }
                        });
                        return;
                    } else {//没网
                        // attempt starts at 0 and retries while attempt < param.retryCount. With
                        // retryCount = 2 that is attempts 0, 1 and 2, so three requests in all.
                        if (attempt < param.retryCount) {
                            // Without network the same curUrl is sent again after the delay, and
                            // the cache is left unchanged.
                            retryRequest(attempt + 1, curUrl, param, hostInfo, traceId, back);
                            return;
                        } else {
                            reportError(AppErr_L0T3_api_res, curUrl, traceId, response);//全链路
                        }
                    }
                }
                // Reached on success, on -2, and after the last offline attempt has been reported.
                notifyBack(back, status, msg, response);
            }
        });

    }

    /**
     * Does nothing when the adapter says no log is needed. Otherwise it builds one JSON report and
     * POSTs it to LOG_URL, and the upload result is only written to the log.
     */
    private void reportError(final int code, final String url, final String traceId, final BgpResponse response) {
        if (!adapter.isNeedLog()) {
            LogUtil.i("== haiwai plat no need log ==");
            return;
        }

        HashMap<String, String> logMap = new HashMap<String, String>();
        // L0 is the first stage of a chain, so its fields are stored. Later stages add r_-prefixed
        // fields on top of them, so one report carries both the original and the current failure.
        if (code == AppErr_L0_api_res) {
            logMap.put("code", "" + response.httpCode);
            logMap.put("msg", getErrMsg(code));
            logMap.put("url", url);
            logMap.put("main_domain", adapter.getHost(url));
            logMap.put("time", "" + response.time);
            // Only the exception's class name is sent, and an empty string when there is none.
            logMap.put("expt", response.exception == null ? "" : response.exception.getClass().getName());
            logMap.put("response", adapter.mapToJsonStr(response.toMap()));
            errorInfo = logMap;
        } else {
            if (errorInfo != null) {
                logMap.putAll(errorInfo);
            }
            logMap.put("r_code", "" + response.httpCode);
            logMap.put("r_msg", getErrMsg(code));
            logMap.put("r_url", url);
            logMap.put("r_domain", adapter.getHost(url));
            logMap.put("r_time", "" + response.time);
            logMap.put("r_expt", response.exception == null ? "" : response.exception.getClass().getName());
            logMap.put("r_response", adapter.mapToJsonStr(response.toMap()));
        }
        // The traceId is shared by every report from one request() call, so they can be grouped.
        logMap.put("trace_id", traceId);
        String jsonStr = mapToJson(logMap);
        LogUtil.i("上报的错误信息：" + jsonStr);

        BgpParam bgpParam = new BgpParam();
        bgpParam.method = "POST";
        bgpParam.url = isEmpty(LOG_URL)?"https://apm.example/api/apm/YOUR_APP_KEY":LOG_URL;

        String uid = adapter.getUid();
        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("server_id", "0");
        // An empty uid is sent as "0".
        logParams.put("uid", isEmpty(uid)?"0":uid);
        logParams.put("log_time", "" + adapter.getCurTimeMS());
        logParams.put("code", "" + code);
        logParams.put("code_msg", jsonStr);

        addCommonParams(logParams);
        bgpParam.params = logParams;

        // This goes through dispatchRequest() with a new RequestDefault, not sendRequest(), so the
        // upload never touches isRequestDone() or the host cache.
        dispatchRequest(bgpParam.url, bgpParam, new BgpBack() {
            @Override
            public void onBack(int status, String msg, BgpResponse response) {
                // An anonymous HashMap subclass whose initializer block fills the entries before
                // it is converted to JSON.
                String logRsp = mapToJson(new HashMap() {
                    {
                        put("code", "" + status);
                        put("msg", msg);
                        put("r_url", response.requestUrl);
                        put("r_time", "" + response.time);
                        put("r_expt", response.exception == null ? "" : response.exception.getClass().getName());
                    }
                });
                LogUtil.i("上报接口执行结果，rspStr:" + logRsp);
            }
        }, new RequestDefault());
    }

    /**
     * Tries routerList from currentIndex, moving to the next router by recursion. url is the main
     * host, sent to each router as "h".
     */
    private void tryRouterUrls(final int currentIndex, final String url, final List<String> routerList, final BgpParam param, final String traceId, final BgpBack back) {
        if (routerList != null) {
            LogUtil.i(currentIndex + "router 域名的个数：" + routerList.size() + " paramurl:" + param.url);
            // When currentIndex reaches the list size every router has failed, and the chain ends
            // with -2.
            if (currentIndex < routerList.size()) {
                requestRouter(false, routerList.get(currentIndex), "", url, new onRouterUrlBack() {

                    @Override
                    public void onUrlErr(boolean isHttpdnsRequest, final String requestUrl, BgpResponse response) {
                        LogUtil.i("router返回的结果 err  isHttpdnsRequest：" + isHttpdnsRequest + " requestUrl:" + requestUrl + " response:" + response.toString());
                        // The report code tells whether the failed call went to the router's
                        // hostname or to its HTTPDNS IP.
                        int errCode = isHttpdnsRequest ? AppErr_L3_router_httpdns : AppErr_L2_router_res;
                        reportError(errCode, requestUrl, traceId, response);
                        // The first failure of a router, when param.useHttpDns is set, retries the
                        // same router by HTTPDNS IP and passes this same callback. That second
                        // failure arrives with isHttpdnsRequest true and advances to the next router.
                        if (!isHttpdnsRequest && param.useHttpDns) {//httpdns
                            // this is passed back as the callback, so the IP attempt's outcome
                            // comes back into this same onUrlErr or onUrlSucc.
                            resolveHttpDns(requestUrl, url, this);
                        } else {
                            //失败，请求下一个
                            tryRouterUrls(currentIndex + 1, url, routerList, param, traceId, back);
                        }
                    }

                    @Override
                    public void onUrlSucc(boolean isHttpdnsRequest, final String requestUrl, List<String> urls, BgpResponse response) {
                        LogUtil.i("router返回的结果srucc  isHttpdnsRequest：" + isHttpdnsRequest + " requestUrl:" + requestUrl + " response:" + response.toString());
                        // A router that returns hosts ends the router loop: the speed test decides
                        // the result, and later routers are not tried, even when the test fails.
                        if (urls != null && urls.size() > 0) {//获取到保留域名
                            testReserveSpeed(urls, traceId, new ReserveBack() {
                                @Override
                                public void onReserveBack(boolean sSucc, String host, String reserveUrl, BgpResponse response) {
                                    LogUtil.i("测速返回的结果 sSucc：" + sSucc + " host:" + host + " url:" + reserveUrl + " response:" + response.toString());
                                    if (sSucc) {
                                        String bgpUrl = replaceHost(param.url, host);
                                        //测速成功，主动请求一次bgp请求
                                        sendRequest(bgpUrl, param, new BgpBack() {
                                            @Override
                                            public void onBack(int status, String msg, BgpResponse response) {
                                                if (!isRequestDone(status, response)) {
                                                    reportError(AppErr_L3_api_res, response.requestUrl, traceId, response);
                                                }
                                                notifyBack(back, status, msg, response);
                                            }
                                        });
                                    } else {
                                        //测速失败，不能用这个域名请求
                                        reportError(AppErr_L3_routerList_check, reserveUrl, traceId, response);
                                        // Ends with -1 and does not fall back to the next router.
                                        notifyBack(back, -1, "test reserve speed err, no invalid reserve url", response);
                                    }

                                }
                            });
                        } else {//为空，不能用这个域名请求
                            // A router that succeeds but returns an empty or missing list counts
                            // as a failure and the next router is tried.
                            reportError(AppErr_L23_routerList_null, requestUrl, traceId, response);
                            //失败，请求下一个
                            tryRouterUrls(currentIndex + 1, url, routerList, param, traceId, back);
                        }
                    }
                });
            } else {
                // Uses -2, the same status isRequestDone() treats as final.
                notifyBack(back, -2, "request all router url err", new BgpResponse());
            }
        } else {
            notifyBack(back, -2, "no router url", new BgpResponse());
        }
    }

    private void runAsync(BgpAdapter.AsyncOperation asyncOperation) {
        adapter.executeAsyncTask(asyncOperation);
    }

    /**
     * The bgp-host step. It is skipped when param.requestBgpHost is false or no bgpHost is
     * configured. Success or -2 ends the chain; any other status is reported and falls to the
     * routers.
     */
    private void requestWithBgpHost(final BgpParam param, final HostInfo hostInfo, final String traceId, final BgpBack back) {
        LogUtil.i("执行 L1");
        if (!param.requestBgpHost || hostInfo == null || isEmpty(hostInfo.bgpHost)) {//无需请求bgp域名,继续请求router接口或者返回
            requestRouters(param, hostInfo, traceId, back);
            return;
        }
        // Same substitution as replaceHost() elsewhere: only the host part of param.url is
        // replaced with bgpHost.
        final String curUrl = replaceHost(param.url, hostInfo.bgpHost);
        sendRequest(curUrl, param, new BgpBack() {
            @Override
            public void onBack(int status, String msg, BgpResponse response) {
                if (isRequestDone(status, response)) {
                    notifyBack(back, status, msg, response);
                } else {
                    LogUtil.i("bgp url 的错误日志");
                    reportError(AppErr_L1_api_res, curUrl, traceId, response);//上报bgp域名信息
                    //请求router接口
                    requestRouters(param, hostInfo, traceId, back);
                }
            }
        });
    }

    /**
     * Sends with the IBgpRequest stored by request(), so the caller's own implementation carries
     * the main request in every stage.
     */
    private void sendRequest(final String curUrl, final BgpParam param, final BgpBack back) {
        dispatchRequest(curUrl, param, back, bgpRequest);
    }

    private void dispatchRequest(final String curUrl, final BgpParam param, final BgpBack back, final IBgpRequest request) {
        LogUtil.i("==========doRequest curUrl:" + curUrl);
        // When param.async is false the request runs on the calling thread. When true it runs
        // through the adapter's async executor.
        if (!param.async) {//同步请求
            doRequestNow(curUrl, param, back, request);
        } else {//异步请求
            runAsync(new BgpAdapter.AsyncOperation() {
                @Override
                public void onAsyncBack() {
                    LogUtil.i("==========onAsyncBack===========");
                    doRequestNow(curUrl, param, back, request);
                }
            });
        }
    }

    /**
     * Resolves the router URL's host through the adapter. A missing IP or "0" fails with
     * isHttpdnsRequest true, which moves tryRouterUrls to the next router instead of resolving
     * again.
     */
    private void resolveHttpDns(final String url, final String mainUrl, final onRouterUrlBack back) {
        String host = adapter.getHost(url);
        adapter.getHttpdnsIpByHost(host, new BgpAdapter.HttpDnsBack() {
            @Override
            public void onHttpDnsBack(String sHost, String ip) {
                if (isEmpty(ip) || ip.equals("0")) {//没有拿到httpdns的ip
                    BgpResponse response = new BgpResponse();
                    response.msg = "get httpdns ip err";
                    back.onUrlErr(true, url, response);
                    return;
                }
                //请求一次
                requestRouter(true, url, ip, mainUrl, back);
            }
        });
    }

    /**
     * Probes every host in routerUrls and calls back once: success for the first probe that
     * returns status 1, or failure after every probe has failed.
     */
    private void testReserveSpeed(final List<String> routerUrls, final String traceId, final ReserveBack back) {
        routerReady = false;
        // Counts finished probes, successful or not, so the failure callback fires only after the
        // last one.
        final AtomicInteger testCount = new AtomicInteger(0);//测速次数
        for (final String host : routerUrls) {
            final BgpParam param = new BgpParam();
            HashMap<String, String> infoMap = new HashMap<String, String>();
            addCommonParams(infoMap);
            param.params = infoMap;
            param.url = "https://" + host + "/noc.txt";
            param.method = "GET";
            dispatchRequest(param.url, param, new BgpBack() {
                @Override
                public void onBack(int status, String msg, BgpResponse response) {
                    // Incremented before the status check, so successes also count toward the
                    // total.
                    int count = testCount.incrementAndGet();
                    if (status == 1) {//请求成功
                        if (!routerReady) {//未准备好
                            routerReady = true;
                            BgpJson json = new BgpJsonImpl(response.data);
                            // A response without dc_duration leaves dcDuration as it was; a
                            // negative value is replaced by 7200.
                            if (json.hasKey("dc_duration")) {
                                dcDuration = json.getLong("dc_duration");
                                if (dcDuration < 0) {
                                    dcDuration = 7200;
                                }
                            }
                            if (back != null) {//请求第一个成功的就直接返回
                                back.onReserveBack(true, host, param.url, response);
                            }
                            // Returning here skips the count check, so a success never also
                            // reports failure.
                            return;
                        }
                    } else {//请求失败
                        reportError(AppErr_L3_router_check1, param.url, traceId, response);
                    }
                    // Example with three hosts that all fail: count reaches 3 on the third
                    // callback and failure is reported once, with that probe's host and URL. After
                    // any success routerReady blocks this branch.
                    if (count >= routerUrls.size() && !routerReady) {
                        back.onReserveBack(false, host, param.url, response);
                    }
                }
            }, new RequestDefault());
        }
    }

    /**
     * Asks one router URL for hosts that can serve mainUrl. With isHttpdnsRequest and a usable ip,
     * the request goes to that IP instead of the router's hostname.
     */
    final void requestRouter(final boolean isHttpdnsRequest, final String requestUrl, final String ip, final String mainUrl, final onRouterUrlBack back) {
        final BgpParam bgpParam = new BgpParam();
        bgpParam.method = "GET";
        bgpParam.url = requestUrl;
        Map<String, String> map = new HashMap<String, String>();
        map.put("h", mainUrl);
        // The signature is the adapter's md5 of mainUrl and the sign key joined by a fixed
        // separator.
        map.put("sign", adapter.md5(mainUrl + "_ssjj_" + adapter.getSignKey()));
        addCommonParams(map);
        bgpParam.params = map;
        //update url
        String url = requestUrl;
        if (isHttpdnsRequest && !isEmpty(ip) && !ip.equals("0")) {
            url = replaceHost(requestUrl, ip);
            // The Host header keeps the router's original hostname while the connection goes to
            // the IP.
            bgpParam.headers.put("Host", adapter.getHost(requestUrl));
            LogUtil.i("router 设置的请求头：" + adapter.getHost(requestUrl));
        }
        dispatchRequest(url, bgpParam, new BgpBack() {
            @Override
            public void onBack(int status, String msg, BgpResponse response) {
                if (status == 1) {//请求成功
                    if (response.data != null) {
                        BgpJson json = new BgpJsonImpl(response.data);
                        // The "list" key may be absent or empty; onUrlSucc treats both as no
                        // hosts.
                        List<String> routerList = json.getStringList("list");
                        back.onUrlSucc(isHttpdnsRequest, requestUrl, routerList, response);
                        return;
                    }
                    // A status 1 with null data becomes an error, and only its message is changed.
                    response.msg = "router res data is empty:" + response.toString();
                } else if (status == -2) {//返回域名黑名单里了
                    response.msg = "router res limit host:" + response.toString();
                }
                back.onUrlErr(isHttpdnsRequest, requestUrl, response);
            }
        }, new RequestDefault());
    }


    final boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    final boolean hasNetwork() {
        return adapter.hasNet();
    }

    private boolean isRequestDone(int status, BgpResponse response) {
        if (status == 1) {//请求成功
            // On success the caller's host is mapped to the host actually requested. Requests with
            // param.useCacheHost set then go straight to the working host.
            saveCacheHost(adapter.getHost(response.rawUrl), adapter.getHost(response.requestUrl));
        }
        // A -2 counts as done, so a blacklisted host ends the chain without the bgpHost or router
        // fallbacks.
        return status == 1 || status == -2;//成功或者返回域名黑名单
    }

    /**
     * Replaces the first occurrence of the URL's host. An empty ip or url, or a host found at
     * index 0 or not at all, returns curUrl unchanged; an empty ip is how request() keeps the
     * original URL.
     */
    final String replaceHost(final String curUrl, final String ip) {
        String url = curUrl;
        if (!isEmpty(ip) && !isEmpty(url)) {
            String host = adapter.getHost(url);
            int index = curUrl.indexOf(host);
            if (index > 0) {
                url = curUrl.substring(0, index) + ip + curUrl.substring(index + host.length());
            }
        }
        return url;
    }


    /**
     * Waits param.retryDelay through the adapter before the next attempt.
     */
    final void retryRequest(final int attempt, final String curUrl, final BgpParam param, final HostInfo hostInfo, final String traceId, final BgpBack back) {
        postDelay(new BgpAdapter.DelayBack() {
            @Override
            public void onBack() {
                // attempt was already incremented by the caller, and curUrl is the same URL that
                // just failed.
                requestAttempt(attempt, curUrl, param, hostInfo, traceId, back);
            }
        }, param.retryDelay);
    }

    /**
     * param.requestRouter false ends with -1. Per-host routerUrls take precedence over
     * GLOBAL_ROURERS.
     */
    private void requestRouters(final BgpParam param, final HostInfo hostInfo, final String traceId, final BgpBack back) {
        if (!param.requestRouter) {//不请求router
            notifyBack(back, -1, "no need request router", new BgpResponse());
            return;
        }
        LogUtil.i("doL2 2");
        // The main host becomes the "h" value sent to every router.
        if (hostInfo != null && hostInfo.routerUrls != null && hostInfo.routerUrls.size() > 0) {//有独立配置表里的
            tryRouterUrls(0, hostInfo.mainHost, hostInfo.routerUrls, param, traceId, back);
        } else if (hostInfo != null && GLOBAL_ROURERS.size() > 0) {//使用的公共的
            tryRouterUrls(0, hostInfo.mainHost, GLOBAL_ROURERS, param, traceId, back);
        } else {
            notifyBack(back, -1, "no router url", new BgpResponse());
        }
    }

    /**
     * A null request impl fails with -1. Otherwise the response is never null for callers. time is
     * the elapsed milliseconds, requestUrl defaults to the URL sent, and rawUrl defaults to
     * param.url.
     */
    private void doRequestNow(final String curUrl, final BgpParam param, final BgpBack back, final IBgpRequest request) {
        if (request == null) {
            notifyBack(back, -1, "request impl is empty", new BgpResponse());
            return;
        }

        final long startTime = System.currentTimeMillis();
        // startTime is taken before the call, so time covers the implementation's full run until
        // its callback.
        request.doRequest(curUrl, param, new BgpBack() {
            @Override
            public void onBack(int status, String msg, BgpResponse response) {
                if (response == null) {
                    response = new BgpResponse();
                }
                response.time = System.currentTimeMillis() - startTime;
                if (isEmpty(response.requestUrl)) {
                    response.requestUrl = curUrl;
                }
                if (isEmpty(response.rawUrl)) {
                    // This fallback is what lets isRequestDone() and the L0 path map the response
                    // back to the caller's main host after a host substitution.
                    response.rawUrl = param.url;
                }
                notifyBack(back, status, msg, response);
            }

        });
    }


    /**
     * Checks memory first, then local storage. A host with nothing stored is not remembered as
     * missing, so each lookup of it reads storage again; returns null in that case.
     */
    private CacheHostEntry getCacheHost(String host) {
        if (!cacheHostEntries.containsKey(host)) {
            String jsonStr = adapter.getFromLocal(host);
            LogUtil.i("jsonStr:" + jsonStr);
            if (!isEmpty(jsonStr)) {
                Map<String, String> map = adapter.jsonStrToMap(jsonStr);
                cacheHostEntries.put(host, new CacheHostEntry().mapToCacheHost(map));
            }
        } else {
            LogUtil.i("contain:" + host);
        }
        return cacheHostEntries.get(host);
    }

    static {
        // Each code maps to its own constant name, used as "msg" and "r_msg" in reports.
        errMsgMap.put(AppErr_L0_api_res,"AppErr_L0_api_res");
        errMsgMap.put(AppErr_L1_api_res,"AppErr_L1_api_res");
        errMsgMap.put(AppErr_L2_router_res,"AppErr_L2_router_res");
        errMsgMap.put(AppErr_L3_router_httpdns,"AppErr_L3_router_httpdns");
        errMsgMap.put(AppErr_L23_routerList_null,"AppErr_L23_routerList_null");
        errMsgMap.put(AppErr_L3_router_check1,"AppErr_L3_router_check1");
        errMsgMap.put(AppErr_L3_routerList_check,"AppErr_L3_routerList_check");
        errMsgMap.put(AppErr_L3_api_res,"AppErr_L3_api_res");
        errMsgMap.put(AppErr_L0T3_api_res,"AppErr_L0T3_api_res");

    }

    /**
     * Returns null for a code that was never registered.
     */
    public static String getErrMsg(int code) {
        return errMsgMap.get(code);
    }

    /**
     * Null when no HostInfo was saved for this host.
     */
    HostInfo getHostInfo(String host) {
        return hostInfoCache.get(host);
    }

    void postDelay(BgpAdapter.DelayBack runnable, long delay) {
        adapter.execDelay(runnable, delay);
    }

    interface onRouterUrlBack {
        void onUrlErr(boolean isHttpdnsRequest, String requestUrl, BgpResponse response);

        void onUrlSucc(boolean isHttpdnsRequest, String requestUrl, List<String> routers, BgpResponse response);
    }

    interface ReserveBack {
        void onReserveBack(boolean sSucc, String host, String url, BgpResponse response);
    }


    void notifyBack(BgpBack back, int status, String msg, BgpResponse response) {
        if (back != null) {
            back.onBack(status, msg, response);
        }
    }


    /**
     * 实际使用的api的host 一旦切换，保留一段时间
     */
    void request(BgpParam param, BgpBack back, IBgpRequest request) {
        final long startTime = System.currentTimeMillis();
        // Start time in milliseconds plus seven random characters, shared by every error report of
        // this call.
        String traceId = startTime + StringUtil.getRandomString(7);
        // Stored before the param checks, so it changes even when the request is rejected.
        bgpRequest = request;
        if (param == null) {
            notifyBack(back, -1, "param is null", new BgpResponse());
            return;
        }
        if (isEmpty(param.url)) {
            notifyBack(back, -1, "url is empty", new BgpResponse());
            return;
        }
        String curUrl = param.url;
        String host = adapter.getHost(curUrl);

        HostInfo hostInfo = getHostInfo(host);
        //如果未配置，走保护网流程 独立配置的值优先于共有的。
        if (hostInfo == null) {
            hostInfo = new HostInfo();
            hostInfo.mainHost = host;
        }
        String smartUrl = param.useCacheHost ? replaceHost(param.url, getValidRouterHost(host)) : curUrl;
        requestAttempt(0, smartUrl, param, hostInfo, traceId, back);
    }

    /**
     * Keyed by mainHost, replacing any earlier entry for that host.
     */
    void saveHostInfo(HostInfo hostInfo) {
        LogUtil.i("保存的host: " + hostInfo.mainHost + " hostInfo:" + hostInfo.toString());
        hostInfoCache.put(hostInfo.mainHost, hostInfo);
    }

    /**
     * Records that mainHost is served by bgpHost, in memory and in local storage under mainHost as
     * JSON.
     */
    void saveCacheHost(String mainHost, String bgpHost) {
        //主域名和替换域名相同
        if (mainHost.equals(bgpHost)) {
            LogUtil.i("mainHost equals validHost no need cache");
            return;
        }
        CacheHostEntry cacheHostEntry = getCacheHost(mainHost);
        if (cacheHostEntry == null) {
            cacheHostEntry = new CacheHostEntry();
        }
        //未初始化 或者时间已过期，重置时间
        if (!cacheHostEntry.isValid(adapter.getCurTimeS())) {
            cacheHostEntry.startTime = adapter.getCurTimeS();
        }
        cacheHostEntry.mainHost = mainHost;
        cacheHostEntry.bgpHost = bgpHost;
        // duration is updated only after a speed test set dcDuration. Otherwise the entry keeps its
        // earlier value.
        if (dcDuration > 0) {
            cacheHostEntry.duration = dcDuration;
        }
        cacheHostEntries.put(cacheHostEntry.mainHost, cacheHostEntry);

        Map<String, String> map = cacheHostEntry.toMap();
        String jsonStr = adapter.mapToJsonStr(map);

        LogUtil.i("save jsonStr:" + jsonStr);

        adapter.saveToLocal(cacheHostEntry.mainHost, jsonStr);
    }

    /**
     * Also resets dcDuration, so entries saved before the next speed test keep the duration they
     * already had.
     */
    void removeCacheHost(String mainHost) {
        cacheHostEntries.remove(mainHost);
        adapter.deleteCacheHost(mainHost);
        dcDuration = -1;
    }

    /**
     * Returns the cached substitute host while its entry is valid at the current time in seconds,
     * else an empty string.
     */
    String getValidRouterHost(String host) {
        LogUtil.i("host:" + host);
        String validHost = "";
        CacheHostEntry cacheHostEntry = getCacheHost(host);
        LogUtil.i("cacheHostEntry:" + (cacheHostEntry != null ? cacheHostEntry.toString() + " isValid:" + cacheHostEntry.isValid(adapter.getCurTimeS()) : "cacheHostEntry is null"));
        if (cacheHostEntry != null && cacheHostEntry.isValid(adapter.getCurTimeS())) {
            validHost = cacheHostEntry.bgpHost;
        }
        return validHost;
    }

    /**
     * Keys whose adapter value is null or empty are left out of the map, not added as blanks.
     */
    private void addFnInfo(Map<String, String> map, String key) {
        if (map == null) {
            return;
        }
        String value = adapter.getFnInfoValue(key);
        if (!isEmpty(value)) {
            map.put(key, value);
        }
    }

}
