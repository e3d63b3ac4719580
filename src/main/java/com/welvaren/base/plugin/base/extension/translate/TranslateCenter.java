/*
 * Translates plain text or JSON arrays of {"text": ...} items through a remote translation service
 * and reports the result to a listener. Each public translate method checks the input, then
 * buildParams escapes the content to HTML, signs it and adds common parameters. sendRequest picks
 * the endpoint from the configured translate type and parses the reply. Success goes to
 * callbackSuccess (code 0 with the translated text) after fromHtmlContent reverses the escaping.
 * Every failure goes to callbackFailure with code 1, and most failures are also reported to
 * ErrorReporter: 106001/206002 for plain text, 106003/206004 for JSON.
 */
package com.welvaren.base.plugin.base.extension.translate;

import android.content.Context;

import com.welvaren.base.plugin.base.LanguageHelper;
import com.welvaren.base.plugin.base.init.config.WelvarenLocalConfig;
import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrlConfig;
import com.welvaren.net.SsjjHaiWaiListener;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.utils.Ut;
import com.welvaren.utils.common.ResponseParser;
import com.welvaren.utils.common.report.ErrorReporter;
import com.welvaren.utils.http.HttpCallback;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.core.model.HttpRequest;
import com.welvaren.utils.http.core.model.HttpResponse;
import com.welvaren.utils.http.core.error.HttpError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslateCenter {

    /**
     * 类持有者
     */
    private static enum TranslateCenterHolder {
        /**
         * The single enum constant builds the TranslateCenter once, when the enum is first used;
         * the JVM's class initialisation makes this lazy and thread-safe.
         */
        INSTANCE;

        private TranslateCenter center;

        private TranslateCenterHolder() {
            center = new TranslateCenter();
        }

        public TranslateCenter get() {
            return center;
        }
    }

    /**
     * 获取实例
     *
     * @return TranslateCenter
     */
    public static TranslateCenter getInstance() {
        // Every call returns the same instance, held by the enum constant.
        return TranslateCenterHolder.INSTANCE.get();
    }

    public void translate(Context context, String content, final SsjjHaiWaiListener listener) {
        // Empty source and target mean the source is left empty and the target falls back to the
        // device language in buildParams.
        translate(context, "", "", content, listener);
    }

    /**
     * 文本翻译
     *
     * @param context      上下文
     * @param source       源语言
     * @param target       目标语言
     * @param content      翻译的内容
     * @param listener     回调
     */
    public void translate(Context context, String source, String target, String content, final SsjjHaiWaiListener listener) {
        // Empty content fails here without an ErrorReporter report.
        if (Ut.isStringEmpty(content)) {
            callbackFailure("translate failed: input content is empty", listener);
            return;
        }

        // A null return means the target language could not be determined.
        Map<String, String> params = buildParams(context, source, target, content, false);
        if (null != params) {
            // The server returns HTML-escaped text, so the result goes through fromHtmlContent
            // before it reaches the caller.
            sendRequest(params, false, new TranslateCallback() {
                @Override
                public void onSuccess(String result) {
                    Ut.logBaseI("TranslateCenter","翻译成功：" + result);
                    callbackSuccess(fromHtmlContent(result), listener);
                }

                @Override
                public void onFailure(String errorMsg) {
                    Ut.logBaseE("TranslateCenter",errorMsg);
                    callbackFailure(errorMsg, listener);
                }
            });
        } else
            callbackFailure("translate failed: request param is empty", listener);
    }

    public void translateJson(Context context, String content, final SsjjHaiWaiListener listener) {
        translateJson(context, "", "", content, listener);
    }

    /**
     * json格式文档翻译
     *
     * @param context      上下文
     * @param source       源语言
     * @param target       目标语言
     * @param content      翻译的内容
     * @param listener     回调
     */
    public void translateJson(Context context, String source, String target, String content, final SsjjHaiWaiListener listener) {
        if (Ut.isStringEmpty(content)) {
            callbackFailure("translate failed: input content is empty", listener);
            return;
        }

        // Only a JSON array is accepted; a single JSON object or plain text is rejected with code
        // 1 and reported as 106003.
        if (!isJsonArray(content)) {
            Ut.logBaseE("TranslateCenter","json format error");
            callbackFailure("json format error", listener);
            ErrorReporter.getInstance().report(106003, "json format error: " + content);
            return;
        }
        Map<String, String> params = buildParams(context, source, target, content, true);
        if (null != params) {
            sendRequest(params, true, new TranslateCallback() {
                @Override
                public void onSuccess(String result) {
                    Ut.logBaseI("TranslateCenter","翻译成功：" + result);
                    callbackSuccess(fromHtmlContent(result), listener);
                }

                @Override
                public void onFailure(String errorMsg) {
                    Ut.logBaseE("TranslateCenter",errorMsg);
                    callbackFailure(errorMsg, listener);
                }
            });
        } else
            callbackFailure("translate failed: request param is empty", listener);
    }

    /**
     * Any Throwable from the parser counts as "not an array", so null or malformed input returns
     * false.
     */
    private boolean isJsonArray(String content) {
        try {
            new JSONArray(content);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private void sendRequest(Map<String, String> params, boolean isJsonRequest, final TranslateCallback callback) {
        // The type "google" selects the Google URL and flags the request; any other value, "ms"
        // included, uses the Microsoft URL.
        boolean isGoogle = false;
        String url;
        if ("google".equalsIgnoreCase(WelvarenLocalConfig.sTranslateType)) {
            url = NetUrlConfig.sGoogleTranslateUrl;
            isGoogle = true;
        } else
            url = NetUrlConfig.sMsTranslateUrl;

        // JSON requests always use the batch URL, even when the type is "google"; isGoogle keeps
        // the value chosen above.
        if (isJsonRequest)
            url = NetUrlConfig.sMsTranslateBatchUrl;

        final HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .setGoogle(isGoogle)
                .method(HttpRequest.HttpMethod.POST)
                .params(params)
                .build();

        // A separate HttpHelper with a connect timeout of 10 is built for each request instead of
        // the shared instance.
        HttpHelper helper = new HttpHelper.Builder(false).isDefault(true).setConnectTimeout(10).build();
        helper.send(request, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                if (null != response) {
                    String result = response.getContent();
                    Ut.logBaseI("TranslateCenter", result);
                    // The extra {"1"} argument is passed to the parser only when the type is "ms";
                    // for any other type it is null.
                    String[] serverRet = "ms".equalsIgnoreCase(WelvarenLocalConfig.sTranslateType) ? new String[]{"1"} : null;
                    ResponseParser.parse(result, new ResponseParser.ParseCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            onParsed((String) data);
                        }

                        public void onParsed(String dataStr) {
                            if (null != callback)
                                callback.onSuccess(dataStr);
                        }

                        @Override
                        public void onFailed(String msg, JSONObject responseJson) {
                            if (null != callback)
                                callback.onFailure("Translate failed: " + msg);
                            // The parse error code depends on the request kind: 106003 for JSON,
                            // 106001 for plain text.
                            if (isJsonRequest)
                                ErrorReporter.getInstance().report(106003, msg, request);
                            else
                                ErrorReporter.getInstance().report(106001, msg, request);
                        }

                        @Override
                        public void onException(Exception e) {
                            Ut.logBaseException(e);
                            if (null != callback)
                                callback.onFailure("Translate failed: parse json error:" + e.getMessage());
                            if (isJsonRequest)
                                ErrorReporter.getInstance().report(106003, e.getMessage(), request);
                            else
                                ErrorReporter.getInstance().report(106001, e.getMessage(), request);
                        }
                    }, serverRet);
                } else {
                    if (null != callback)
                        callback.onFailure("Translate failed: HttpResponse is empty");
                    if (isJsonRequest)
                        ErrorReporter.getInstance().report(106003, "Translate failed: HttpResponse is empty", request);
                    else
                        ErrorReporter.getInstance().report(106001, "Translate failed: HttpResponse is empty", request);
                }
            }

            @Override
            public void onFailure(HttpError error) {
                if (null != callback)
                    callback.onFailure("Translate server error: " + error.getMessage());
                // HTTP-level failures use separate codes (206004 JSON, 206002 plain) and include
                // the HTTP error code.
                if (isJsonRequest)
                    ErrorReporter.getInstance().report(206004, error.getErrorCode(), error.getMessage(), request);
                else
                    ErrorReporter.getInstance().report(206002, error.getErrorCode(), error.getMessage(), request);
            }
        });
    }

    /**
     * Builds the signed form fields, or returns null after reporting when the content is empty or
     * no target language can be found.
     */
    private Map<String, String> buildParams(Context context, String source, String target, String content, boolean isJsonRequest) {
        Map<String, String> params = new HashMap<>();

        // Turns a null source into "" so that the signature string below does not include the text
        // "null".
        if (Ut.isStringEmpty(source))
            source = "";

        if (Ut.isStringEmpty(content)) {
            Ut.logBaseE("TranslateCenter","翻译失败,需要翻译的语言内容为：" + content);
            if (isJsonRequest)
                ErrorReporter.getInstance().report(106003, "translate failed, content is empty");
            else
                ErrorReporter.getInstance().report(106001, "translate failed, content is empty");
            return null;
        }

        // When no target is given, the device language is used; for example, Chinese with region
        // CN gives "zh_CN", and English gives "en".
        if (Ut.isStringEmpty(target)) {
            target = currentLanguage(context);
            if (Ut.isStringEmpty(target)) {
                Ut.logBaseE("TranslateCenter","翻译失败，没有设置target语言 获取当前语言失败...");
                if (isJsonRequest)
                    ErrorReporter.getInstance().report(106003, "translate failed, target language is empty");
                else
                    ErrorReporter.getInstance().report(106001, "translate failed, target language is empty");
                return null;
            }
        }

        // The content is escaped before hashing, so content_md5 and the signature cover the
        // escaped text that is actually sent.
        String htmlContent = toHtmlContent(content);
        String md5Content = Ut.md5(htmlContent);

        params.put("source", source);
        params.put("target", target);
        params.put("content", htmlContent);
        params.put("content_md5", md5Content);
        params.put("multi_language", "0");

        // 翻译安全校验
        String timestamp = String.valueOf(System.currentTimeMillis());   // 时间戳
        // JSON requests send an empty timestamp field, while the signature below and the common
        // parameters still use the real timestamp.
        params.put("timestamp", isJsonRequest ? "" : timestamp);

        // Signature is MD5 of source + target + content MD5 + client id + timestamp + client key,
        // concatenated in that order with no separators.
        String sigStr = source + target + md5Content + AppInfo.getInstance().getClientId() + timestamp + AppInfo.getInstance().getClientKey();
        params.put("signature", Ut.md5(sigStr));

        // 公共参数
        params.putAll(AppInfo.getInstance().getCommonParams(timestamp));

        // The common parameters are added last, so any common key with the same name overwrites a
        // field set above.
        return params;
    }

    private void callbackSuccess(String response, SsjjHaiWaiListener listener) {
        // The translated text is returned as the message with code 0, and the params are empty.
        if (null != listener)
            listener.onCallback(0, response, new SsjjHaiWaiParams());
        else
            Ut.logBaseE("TranslateCenter","研发传入的翻译回调为空...");
    }

    private void callbackFailure(final String errorMsg, final SsjjHaiWaiListener callback) {
        // Failures use code 1 with the error text as the message; a null listener is silently
        // skipped.
        if (null != callback)
            callback.onCallback(1, errorMsg, new SsjjHaiWaiParams());
    }

    /**
     * If no system language is found, it falls back to LanguageHelper's current language; only
     * "zh" gets a region suffix.
     */
    private String currentLanguage(Context context) {
        String language = Ut.getSystemLanguage(context);
        String region = Ut.getSystemLanguageRegion(context);
        if (Ut.isStringEmpty(language)) {
            return LanguageHelper.getCurrentSpecLang();
        } else {
            // Only Chinese gets the region appended, to tell regional variants apart; other
            // languages are sent as a bare code.
            if ("zh".equals(language)) {
                Ut.logBaseI("TranslateCenter","获取设备语言：" + language + "_" + region);
                return language + "_" + region;
            } else {
                Ut.logBaseI("TranslateCenter","获取设备语言：" + language);
                return language;
            }
        }
    }

    /**
     * The format is chosen from the content itself, so a plain translate call whose text parses as
     * a JSON array also has only its "text" fields escaped.
     */
    private String toHtmlContent(String content) {
        if (Ut.isStringEmpty(content))
            return content;

        // json数组格式
        if (isJsonArray(content)) {
            // Per-item escaping touches only non-empty "text" values; any other fields pass
            // through unchanged.
            try {
                JSONArray contentArray = Ut.transformStrToJsonArray(content);
                if (null == contentArray)
                    return content;
                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject json = Ut.getJsonObject(contentArray, i);
                    String text = Ut.getJsonString(json, "text", "");
                    if (!Ut.isStringEmpty(text))
                        Ut.putJsonString(json, "text", Ut.replaceStrToHtml(text));
                }

                // If serialisation returns empty or anything throws, the original unescaped
                // content is sent instead.
                String result = Ut.transformJsonArrayToStr(contentArray);
                if (Ut.isStringEmpty(result))
                    return content;
                return result;
            } catch (Throwable e) {
                return content;
            }
        }
        // 普通字符串格式
        return Ut.replaceStrToHtml(content);
    }

    /**
     * Mirror of toHtmlContent on the reply: for an array only "text" fields are unescaped,
     * otherwise the whole string is.
     */
    private String fromHtmlContent(String content) {
        if (Ut.isStringEmpty(content)) {
            return content;
        }

        // json数组格式
        if (isJsonArray(content)) {
            try {
                JSONArray contentArray = Ut.transformStrToJsonArray(content);
                if (null == contentArray)
                    return content;
                // Items whose "text" is missing or empty are left as the server returned them.
                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject json = Ut.getJsonObject(contentArray, i);
                    String text = Ut.getJsonString(json, "text", "");
                    if (!Ut.isStringEmpty(text)) {
                        Ut.putJsonString(json, "text", Ut.htmlReplace(text));
                    }
                }

                String result = Ut.transformJsonArrayToStr(contentArray);
                if (Ut.isStringEmpty(result)) {
                    return content;
                }
                return result;
            } catch (Throwable e) {
                return content;
            }
        }
        // 普通字符串格式
        return Ut.htmlReplace(content);
    }
}
