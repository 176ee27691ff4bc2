package com.brateria;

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
        int n = seq.incrementAndGet();
        String email = firstName.toLowerCase() + n + "@example.com";
        String phone = String.format("+1415555%04d", n % 10000);
        JsonObject b = new JsonObject();
        b.addProperty("first_name", firstName);
        b.addProperty("last_name", lastName);
        b.addProperty("email", email);
        b.addProperty("phone", phone);
        b.addProperty("password", "secret1");
        return new Peer(send("POST", "/_test/users", b).getAsJsonObject(), email, phone, "secret1", firstName);
    }

    /** Calls the REST API (path under /api/2.0, query allowed) as this user. */
    public JsonElement api(String method, String path, JsonElement body) {
        return send(method, "/api/2.0" + path + (path.contains("?") ? "&" : "?") + "auth_token=" + token, body);
    }

    static JsonElement send(String method, String path, JsonElement body) {
        RequestBody rb = body == null ? (method.equals("GET") || method.equals("DELETE") ? null
                : RequestBody.create(MediaType.parse("text/plain"), ""))
                : RequestBody.create(MediaType.parse("application/json"), body.toString());
        try {
            Response r = http.newCall(new Request.Builder().url(BASE + path).method(method, rb).build()).execute();
            String s = r.body().string();
            if (!r.isSuccessful()) throw new IllegalStateException(method + " " + path + ": " + r.code() + " " + s);
            return s.isEmpty() ? null : new JsonParser().parse(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the REST API (path under /api/2.0) as this user with a form body of names and values. */
    public JsonElement form(String method, String path, String... namesAndValues) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) form.add(namesAndValues[i], namesAndValues[i + 1]);
        try {
            Response r = http.newCall(new Request.Builder().url(BASE + "/api/2.0" + path + (path.contains("?") ? "&" : "?")
                    + "auth_token=" + token).method(method, form.build()).build()).execute();
            String s = r.body().string();
            if (!r.isSuccessful()) throw new IllegalStateException(method + " " + path + ": " + r.code() + " " + s);
            return new JsonParser().parse(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new user with a unique email and the given phone number. */
    public static Peer create(String firstName, String lastName, String phone) {
        String email = firstName.toLowerCase() + seq.incrementAndGet() + "@example.com";
        JsonObject b = new JsonObject();
        b.addProperty("first_name", firstName);
        b.addProperty("last_name", lastName);
        b.addProperty("email", email);
        b.addProperty("phone", phone);
        b.addProperty("password", "secret1");
        return new Peer(send("POST", "/_test/users", b).getAsJsonObject(), email, phone, "secret1", firstName);
    }
}
