/*
 * Stand-in for the sales app's own backend server (the "mobile" web service the app reaches at
 * <server host>/mobile-0.0.1-SNAPSHOT/...: userlogin/*.do, downlinkdata/downlink.do,
 * uplinkdata/uplink.do, mobile/download.do, mobile/upload.do, im/*.do), which can't be had.
 * It listens on 127.0.0.1 only, keeps everything in memory, starts from the seed file
 * stubs/server/seed.json and does the real work: it checks accounts and passwords, sends (records)
 * SMS codes, stores what the app uplinks and hands it back in later downlinks.
 *
 * Start: java stubserver.StubServer <port> [seed file]; in tests: StubServer.start(0), port(), stop().
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** One request as the handlers see it: path below the service root, all fields, files. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        String body = "";
        String host; // the address the app asked (Host header), for links it follows

        /** The named field parsed as a JSON object; a raw JSON body stands in when it is absent. */
        JsonObject json(String name) {
            String text = params.get(name);
            if (text == null) {
                text = body.trim().startsWith("{") ? body : "{}";
            }
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonPrimitive()) {
                e = JsonParser.parseString(e.getAsString());
            }
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    /** A handler's answer: JSON, plain text, or bytes with their content type. */
    static final class Res {
        final int status;
        final String type;
        final byte[] bytes;

        Res(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Res json(JsonObject o) {
            return new Res(200, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res text(String s) {
            return new Res(200, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Res handle(Req r) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        new Api(store).register(routes);
        new CustomersApi(store).register(routes);
        new VisitsApi(store).register(routes);
        new WorkApi(store).register(routes);
        new ReportsApi(store).register(routes);
        new ImApi(store).register(routes);
        new MoreApi(store).register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", ex -> serve(ex));
        http.start();
    }

    /** Starts on the port (0 picks a free one) with the seed file given by -Dstubserver.seed or stubs/server/seed.json. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
    }

    public static StubServer start(int port, File seed) throws IOException {
        return new StubServer(port, new Store(seed));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The host:port to put into the app's server-host setting. */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <port> [seed.json]");
            System.exit(2);
        }
        StubServer s = args.length > 1 ? start(Integer.parseInt(args[0]), new File(args[1]))
                : start(Integer.parseInt(args[0]));
        System.out.println("[stubserver] listening on http://" + s.host());
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = read(ex);
            Handler h = route(r);
            res = h == null ? error(404, "unknown request: " + r.path) : h.handle(r);
            System.out.println("[stubserver] " + r.method + " " + r.path + " -> " + res.status);
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(res.bytes);
        out.close();
    }

    private static Res error(int status, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "-1");
        o.addProperty("desc", desc);
        return new Res(status, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * By path first (the part after the service root, or any path ending in a known one), then by
     * the fields that name the kind of request (see Api.kind).
     */
    private Handler route(Req r) {
        Handler h = routes.get(r.path.startsWith("files/") ? "files" : r.path);
        if (h != null) {
            return h;
        }
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            if (r.path.endsWith("/" + e.getKey())) {
                return e.getValue();
            }
        }
        return routes.get(Api.kind(r));
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.host = ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        int root = path.indexOf("/mobile-0.0.1-SNAPSHOT/");
        r.path = root >= 0 ? path.substring(root + "/mobile-0.0.1-SNAPSHOT/".length()) : path.replaceFirst("^/+", "");
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
        }
        return r;
    }

    private static void form(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Splits a multipart body into its text fields and its files (by field name). */
    private static void multipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attr(headers, "name");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attr(headers, "filename") != null) {
                r.files.put(name + ":" + attr(headers, "filename"), bytes);
            } else if (name != null) {
                r.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
