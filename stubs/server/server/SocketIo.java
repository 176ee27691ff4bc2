// Stand-in for the app's backend: socket.io 0.9 over xhr-polling, as AndroidAsync 2.1.6's SocketIOClient speaks it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import server.BackendServer.Req;
import server.BackendServer.Res;

/**
 * Handshake {@code POST|GET /socket.io/1/} with the {@code auth-token} header answers
 * {@code sid:60:60:xhr-polling}; the client then long-polls {@code GET /socket.io/1/xhr-polling/<sid>} and
 * posts its frames there. The session's channel set is only touched under the Api lock.
 */
final class SocketIo {
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final long POLL_MS = 20000;
    private static final long SESSION_TIMEOUT_MS = 60000;

    private static final class Session {
        final String sid = Api.token();
        final Api.User user;
        final Set<String> channels = new HashSet<>();
        final List<String> out = new ArrayList<>();
        long seen = System.currentTimeMillis();
        int polling;
        boolean closed;

        Session(Api.User user) {
            this.user = user;
        }
    }

    private final Api api;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    SocketIo(Api api) {
        this.api = api;
    }

    void routes(BackendServer s) {
        s.route("POST", "/socket.io/1/?", false, this::handshake);
        s.route("GET", "/socket.io/1/?", false, this::handshake);
        s.route("GET", "/socket.io/1/xhr-polling/{}", false, this::poll);
        s.route("POST", "/socket.io/1/xhr-polling/{}", false, this::receive);
    }

    private Object handshake(Req r) {
        Api.User user;
        synchronized (api) {
            user = api.tokens.get(r.header("auth-token"));
        }
        if (user == null) {
            return Res.text(401, TEXT, "handshake unauthorized");
        }
        expire();
        Session s = new Session(user);
        s.out.add("1::");
        sessions.put(s.sid, s);
        // Only xhr-polling is offered, whereas a socket.io 0.9 server by default also lists
        // websocket, htmlfile and jsonp-polling; the two 60s match its default heartbeat and close
        // timeouts.
        return Res.text(200, TEXT, s.sid + ":60:60:xhr-polling");
    }

    /**
     * Waits up to 20 s for frames (the client gives up at 30 s), else sends a heartbeat. An unknown or
     * closed session gets no answer at all: only a failed request ends the client's polling loop.
     */
    private Object poll(Req r) throws InterruptedException {
        Session s = sessions.get(r.group(1));
        if (s == null) {
            return null;
        }
        String body;
        synchronized (s) {
            s.polling++;
            try {
                long end = System.currentTimeMillis() + POLL_MS;
                long left;
                while (s.out.isEmpty() && !s.closed && (left = end - System.currentTimeMillis()) > 0) {
                    s.wait(left);
                }
                s.seen = System.currentTimeMillis();
                if (s.closed) {
                    return null;
                }
                if (s.out.isEmpty()) {
                    // A poll that waits its full 20 s with nothing queued gets a heartbeat "2::"
                    // here, whereas the socket.io 0.9 polling transport answers such a poll with a
                    // noop "8::".
                    s.out.add("2::");
                }
                body = frame(s.out);
                s.out.clear();
            } finally {
                s.polling--;
            }
        }
        return Res.text(200, TEXT, body);
    }

    /** A frame from the client. The answer is parsed as a frame again, so it is a noop "8::", not "1". */
    private Object receive(Req r) {
        Session s = sessions.get(r.group(1));
        if (s == null) {
            return null;
        }
        synchronized (s) {
            s.seen = System.currentTimeMillis();
        }
        String frame = r.text();
        // Only disconnect and event frames are acted on. Other frame types, such as plain or JSON
        // messages, are accepted and dropped, whereas socket.io 0.9 passes them on as message
        // events.
        if (frame.startsWith("0::")) {
            close(s);
        } else if (frame.startsWith("5:")) {
            JsonObject event = JsonParser.parseString(frame.split(":", 4)[3]).getAsJsonObject();
            JsonArray args = event.getAsJsonArray("args");
            JsonElement arg = args == null || args.size() == 0 ? null : args.get(0);
            synchronized (api) {
                onEvent(s, event.get("name").getAsString(), arg != null && arg.isJsonObject() ? arg.getAsJsonObject() : null);
            }
        }
        return Res.text(200, TEXT, "8::");
    }

