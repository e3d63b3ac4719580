// Stand-in for the SDK maker's servers (JDK com.sun.net.httpserver): HTTP on port 80 and HTTPS on
// port 443 of each loopback address it is started on; an address with no listener is a host that is
// down. Every answer is computed from the request. The HTTPS key comes from the keystore the build
// makes (javax.net.ssl.keyStore).
package com.welvaren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final String HF_GAME_INFO = "/api/hfgame/info";
    public static final String TRANSLATE_MS = "/api/translate/ms";
    public static final String TRANSLATE_GOOGLE = "/api/translate/google";
    public static final String TRANSLATE_BATCH = "/api/translate/ms/batch";
    public static final String ERROR_REPORT = "/api/error/report";
    public static final String ORDER_ONESTORE = "/api/order/onestore";
    public static final String ORDER_SAMSUNG = "/api/order/samsung";
    public static final String APM = "/api/apm/";
    public static final String ROUTER = "/router";
    public static final String NOC = "/noc.txt";
    public static final String BGP_API = "/api/bgp/echo";

    /** The client key the game gives AppInfo; translation signatures are checked with it. */
    public static volatile String clientKey = "";
    /** The sign key of the BGP client; router signs are checked with it. */
    public static volatile String bgpSignKey = "";
    /** Reserve hosts the router gives for a main host; none for a host not listed. */
    public static final Map<String, List<String>> reserveHosts = new ConcurrentHashMap<>();
    /** The dc_duration /noc.txt answers. */
    public static volatile long dcDuration = 3600;

    private static final Set<String> started = new HashSet<>();
    private static final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    /** Starts HTTP :80 and HTTPS :443 on each address not started yet. */
    public static synchronized void start(String... addresses) throws Exception {
        for (String address : addresses) {
            if (!started.add(address))
                continue;
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", StubServer::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            System.out.println("[stub server] listening on " + address + ":80 and :443");
        }
    }

    /** The params of each request that reached a path, oldest first (APM paths under APM). */
    public static List<Map<String, String>> received(String path) {
        return received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
    }

    public static void clearReceived() {
        received.clear();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            String host = exchange.getLocalAddress().getAddress().getHostAddress();
            received(path.startsWith(APM) ? APM : path).add(params);
            System.out.println("[stub server] " + host + " " + exchange.getRequestMethod() + " " + path + " " + params);
            int status = 200;
            String body;
            switch (path.startsWith(APM) ? APM : path) {
                case HF_GAME_INFO:
                    body = gameInfo(params);
                    break;
                case TRANSLATE_MS:
                    // this service answers success with code 1, which the SDK takes through serverRet
                    body = translate(params, false, 1);
                    break;
                case TRANSLATE_GOOGLE:
                    body = translate(params, false, 0);
                    break;
                case TRANSLATE_BATCH:
                    body = translate(params, true, 0);
                    break;
                case ORDER_ONESTORE:
                    body = order(params, "originalData", "purchaseToken", "product_id", "signature", "callback_info", "uid");
                    break;
                case ORDER_SAMSUNG:
                    body = order(params, "product_id", "receipt_data", "transaction_id", "uid");
                    break;
                case ERROR_REPORT:
                case APM:
                    body = envelope(0, "received", null);
                    break;
                case ROUTER:
                    if (!md5(params.get("h") + "_ssjj_" + bgpSignKey).equals(params.get("sign"))) {
                        status = 403;
                        body = envelope(1, "sign error", null);
                    } else {
                        List<String> hosts = reserveHosts.getOrDefault(params.get("h"), Collections.emptyList());
                        body = new JSONObject().put("list", new JSONArray(hosts)).toString();
                    }
                    break;
                case NOC:
                    body = new JSONObject().put("dc_duration", dcDuration).toString();
                    break;
                case BGP_API:
                    body = envelope(0, "ok", new JSONObject().put("host", host).put("params", new JSONObject(params)));
                    break;
                default:
                    status = 404;
                    body = "not found";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static String gameInfo(Map<String, String> params) throws Exception {
        if (isEmpty(params.get("uid")))
            return envelope(1, "uid is empty", null);
        // The game list is the fixed file stubs/hf_games.json, resolved against the working
        // directory and read again on each request. It is not live data, and a missing file ends
        // in the catch below with no answer body.
        return envelope(0, "ok", new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/hf_games.json")), StandardCharsets.UTF_8)));
    }

    /** Checks content_md5 and signature as the SDK makes them, then tags each text with the target. */
    private static String translate(Map<String, String> params, boolean batch, int successCode) throws Exception {
        String content = params.getOrDefault("content", "");
        String target = params.getOrDefault("target", "");
        String md5 = md5(content);
        String signature = md5(params.getOrDefault("source", "") + target + md5
                + params.getOrDefault("client_id", "") + params.getOrDefault("time", "") + clientKey);
        if (!md5.equals(params.get("content_md5")) || !signature.equals(params.get("signature")))
            return envelope(-1, "signature error", null);
        // Instead of translating, the service returns each text with the target and ": " put in
        // front. For example, target "ko" and content "hi" give "ko: hi", and a batch changes only
        // items that have a "text" key.
        String tag = target + ": ";
        if (!batch)
            return envelope(successCode, "ok", tag + content);
        JSONArray items = new JSONArray(content);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("text"))
                item.put("text", tag + item.getString("text"));
        }
        return envelope(successCode, "ok", items);
    }

    private static String order(Map<String, String> params, String... fields) throws Exception {
        for (String field : fields) {
            if (isEmpty(params.get(field)))
                return envelope(1, "order refused: " + field + " is missing", null);
        }
        return envelope(0, "order accepted", new JSONObject().put("order_id", md5(params.toString())));
    }

    private static String envelope(int code, String msg, Object data) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("msg", msg);
        if (data != null)
            json.put("data", data);
        return json.toString();
    }

    private static Map<String, String> params(HttpExchange exchange) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : new String[]{query, body}) {
            if (isEmpty(part))
                continue;
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    static String md5(String str) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
