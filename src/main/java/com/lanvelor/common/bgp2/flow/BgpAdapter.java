package com.lanvelor.common.bgp2.flow;

import java.util.Map;

/**
 * Platform services used by BgpClientProxy.
 */
interface BgpAdapter {

    String mapToJsonStr(Map<String, String> map);

    // host of the URL without port, "" on failure
    String getHost(String url);

    boolean isNeedLog();

    String getUid();

    long getCurTimeMS();

    long getCurTimeS();

    void executeAsyncTask(AsyncOperation operation);

    // calls back with ip "0" when resolving fails
    void getHttpdnsIpByHost(String host, HttpDnsBack back);

    String md5(String str);

    String getSignKey();

    boolean hasNet();

    String getFromLocal(String key);

    Map<String, String> jsonStrToMap(String jsonStr);

    void saveToLocal(String key, String value);

    void deleteCacheHost(String host);

    void execDelay(DelayBack back, long delayMs);

    // "" when the key is unknown
    String getFnInfoValue(String key);

    interface AsyncOperation {
        void onAsyncBack();
    }

    interface DelayBack {
        void onBack();
    }

    interface HttpDnsBack {
        void onHttpDnsBack(String host, String ip);
    }
}
