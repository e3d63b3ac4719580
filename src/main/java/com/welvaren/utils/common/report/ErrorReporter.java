/*
 * Sends each error report as a form-encoded POST through the shared HttpHelper without waiting for
 * the answer, and logs the result. The two- and three-argument overloads fill in an error code of
 * 0 and, where no request is given, a null request; all three funnel into the four-argument
 * report.
 */
package com.welvaren.utils.common.report;

import com.welvaren.base.plugin.base.init.net.NetUrlConfig;
import com.welvaren.utils.Ut;
import com.welvaren.utils.http.HttpCallback;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.model.HttpRequest;
import com.welvaren.utils.http.core.model.HttpResponse;

/**
 * Posts error reports to NetUrlConfig.sErrorReportUrl. A failed report is only logged, never
 * reported again.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(int code, String msg) {
        // errorCode 0 and a null request, so request_url is sent as an empty string.
        report(code, 0, msg, null);
    }

    public void report(int code, String msg, HttpRequest request) {
        report(code, 0, msg, request);
    }

    public void report(int code, int errorCode, String msg, HttpRequest request) {
        // Logged locally before the request is made, so the error shows in the log even if the
        // report never leaves the device.
        Ut.logBaseE(TAG, "report " + code + ": " + msg);
        // A null msg is stored as null and encoded by HttpHelper as an empty value. The URL is
        // read when report runs, so a later change to sErrorReportUrl affects only later reports.
        HttpRequest reportRequest = new HttpRequest.Builder()
                .url(NetUrlConfig.sErrorReportUrl)
                .method(HttpRequest.HttpMethod.POST)
                .addParam("code", String.valueOf(code))
                .addParam("msg", msg)
                .addParam("error_code", String.valueOf(errorCode))
                .addParam("request_url", request == null ? "" : request.getUrl())
                .build();
        // send returns at once. The callbacks below run later on HttpHelper's pool thread, not on
        // the thread that called report.
        HttpHelper.getInstance().send(reportRequest, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // Any HTTP answer lands here, including 4xx and 5xx, so a server-side rejection is
                // logged as "sent" with its status code.
                Ut.logBaseI(TAG, "report " + code + " sent: " + response.getCode());
            }

            @Override
            public void onFailure(HttpError error) {
                Ut.logBaseE(TAG, "report " + code + " not sent: " + error.getMessage());
            }
        });
    }
}
