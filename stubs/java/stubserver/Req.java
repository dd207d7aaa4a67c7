package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request: path parameters, query, headers, body, and the caller once authenticated. */
final class Req {
    final StubServer server;
    final HttpExchange ex;
    final Map<String, String> params;
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] body;
    private JsonObject json;
    Store.Device device;
    Store.Account account;
    String accessToken;

    Req(StubServer server, HttpExchange ex, Map<String, String> params, byte[] body) {
        this.server = server;
        this.ex = ex;
        this.params = params;
        this.body = body;
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = StubServer.decode(eq < 0 ? part : part.substring(0, eq));
            query.put(k, eq < 0 ? "" : URLDecode(part.substring(eq + 1)));
        }
    }

    private static String URLDecode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    String p(String name) { return params.get(name); }

    String q(String name) { return query.get(name); }

    long qLong(String name, long dflt) {
        String v = query.get(name);
        try { return v == null || v.isBlank() ? dflt : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    boolean qBool(String name, boolean dflt) {
        String v = query.get(name);
        return v == null ? dflt : v.equalsIgnoreCase("true") || v.equals("1");
    }

    String h(String name) { return ex.getRequestHeaders().getFirst(name); }

    String method() { return ex.getRequestMethod(); }

    /** The server origin as the client addressed it, e.g. http://localhost:8787. */
    String origin() {
        String host = h("Host");
        if (host == null || host.isBlank()) return server.baseUrl();
        host = host.trim().toLowerCase();
        if (host.endsWith(":80")) host = host.substring(0, host.length() - 3);
        return "http://" + host;
    }

    String contentType() { String c = h("Content-Type"); return c == null ? "" : c; }

    JsonObject json() {
        if (json == null) {
            json = new JsonObject();
            if (body.length > 0 && !contentType().startsWith("multipart/")) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (e.isJsonObject()) json = e.getAsJsonObject();
                } catch (RuntimeException bad) {
                    throw new StubServer.Fail(400, "invalid_json", "request body is not JSON");
                }
            }
        }
        return json;
    }

    /** The first non-blank string among the given body fields (the app's callers name some fields two ways). */
    String s(String... keys) { return str(json(), keys); }

    String need(String... keys) {
        String v = s(keys);
        if (v == null) throw new StubServer.Fail(400, "invalid_request", "missing " + keys[0]);
        return v;
    }

    Long l(String... keys) { return lng(json(), keys); }

    Boolean b(String... keys) {
        for (String k : keys) {
            JsonElement e = json().get(k);
            if (e != null && e.isJsonPrimitive()) {
                if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
                return e.getAsString().equalsIgnoreCase("true");
            }
        }
        return null;
    }

    static String str(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive() && !e.getAsString().isBlank()) return e.getAsString();
        }
        return null;
    }

    static Long lng(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                try { return e.getAsLong(); } catch (NumberFormatException ignored) { }
            }
        }
        return null;
    }

    static JsonObject obj(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        }
        return null;
    }

    List<Multipart.Part> parts() {
        return Multipart.parse(contentType(), body);
    }
}
