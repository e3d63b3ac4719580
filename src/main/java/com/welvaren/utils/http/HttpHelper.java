/*
 * Runs HTTP requests on a shared cached thread pool and reports back through HttpCallback. send
 * converts a model request into a message request, and the message response back into a model
 * response. execute hands doExecute to the pool. doExecute encodes the params, opens the
 * connection and reads the body. Builder sets debug logging and the timeout, and can install the
 * process-wide default that getInstance returns.
 */
package com.welvaren.utils.http;

import com.welvaren.utils.Ut;
import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.message.HttpRequest;
import com.welvaren.utils.http.core.message.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests over HttpURLConnection on a background thread. onSuccess is called for any HTTP
 * answer, onFailure when none came.
 */
public class HttpHelper {
    private static final String TAG = "HttpHelper";
    /**
     * One unbounded cached pool serves every HttpHelper instance. Callbacks therefore run on pool
     * threads, never on the caller's thread, and concurrent requests each get a thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Read and written only under the HttpHelper.class lock, in getInstance and in Builder.build.
     */
    private static HttpHelper sDefault;

    private final boolean debug;
    private final int connectTimeout;

    private HttpHelper(Builder builder) {
        this.debug = builder.debug;
        this.connectTimeout = builder.connectTimeout;
    }

    public static synchronized HttpHelper getInstance() {
        if (sDefault == null)
            sDefault = new Builder(false).build();
        return sDefault;
    }

    /**
     * Sends a model request through execute and hands the answer on as a model response.
     */
    public void send(final com.welvaren.utils.http.core.model.HttpRequest request, final HttpCallback callback) {
        Ut.logBaseI(TAG, "send " + (request.isGoogle() ? "google " : "") + "request: " + request.getUrl());
        // POST stays POST and GET becomes GET. The model enum has only these two values, so the
        // mapping is exhaustive.
        HttpRequest.Method method = request.getMethod() == com.welvaren.utils.http.core.model.HttpRequest.HttpMethod.POST
                ? HttpRequest.Method.POST : HttpRequest.Method.GET;
        HttpRequest messageRequest = new HttpRequest.Builder().setMethod(method)
                .setUrl(request.getUrl())
                .addParams(request.getParams())
                .build();
        execute(messageRequest, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // Status and body are copied across as they are, so an error status still arrives
                // through onSuccess and the caller must check the code.
                callback.onSuccess(new com.welvaren.utils.http.core.model.HttpResponse(response.getCode(), response.getBody()));
            }

            @Override
            public void onFailure(HttpError error) {
                callback.onFailure(error);
            }
        });
    }

    public void execute(final HttpRequest request, final HttpCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    // A malformed URL, an unreachable host, a timeout or any I/O error ends up
                    // here and becomes HttpError -1 carrying the exception's text.
                    response = doExecute(request);
                } catch (Exception e) {
                    Ut.logBaseE(TAG, "request failed: " + request.getUrl() + " " + e);
                    callback.onFailure(new HttpError(-1, String.valueOf(e)));
                    return;
                }
                // Called outside the try, so an exception thrown by the caller's onSuccess is not
                // also reported as onFailure. Instead it escapes into the pool thread.
                callback.onSuccess(response);
            }
        });
    }

    private HttpResponse doExecute(HttpRequest request) throws Exception {
        String query = encode(request.getParams());
        boolean post = request.getMethod() == HttpRequest.Method.POST;
        String url = request.getUrl();
        if (!post && !query.isEmpty())
            url += (url.contains("?") ? "&" : "?") + query;
        if (debug)
            Ut.logBaseI(TAG, request.getMethod() + " " + url + " " + request.getParams());

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The builder value is in seconds. The default of 15 gives 15000 ms for connecting and
            // again for each read, and 0 means no timeout at all.
            connection.setConnectTimeout(connectTimeout * 1000);
            connection.setReadTimeout(connectTimeout * 1000);
            connection.setRequestMethod(request.getMethod().name());
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // try-with-resources closes the body stream before getResponseCode, which sends
                // the request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // From 400 up, getInputStream throws, so the body comes from the error stream. That
            // stream can be null, which read turns into "".
            InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            String body = read(in);
            if (debug)
                Ut.logBaseI(TAG, "response " + code + ": " + body);
            return new HttpResponse(code, body);
        } finally {
            // Runs whether the request succeeded or threw, so a failed read does not leave the
            // connection open.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder builder = new StringBuilder();
        // Entries are encoded in map order, which is insertion order for the builders'
        // LinkedHashMaps. {a:"x y", b:null} becomes "a=x+y&b=", since URLEncoder turns a space
        // into "+" and a null value becomes empty.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0)
                builder.append('&');
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws Exception {
        if (in == null)
            return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered first and decoded as UTF-8 once at the end. A multibyte character
            // split across two reads is therefore still decoded correctly.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    public static class Builder {
        private final boolean debug;
        /**
         * Stays false unless set, so a plain build leaves the shared default untouched.
         */
        private boolean isDefault;
        private int connectTimeout = 15;

        /**
         * @param debug 是否打印请求和响应
         */
        public Builder(boolean debug) {
            this.debug = debug;
        }

        public Builder isDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        /**
         * @param seconds 连接和读取超时，单位秒
         */
        public Builder setConnectTimeout(int seconds) {
            this.connectTimeout = seconds;
            return this;
        }

        public HttpHelper build() {
            HttpHelper helper = new HttpHelper(this);
            // With isDefault set, the new helper replaces any existing default under the same lock
            // getInstance takes, so later getInstance callers get it.
            if (isDefault) {
                synchronized (HttpHelper.class) {
                    sDefault = helper;
                }
            }
            return helper;
        }
    }
}
