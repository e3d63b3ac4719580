/*
 * Provides the Android platform services used by the BGP flow: org.json conversion, URL host
 * parsing, MD5 hex digests, connectivity checks, SharedPreferences storage, and background or
 * delayed work. Async tasks and DNS lookups run on one shared cached thread pool; delayed
 * callbacks run on one shared single-thread scheduler. As a result, every callback from those
 * methods arrives off the calling thread. uid, signKey, needLog and fnInfo are plain public fields
 * that the getters read back. The constructor fills fnInfo with package and device details, and
 * callers may change any of them afterwards.
 */
package com.lanvelor.common.bgp2.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.lanvelor.common.bgp2.utils.LogUtil;

import org.json.JSONObject;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Android implementation of BgpAdapter.
 */
class BgpAdapterImpl implements BgpAdapter {

    /**
     * One preferences file backs getFromLocal, saveToLocal and deleteCacheHost. deleteCacheHost
     * removes the entry whose key is the host string itself.
     */
    private static final String PREFS_NAME = "bgp2_cache_host";

    /**
     * Static, so every adapter instance shares the same threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    // settings the caller may fill
    public String uid = "";
    public String signKey = "";
    public boolean needLog = true;
    public Map<String, String> fnInfo = new HashMap<String, String>();

    private final Context context;
    private final SharedPreferences prefs;

    BgpAdapterImpl(Context ctx, boolean debug) {
        // LogUtil.debug is static, so this switches logging for the whole process, and the adapter
        // constructed last decides the setting.
        LogUtil.debug = debug;
        context = ctx;
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        fnInfo.put("packageName", ctx.getPackageName());
        fnInfo.put("deviceName", Build.MODEL);
        fnInfo.put("brand", Build.BRAND);
        fnInfo.put("os", "android");
        fnInfo.put("osId", Build.VERSION.RELEASE);
        fnInfo.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
    }

    @Override
    public String mapToJsonStr(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    @Override
    public String getHost(String url) {
        try {
            // A string with no scheme, such as "example.com/path", parses as a relative Uri whose
            // host is null, and that null is returned as "". A null url throws and is also caught
            // as "".
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean isNeedLog() {
        return needLog;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public long getCurTimeMS() {
        return System.currentTimeMillis();
    }

    @Override
    public long getCurTimeS() {
        // Integer division drops the remainder: 12345 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public void executeAsyncTask(final AsyncOperation operation) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                operation.onAsyncBack();
            }
        });
    }

    /**
     * Resolves through the system resolver on a background thread and calls back there.
     */
    @Override
    public void getHttpdnsIpByHost(final String host, final HttpDnsBack back) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Stays "0" when the lookup throws, so the callback runs on the pool thread
                // whether or not the lookup succeeds.
                String ip = "0";
                try {
                    // For a string that is already a numeric IP address, getByName returns it
                    // without any DNS query.
                    ip = InetAddress.getByName(host).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("resolve host err: " + host + " " + e);
                }
                back.onHttpDnsBack(host, ip);
            }
        });
    }

    @Override
    public String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns negative bytes into 0..255. Each byte then becomes two
                // lowercase hex digits, giving 32 characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null input, returns "" instead of a hash.
            return "";
        }
    }

    @Override
    public String getSignKey() {
        return signKey;
    }

    @Override
    public boolean hasNet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, so the result is true only for
        // an active, connected network.
        return info != null && info.isConnected();
    }

    @Override
    public String getFromLocal(String key) {
        // A missing key returns "", not null.
        return prefs.getString(key, "");
    }

    @Override
    public Map<String, String> jsonStrToMap(String jsonStr) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into text: numbers become their string form and
                // nested objects become their JSON text. Input that does not parse, including
                // null, leaves the map empty.
                map.put(key, json.optString(key));
            }
        } catch (Exception e) {
            LogUtil.i("jsonStrToMap err: " + e);
        }
        return map;
    }

    @Override
    public void saveToLocal(String key, String value) {
        // apply writes to disk in the background, but the in-memory copy changes at once, so a
        // getFromLocal right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public void deleteCacheHost(String host) {
        prefs.edit().remove(host).apply();
    }

    @Override
    public void execDelay(final DelayBack back, long delayMs) {
        // There is only one scheduler thread, so a slow onBack delays every later delayed
        // callback.
        SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                back.onBack();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public String getFnInfoValue(String key) {
        String value = fnInfo.get(key);
        // A key that is absent, or mapped to null, comes back as "".
        return value == null ? "" : value;
    }
}
