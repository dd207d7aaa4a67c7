package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * In-memory stand-in for the app's backend. Routes are served at the root of the server URL,
 * the same way the app's Retrofit base URL is built (server URL + "/").
 * Every handler runs while holding the Store monitor; long-polls release it with Store.wait.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler { Object handle(Req r) throws Exception; }

    private record Route(String method, String[] parts, boolean auth, Handler h) {}

    final Store store;
    private final HttpServer http;
    private final ThreadPoolExecutor pool;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port, Path browseRoot) throws IOException {
        store = new Store(browseRoot);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        pool = new ThreadPoolExecutor(8, 256, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        AuthRoutes.register(this);
        ClipboardRoutes.register(this);
        ContactRoutes.register(this);
        FileRoutes.register(this);
        BrowseRoutes.register(this);
    }

    public static StubServer start(int port) throws IOException { return start(port, null); }

    public static StubServer start(int port, Path browseRoot) throws IOException {
        StubServer s = new StubServer(port, browseRoot);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://localhost:" + port(); }

    public void stop() {
        synchronized (store) { store.stopped = true; store.notifyAll(); }
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8787;
        Path root = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--browse-root")) root = Path.of(args[++i]).toAbsolutePath().normalize();
            else throw new IllegalArgumentException("usage: StubServer [--port N] [--browse-root DIR]");
        }
        StubServer s = start(port, root);
        System.out.println("[stub] listening on " + s.baseUrl()
                + (root != null ? " (browse root " + root + ")" : ""));
    }

    // ---- routing ----

    /** pattern like "GET devices/{id}/name"; auth=false for the few public routes. */
    void route(String spec, boolean auth, Handler h) {
        int sp = spec.indexOf(' ');
        routes.add(new Route(spec.substring(0, sp), spec.substring(sp + 1).split("/"), auth, h));
    }

    void route(String spec, Handler h) { route(spec, true, h); }

    private void serve(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            String[] segs = trimSlashes(path).split("/");
            Route match = null;
            Map<String, String> params = new LinkedHashMap<>();
            boolean pathKnown = false;
            for (Route rt : routes) {
                Map<String, String> p = matchParts(rt.parts, segs);
                if (p == null) continue;
                pathKnown = true;
                if (rt.method.equals(ex.getRequestMethod())) { match = rt; params = p; break; }
            }
            Req r = new Req(this, ex, params, readAll(ex.getRequestBody()));
            Object result;
            try {
                if (match == null) throw new Fail(pathKnown ? 405 : 404, pathKnown ? "method_not_allowed" : "not_found");
                synchronized (store) {
                    if (match.auth) store.authenticate(r);
                    result = match.h.handle(r);
                }
            } catch (Fail f) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("reasonCode", f.reasonCode);
                body.put("error", f.reasonCode);
                if (f.getMessage() != null) body.put("message", f.getMessage());
                body.putAll(f.extra);
                result = new Resp(f.status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                result = new Resp(500, "application/json",
                        GSON.toJson(Map.of("reasonCode", "internal_error", "error", "internal_error")).getBytes(StandardCharsets.UTF_8));
            }
            send(ex, result);
        } catch (IOException ignored) {
            // client went away
        }
    }

    private static Map<String, String> matchParts(String[] parts, String[] segs) {
        if (parts.length != segs.length) return null;
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("{")) p.put(parts[i].substring(1, parts[i].length() - 1), decode(segs[i]));
            else if (!parts[i].equals(segs[i])) return null;
        }
        return p;
    }

    private static void send(HttpExchange ex, Object result) throws IOException {
        Resp resp = result instanceof Resp rr ? rr
                : result == null ? new Resp(204, null, null)
                : new Resp(200, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (resp.contentType != null) ex.getResponseHeaders().set("Content-Type", resp.contentType);
        boolean noBody = resp.status == 204 || resp.status == 304 || ex.getRequestMethod().equals("HEAD");
        if (noBody) { ex.sendResponseHeaders(resp.status, -1); return; }
        if (resp.file != null) {
            ex.sendResponseHeaders(resp.status, resp.fileLength);
            try (OutputStream os = ex.getResponseBody(); var raf = new java.io.RandomAccessFile(resp.file.toFile(), "r")) {
                raf.seek(resp.fileOffset);
                byte[] buf = new byte[65536];
                long left = resp.fileLength;
                while (left > 0) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    os.write(buf, 0, n);
                    left -= n;
                }
            }
            return;
        }
        byte[] b = resp.body == null ? new byte[0] : resp.body;
        ex.sendResponseHeaders(resp.status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static byte[] readAll(InputStream in) throws IOException { return in.readAllBytes(); }

    static String trimSlashes(String s) {
        int a = 0, b = s.length();
        while (a < b && s.charAt(a) == '/') a++;
        while (b > a && s.charAt(b - 1) == '/') b--;
        return s.substring(a, b);
    }

    static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    // ---- small shared helpers ----

    /** Ordered JSON object from key/value pairs; null values are left out of the output. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A raw HTTP answer (bytes or a file slice) with headers. */
    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Path file;
        long fileOffset, fileLength;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Resp header(String k, String v) { headers.put(k, v); return this; }

        static Resp json(int status, Object o) {
            return new Resp(status, "application/json", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error answer: JSON {reasonCode, error, message?, ...extra}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String reasonCode;
        final Map<String, Object> extra = new LinkedHashMap<>();

        Fail(int status, String reasonCode) { this(status, reasonCode, null); }

        Fail(int status, String reasonCode, String message) {
            super(message, null, false, false);
            this.status = status;
            this.reasonCode = reasonCode;
        }

        Fail with(String k, Object v) { extra.put(k, v); return this; }
    }
}
