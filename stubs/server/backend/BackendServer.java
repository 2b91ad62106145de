package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the community backend that config/ApiUrls.kt names (test sources only, never in the app).
 * Serves every path the server classes call under http://127.0.0.1:&lt;port&gt;/icp/app/, from state in memory
 * seeded by stubs/server/seed.json (system property icommunity.seed overrides the path); see {@link Routes}.
 * Replies are {"code":"1","message":…,"data":…}; a refused request gets code "0" with a Chinese message; a call
 * whose token header is unknown gets HTTP 401. Alone: {@code java backend.BackendServer <port>} (0 = free port).
 */
public final class BackendServer {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    private static String base;

    interface Route { Object run(Req r); }

    /** A refused request: code "0" and this message. */
    static final class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    public static void main(String[] args) throws Exception {
        base = serve(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(base);
    }

    /** Starts the stand-in once per JVM on a free port and returns its base URL (ends with "/icp/app/"). */
    public static synchronized String start() {
        if (base == null) {
            // Threads started from a daemon thread are daemons, so the server never keeps a test JVM alive.
            Thread t = new Thread(() -> { try { base = serve(0); } catch (IOException e) { throw new RuntimeException(e); } });
            t.setDaemon(true);
            t.start();
            try { t.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            if (base == null) throw new IllegalStateException("backend stand-in did not start");
        }
        return base;
    }

    private static final Map<String, String> canned = new HashMap<>();

    /** The next request to this path (relative to the base URL, no query) gets this body as it is, with HTTP 200:
     *  a reply that no route gives, such as the empty or non-JSON body of a failing gateway. */
    public static synchronized void replyOnce(String path, String body) { canned.put(path, body); }

    /** The last SMS code issued for this phone, or null. */
    public static synchronized String smsCode(String phone) { return Routes.codes.get(phone); }

    /** A copy of one table of the state (users, bindings, relations, vehicles, invites, repairs, lockRepairs,
     *  complaints, declares, lockApplies, locks, rents, feedbacks), as JSON objects. */
    public static synchronized List<JsonObject> table(String name) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject j : Routes.t(name)) copy.add(j.deepCopy());
        return copy;
    }

    /** Serves one request in-process, as the HTTP server would: path relative to the base URL (with its query),
     *  token header or null, JSON body or null; returns the reply body. */
    public static String call(String method, String path, String token, String body) {
        start();
        return (String) dispatch(method, path, token, body)[1];
    }

    static String serve(int port) throws IOException {
        Routes.load();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/icp/app/", BackendServer::handle);
        s.createContext("/icp/app/images/", BackendServer::image);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/icp/app/";
    }

    static void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream is = ex.getRequestBody()) { for (int k; (k = is.read(buf)) > 0; ) in.write(buf, 0, k); }
        String q = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath().substring("/icp/app/".length()) + (q == null ? "" : "?" + q);
        String body;
        synchronized (BackendServer.class) { body = canned.remove(ex.getRequestURI().getPath().substring("/icp/app/".length())); }
        Object[] reply = body != null ? new Object[]{200, body} : dispatch(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("token"),
                new String(in.toByteArray(), StandardCharsets.UTF_8));
        byte[] out = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders((Integer) reply[0], out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** GET images/{id}: an uploaded image's bytes (no token, as the app's image loaders send none); 404 when unknown. */
    static void image(HttpExchange ex) throws IOException {
        byte[] img = Routes.images.get(ex.getRequestURI().getPath().substring("/icp/app/images/".length()));
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(img == null ? 404 : 200, img == null ? -1 : img.length);
        try (OutputStream os = ex.getResponseBody()) { if (img != null) os.write(img); }
    }

    /** Finds the route by the longest known path prefix (the rest, numbers or flags, are path arguments), checks the token and runs it. */
    static synchronized Object[] dispatch(String method, String uri, String token, String body) {
        Req r = new Req(method, uri, token, body);
        String[] seg = r.path.split("/");
        Route route = null;
        String key = r.path;
        for (int n = seg.length; n > 0 && route == null; n--) {
            key = String.join("/", Arrays.copyOf(seg, n));
            r.tail = Arrays.copyOfRange(seg, n, seg.length);
            route = String.join("/", r.tail).matches("((\\d+|true|false)(/|$))*") ? Routes.ROUTES.get(key) : null;
        }
        int status = 200;
        JsonObject reply;
        if (route == null) {
            status = 404;
            reply = envelope("0", "接口不存在", null);
        } else if (!key.startsWith("userRegister/noLogin/") && !key.equals("inviteHouse/share")
                && (r.user = Routes.userOf(token)) == null) {
            status = 401;
            reply = envelope("0", "登录已失效，请重新登录", null);
        } else {
            try {
                reply = envelope("1", "操作成功", route.run(r));
            } catch (Refused e) {
                reply = envelope("0", e.getMessage(), new JsonObject());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                reply = envelope("0", "服务器异常", new JsonObject());
            }
        }
        System.out.println("[backend] " + method + " " + r.path + " -> " + status + " " + reply.get("code").getAsString());
        return new Object[]{status, G.toJson(reply)};
    }

    static JsonObject envelope(String code, String message, Object data) {
        return o("code", code, "message", message, "data", data);
    }

    /** A JSON object from key, value pairs (values: strings, numbers, booleans, JSON, lists). */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], G.toJsonTree(kv[i + 1]));
        return j;
    }

    /** The text of a member, "" when absent. */
    static String s(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The number of a member, 0 when absent or not a number. */
    static int n(JsonObject j, String k) {
        try { return Integer.parseInt(s(j, k)); } catch (NumberFormatException e) { return 0; }
    }

    /** One request: method, path below the base URL, query, JSON body, token, path arguments and its user. */
    static final class Req {
        final String method, path, token;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        String[] tail = {};
        JsonObject user;

        Req(String method, String uri, String token, String text) {
            this.method = method;
            this.token = token;
            int i = uri.indexOf('?');
            path = (i < 0 ? uri : uri.substring(0, i)).replaceAll("^/+|/+$", "");
            if (i >= 0) for (String kv : uri.substring(i + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) query.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
            }
            JsonElement e = text == null || text.trim().isEmpty() ? null : JsonParser.parseString(text);
            body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The first of these parameters given in the body or the query, or null. */
        String p(String... keys) {
            for (String k : keys) {
                JsonElement e = body.get(k);
                if (e != null && e.isJsonPrimitive()) return e.getAsString();
                if (query.containsKey(k)) return query.get(k);
            }
            return null;
        }

        /** The first of these parameters that is not empty; else the request is refused with this message. */
        String need(String refusal, String... keys) {
            String v = p(keys);
            if (v == null || v.trim().isEmpty()) throw new Refused(refusal);
            return v;
        }

        /** A list in the body, or null. */
        JsonArray arr(String k) { return body.has(k) && body.get(k).isJsonArray() ? body.getAsJsonArray(k) : null; }

        /** The i-th path argument, or null. */
        String t(int i) { return i < tail.length ? tail[i] : null; }

        private static String dec(String s) {
            try { return URLDecoder.decode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
        }
    }
}
