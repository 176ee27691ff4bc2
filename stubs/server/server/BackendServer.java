// Stand-in for the app's backend: HTTP server for the REST API, socket.io, uploads, media, Venmo linking and test helpers.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs on 127.0.0.1. {@code main} takes the port; tests use {@code new BackendServer().start(port)} and
 * {@code stop()}. Templates come from the app's {@code src/main/res/raw/templates.json}.
 */
public class BackendServer {

    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        /** Returns a JsonElement (sent as 200), a Res, or null to drop the connection unanswered. */
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, Pattern pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    final Api api;
    final SocketIo socketIo;
    private HttpServer http;
    private ExecutorService executor;

    public BackendServer() throws IOException {
        this(new File("src/main/res/raw/templates.json"));
    }

    public BackendServer(File templatesJson) throws IOException {
        api = new Api(templatesJson);
        socketIo = new SocketIo(api);
        api.socket = socketIo;
        Media media = new Media(api);
        api.routes(this);
        socketIo.routes(this);
        media.routes(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new BackendServer().start(port);
        System.out.println("backend stand-in on http://127.0.0.1:" + port);
    }

    public synchronized BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            socketIo.closeAll();
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** Registers a route; "{}" in the path stands for one path segment, handed over as a group. */
    void route(String method, String path, boolean auth, Handler handler) {
        String regex = path.replace(".", "\\.").replace("{}", "([^/]+)").replace("{path}", "(.+)");
        routes.add(new Route(method, Pattern.compile(regex), auth, handler));
    }

    /** A route under the versioned REST base, authenticated unless said otherwise. */
    void api(String method, String path, boolean auth, Handler handler) {
        route(method, "/api/2.0" + path, auth, handler);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            Route route = null;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(r.path);
                if (candidate.method.equals(r.method) && m.matches()) {
                    route = candidate;
                    r.match = m;
                    break;
                }
            }
            if (route == null) {
                throw new HttpError(404, "not found: " + r.method + " " + r.path);
            }
            Object out;
            if (r.path.startsWith("/socket.io/")) {
                // long polls wait outside the store lock
                out = route.handler.handle(r);
            } else {
                synchronized (api) {
                    if (route.auth) {
                        r.user = api.tokens.get(r.q("auth_token"));
                        if (r.user == null) {
                            throw new HttpError(401, "authentication required");
                        }
                    }
                    out = route.handler.handle(r);
                }
            }
            if (out == null) {
                ex.close();
                return;
            }
            res = out instanceof Res ? (Res) out : Res.json(200, (JsonElement) out);
        } catch (HttpError e) {
            res = Res.json(e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, Api.error(500, String.valueOf(e)));
        }
        send(ex, res);
    }

    private static void send(HttpExchange ex, Res res) throws IOException {
        ex.getResponseHeaders().set("Content-Type", res.type);
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    /** One request: method, path, query and form parameters, raw body, path groups and the caller. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final byte[] body;
        Map<String, List<String>> form;
        Matcher match;
        Api.User user;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = ex.getRequestURI().getPath();
            this.query = params(ex.getRequestURI().getRawQuery());
            this.body = readAll(ex.getRequestBody());
        }

        String group(int i) {
            return match.group(i);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String contentType() {
            String type = header("Content-Type");
            return type == null ? "" : type.toLowerCase();
        }

        /** "http://host:port" as the client addressed this server. */
        String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }

        String q(String name) {
            return first(query, name);
        }

        List<String> qs(String name) {
            return all(query, name);
        }

        boolean isForm() {
            return contentType().startsWith("application/x-www-form-urlencoded");
        }

        Map<String, List<String>> form() {
            if (form == null) {
                form = isForm() ? params(text()) : new LinkedHashMap<String, List<String>>();
            }
            return form;
        }

        String f(String name) {
            return first(form(), name);
        }

        List<String> fs(String name) {
            return all(form(), name);
        }

        private static String first(Map<String, List<String>> params, String name) {
            List<String> values = all(params, name);
            return values.isEmpty() ? null : values.get(0);
        }

        private static List<String> all(Map<String, List<String>> params, String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            JsonElement e = body.length == 0 ? null : JsonParser.parseString(text());
            if (e == null || !e.isJsonObject()) {
                throw new HttpError(400, "a JSON object body is required");
            }
            return e.getAsJsonObject();
        }
    }

    /** A response: status, content type, body and extra headers. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, JsonElement json) {
            return new Res(status, "application/json; charset=utf-8",
                gson.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String type, String text) {
            return new Res(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Ends a request with the given status and JSON body. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        /** The API's error body: {"error":{"code":status,"msg":msg}}. */
        HttpError(int status, String msg) {
            this(status, Api.error(status, msg));
        }
    }

    static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = out.get(key);
            if (values == null) {
                out.put(key, values = new ArrayList<>());
            }
            values.add(value);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
