package com.brateria;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** Another user of the backend stand-in, acting through its REST API the way another phone would. */
public class Peer {
    static final String BASE = "http://127.0.0.1:" + AppTestCase.PORT;
    private static final OkHttpClient http = new OkHttpClient();
    private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    public final String uuid, token, email, phone, password, firstName;

    private Peer(JsonObject login, String email, String phone, String password, String firstName) {
        this.uuid = login.get("uuid").getAsString();
        this.token = login.get("auth_token").getAsString();
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.firstName = firstName;
    }

    /** A new user with a unique email and US phone number. */
    public static Peer create(String firstName, String lastName) {
        return create(firstName, lastName, String.format("+1415555%04d", seq.get() % 10000));
    }

    /** A new user with a unique email and the given phone number. */
    public static Peer create(String firstName, String lastName, String phone) {
        String email = firstName.toLowerCase() + seq.incrementAndGet() + "@example.com";
        JsonObject b = json("first_name", firstName, "last_name", lastName, "email", email, "phone", phone, "password", "secret1");
        return new Peer(send("POST", "/_test/users", b).getAsJsonObject(), email, phone, "secret1", firstName);
    }

    /** The stand-in's record of a user: users/self plus push tokens ("devices"), open sockets, last reset mail, Facebook token and blocked users. */
    static JsonObject state(String uuid) {
        return send("GET", "/_test/users/" + uuid, null).getAsJsonObject();
    }

    /** A JSON object of names and their values. */
    static JsonObject json(String... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) o.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        return o;
    }

    /** Calls the REST API (path under /api/2.0, query allowed) as this user. */
    public JsonElement api(String method, String path, JsonElement body) {
        return send(method, apiPath(path), body);
    }

    /** Calls the REST API (path under /api/2.0) as this user with a form body of names and values. */
    public JsonElement form(String method, String path, String... namesAndValues) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) form.add(namesAndValues[i], namesAndValues[i + 1]);
        return call(method, apiPath(path), form.build());
    }

    /** The channel's latest posts (up to 100) as this user sees them on the stand-in. */
    public JsonArray posts(String channel) {
        return api("GET", "/channels/" + channel + "/posts.json?limit=100", null).getAsJsonObject().getAsJsonArray("posts");
    }

    /** This user's subscription to the channel on the stand-in (null if none). */
    public JsonObject subscription(String channel) {
        for (JsonElement s : api("GET", "/users/self.json", null).getAsJsonObject().getAsJsonArray("subscriptions"))
            if (s.getAsJsonObject().getAsJsonObject("channel").get("uuid").getAsString().equals(channel)) return s.getAsJsonObject();
        return null;
    }

    private String apiPath(String path) {
        return "/api/2.0" + path + (path.contains("?") ? "&" : "?") + "auth_token=" + token;
    }

    static JsonElement send(String method, String path, JsonElement body) {
        return call(method, path, body == null ? (method.equals("GET") || method.equals("DELETE") ? null
                : RequestBody.create(MediaType.parse("text/plain"), ""))
                : RequestBody.create(MediaType.parse("application/json"), body.toString()));
    }

    private static JsonElement call(String method, String path, RequestBody rb) {
        try {
            Response r = http.newCall(new Request.Builder().url(BASE + path).method(method, rb).build()).execute();
            String s = r.body().string();
            if (!r.isSuccessful()) throw new IllegalStateException(method + " " + path + ": " + r.code() + " " + s);
            return s.isEmpty() ? null : new JsonParser().parse(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens a socket.io session of this user on the stand-in (xhr-polling) and joins all its chats; returns its id. */
    public String socket() {
        try {
            Response r = http.newCall(new Request.Builder().url(BASE + "/socket.io/1/").header("auth-token", token).build()).execute();
            String sid = r.body().string().split(":")[0];
            emit(sid, "subscribe-all", null);
            return sid;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends a socket.io event with one argument (or none) on a session. */
    public void emit(String sid, String event, JsonElement arg) {
        JsonObject m = new JsonObject();
        m.addProperty("name", event);
        JsonArray args = new JsonArray();
        if (arg != null) args.add(arg);
        m.add("args", args);
        try {
            http.newCall(new Request.Builder().url(BASE + "/socket.io/1/xhr-polling/" + sid)
                    .post(RequestBody.create(MediaType.parse("text/plain"), "5:::" + m)).build()).execute().body().string();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The frames waiting on a session (waits up to the stand-in's poll time for the first). */
    public String poll(String sid) {
        try {
            return http.newCall(new Request.Builder().url(BASE + "/socket.io/1/xhr-polling/" + sid).build()).execute().body().string();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The bytes at a URL, as any client fetches them. */
    public static byte[] bytes(String url) {
        try {
            return http.newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
