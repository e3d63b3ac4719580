/*
 * Groups static helpers with one process-wide flag. The log wrappers default to the "welvaren" tag
 * and print a null message as "null". The JSON accessors accept null and return null or a default
 * instead of throwing. There is a paired HTML escape and unescape, an MD5 hex digest, locale and
 * string-resource lookups, and the switch for the third-party event SDK's debug mode.
 */
package com.welvaren.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Static helpers shared by the SDK: logging, strings, JSON, HTML escaping and resources.
 */
public class Ut {
    private static final String TAG = "welvaren";

    /**
     * 第三方事件SDK测试模式，由游戏设置
     */
    private static boolean sThirdEventSdkDebugMode = false;

    public static void logBaseI(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so a null message is still
        // logged.
        Log.i(tag, String.valueOf(msg));
    }

    public static void logBaseI(String msg) {
        logBaseI(TAG, msg);
    }

    public static void logBaseE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logBaseW(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logBaseException(Throwable e) {
        logBaseException(TAG, e);
    }

    public static void logBaseException(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static boolean isStringEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 小写十六进制的UTF-8 md5
     */
    public static String md5(String str) {
        try {
            // String.valueOf makes a null input hash the four characters "null" rather than throw.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the signed byte 0–255, so -1 prints "ff" and not a
                // sign-extended value. %02x pads, so 10 prints "0a". The 16 digest bytes give 32
                // characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            logBaseException(e);
            // Any failure yields "", and callers get no exception to tell it apart from a real
            // digest.
            return "";
        }
    }

    private static Locale getLocale(Context context) {
        // Uses the first entry of the configuration's locale list, which reflects the user's top
        // language preference.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getSystemLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static String getSystemLanguageRegion(Context context) {
        return getLocale(context).getCountry();
    }

    public static JSONArray transformStrToJsonArray(String str) {
        try {
            return new JSONArray(str);
        } catch (Exception e) {
            // Malformed JSON gives null. getJsonObject and transformJsonArrayToStr accept null, so
            // a chain of these calls passes null along instead of throwing.
            return null;
        }
    }

    public static JSONObject getJsonObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static String getJsonString(JSONObject json, String key, String defaultValue) {
        return json == null ? defaultValue : json.optString(key, defaultValue);
    }

    public static void putJsonString(JSONObject json, String key, String value) {
        try {
            // A null json is skipped silently. An exception from put is logged and swallowed, so
            // the caller cannot see that the key was not written.
            if (json != null)
                json.put(key, value);
        } catch (Exception e) {
            logBaseException(e);
        }
    }

    public static String transformJsonArrayToStr(JSONArray array) {
        return array == null ? null : array.toString();
    }

    /**
     * 普通文本转成HTML转义文本，htmlReplace是它的逆操作
     */
    public static String replaceStrToHtml(String str) {
        if (isStringEmpty(str))
            return str;
        // The & is replaced first. Otherwise the & that each later entity adds would be escaped
        // again: "<" must become "&lt;", not "&amp;lt;".
        return str.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    public static String htmlReplace(String str) {
        if (isStringEmpty(str))
            return str;
        // &amp; is decoded last, the reverse of the escape order. The text "&lt;" escapes to
        // "&amp;lt;", and decoding it gives back "&lt;", not "<".
        return str.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /**
     * 按名称读取字符串资源，不存在时返回""
     */
    public static String getResString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name, which is why 0 maps to
        // "".
        return id == 0 ? "" : context.getString(id);
    }

    public static boolean isOpenThirdEventSdkDebugMode() {
        // A single static flag for the whole process, read and written without synchronization.
        return sThirdEventSdkDebugMode;
    }

    public static void setOpenThirdEventSdkDebugMode(boolean debugMode) {
        sThirdEventSdkDebugMode = debugMode;
    }
}
