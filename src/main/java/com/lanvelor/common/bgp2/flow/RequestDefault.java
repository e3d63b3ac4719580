/*
 * Sends one HTTP request through HttpURLConnection and maps the result to BgpBack statuses: 200
 * gives 1 with the body, 404 gives -2, and any other code or any exception gives -1. Parameters
 * are URL-encoded once. They go into the query string for GET and into a form body for any other
 * method. The param's headers are copied as given. The callback runs once, after the connection
 * has been disconnected.
 */
package com.lanvelor.common.bgp2.flow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HttpURLConnection request, run on the calling thread.
 */
class RequestDefault implements IBgpRequest {

    private static final int TIMEOUT_MS = 10000;

    @Override
    public void doRequest(String url, BgpParam param, BgpBack back) {
        BgpResponse response = new BgpResponse();
        response.requestUrl = url;
        int status;
        HttpURLConnection conn = null;
        try {
            // A null or empty method falls back to GET, and the method is upper-cased, so "post"
            // becomes "POST".
            String method = param.method == null || param.method.length() == 0 ? "GET" : param.method.toUpperCase();
            boolean isGet = "GET".equals(method);
            String query = encodeParams(param.params);

            String requestUrl = url;
            if (isGet && query.length() > 0) {
                requestUrl = url + (url.contains("?") ? "&" : "?") + query;
            }
            // Recorded before connecting, so a failed connection still reports the full URL that
            // was tried.
            response.requestUrl = requestUrl;

            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // A null headers map throws here, and the request is reported as status -1.
            for (Map.Entry<String, String> header : param.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (!isGet) {
                conn.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they supplied.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(query.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            // Sends the request if it has not been sent yet, and can throw. A throw lands in the
            // catch as status -1.
            int code = conn.getResponseCode();
            response.httpCode = code;
            if (code == HttpURLConnection.HTTP_OK) {
                // Only a 200 body is read; every other code leaves data null.
                response.data = readAll(conn.getInputStream());
                response.msg = "success";
                status = 1;
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                response.msg = "http code 404";
                status = -2;
            } else {
                response.msg = "http code " + code;
                status = -1;
            }
        } catch (Exception e) {
            response.exception = e;
            response.msg = "request err: " + e;
            status = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Called once, outside the try, so an error in the callback is not reported as a failed request.
        back.onBack(status, response.msg, response);
    }

    private static String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            // Null params give "", so GET adds no query and other methods send an empty body.
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value encodes as empty: {level=null} gives "level=". URLEncoder also turns
            // spaces into "+".
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