    private void onEvent(Session s, String name, JsonObject arg) {
        if ("subscribe-all".equals(name)) {
            s.channels.clear();
            for (Api.Channel c : api.channelsOf(s.user)) {
                s.channels.add(c.uuid);
            }
        } else if ("subscribe".equals(name) || "unsubscribe".equals(name)) {
            for (JsonElement uuid : Api.elements(arg, "channel_uuids")) {
                Api.Channel c = api.channels.get(uuid.getAsString());
                if ("unsubscribe".equals(name)) {
                    s.channels.remove(uuid.getAsString());
                } else if (c != null && c.has(s.user)) {
                    s.channels.add(c.uuid);
                }
            }
        } else if ("typing".equals(name) || "typing-end".equals(name)) {
            Api.Channel c = api.channels.get(Api.str(arg, "channel_uuid"));
            if (c != null && c.has(s.user)) {
                JsonObject event = Api.obj("channel_uuid", c.uuid);
                event.add("data", Api.obj("user", api.userJson(s.user)));
                toChannel(c, name, event, s.user);
            }
        }
    }

    /** Sends an event to every socket that joined the channel, except those of one user. */
    void toChannel(Api.Channel c, String event, JsonElement payload, Api.User except) {
        expire();
        String frame = message(event, payload);
        for (Session s : sessions.values()) {
            if (s.user != except && s.channels.contains(c.uuid) && c.has(s.user)) {
                enqueue(s, frame);
            }
        }
    }

    void toUser(Api.User user, String event, JsonElement payload) {
        expire();
        String frame = message(event, payload);
        for (Session s : sessions.values()) {
            if (s.user == user) {
                enqueue(s, frame);
            }
        }
    }

    void join(Api.User user, Api.Channel c) {
        for (Session s : sessions.values()) {
            if (s.user == user) {
                s.channels.add(c.uuid);
            }
        }
    }

    void leave(Api.User user, Api.Channel c) {
        for (Session s : sessions.values()) {
            if (s.user == user) {
                s.channels.remove(c.uuid);
            }
        }
    }

    int count(Api.User user) {
        expire();
        int n = 0;
        for (Session s : sessions.values()) {
            n += s.user == user ? 1 : 0;
        }
        return n;
    }

    void closeAll() {
        for (Session s : sessions.values()) {
            close(s);
        }
    }

    private void close(Session s) {
        sessions.remove(s.sid);
        synchronized (s) {
            s.closed = true;
            s.notifyAll();
        }
    }

    /** Forgets sessions whose client stopped polling. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            synchronized (s) {
                if (s.polling == 0 && now - s.seen > SESSION_TIMEOUT_MS) {
                    sessions.remove(s.sid);
                }
            }
        }
    }

    private static void enqueue(Session s, String frame) {
        synchronized (s) {
            s.out.add(frame);
            s.notifyAll();
        }
    }

    private static String message(String event, JsonElement payload) {
        JsonObject m = Api.obj("name", event);
        JsonArray args = new JsonArray();
        args.add(payload);
        m.add("args", args);
        return "5:::" + BackendServer.gson.toJson(m);
    }

    /** One frame as is; several as \ufffd<length>\ufffd<frame>... */
    private static String frame(List<String> frames) {
        if (frames.size() == 1) {
            return frames.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String f : frames) {
            sb.append('\ufffd').append(f.length()).append('\ufffd').append(f);
        }
        return sb.toString();
    }
}
