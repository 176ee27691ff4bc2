// Stand-in for the app's backend: in-memory users, channels, subscriptions and posts behind REST API 2.0, and the GCM push log.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.BackendServer.HttpError;
import server.BackendServer.Req;
import server.BackendServer.Res;

/** The store and every REST endpoint the app calls. All access runs under this object's lock. */
final class Api {
    static final String SYSTEM_UUID = "AAAAAAAAAAAAAAAAAAAAAA";
    private static final String CONTACTS_SALT = "d34db33fm0rdec@i";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_.]{2,30}$");
    private static final Pattern GIF = Pattern.compile("^#\\s*(\\S.*)$");
    private static final Pattern POLL = Pattern.compile("^/yn\\s+(.+)$", Pattern.DOTALL);
    private static final Pattern PAY = Pattern.compile(
        "^/pay\\s+(.+?)\\s+\\$(\\d+(?:\\.\\d{1,2})?)(?:\\s+for\\s+(.+))?$", Pattern.DOTALL);
    private static final Pattern MUSTACHE = Pattern.compile("\\{\\{\\{?\\s*([\\w.]+)\\s*\\}?\\}\\}");
    private static final SecureRandom random = new SecureRandom();

    /** Wraps HTML posts; the page calls the API with the token that the app puts into brateriaJson. */
    static final String POST_HEADER = "<!DOCTYPE html><html><head>"
        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
        + "<style>body{font-family:sans-serif;margin:0}button{font-size:16px;margin:4px 8px 4px 0}</style>"
        + "<script>var brateriaJson = {{{brateriaJson}}};\n"
        + "function updateHash(values) {\n"
        + "  var b = brateriaJson, x = new XMLHttpRequest();\n"
        + "  x.open('POST', 'http://' + b.config.remote_host + '/api/2.0/channels/' + b.post.context.channel_uuid"
        + " + '/posts/' + b.post.uuid + '/update_hash.json?auth_token=' + encodeURIComponent(b.user.token));\n"
        + "  x.setRequestHeader('Content-Type', 'application/json');\n"
        + "  x.send(JSON.stringify(values));\n"
        + "}\n"
        + "function vote(answer) { var v = {}; v['votes.' + brateriaJson.user.uuid] = answer; updateHash(v); }\n"
        + "window.addEventListener('message', function(e) {\n"
        + "  if (!e.data || e.data.type !== 'contextChange') return;\n"
        + "  var c = e.data.data.context;\n"
        + "  ['yes_count', 'no_count'].forEach(function(k) { var el = document.getElementById(k); if (el) el.textContent = c[k]; });\n"
        + "});\n"
        + "window.postMessage({type: 'contextChangeRegistration'}, '*');\n"
        + "</script></head><body>";
    static final String POST_FOOTER = "</body></html>";

    static final class User {
        long id;
        String uuid;
        boolean pending;
        String firstName, lastName, username, email, phone, imageUrl, facebookId, facebookToken;
        String passwordSalt, passwordHash;
        Date createdAt, resetSentAt;
        final Set<String> linked = new TreeSet<>();
        final Set<String> contactHashes = new HashSet<>();
        final Set<String> dismissed = new HashSet<>();
        final Set<String> blocked = new HashSet<>();

        String name() {
            String n = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            return !n.isEmpty() ? n : username != null ? username : phone != null ? phone : "";
        }
    }

    static final class Channel {
        long id;
        String uuid, name;
        boolean named;
        Date createdAt, postsUpdatedAt;
        final List<User> members = new ArrayList<>();
        final List<User> pending = new ArrayList<>();
        final List<Post> posts = new ArrayList<>();

        boolean has(User u) {
            return members.contains(u) || pending.contains(u);
        }

        List<User> everyone() {
            List<User> all = new ArrayList<>(members);
            all.addAll(pending);
            return all;
        }
    }

    static final class Sub {
        String uuid;
        User user, invitedBy;
        Channel channel;
        Date createdAt, updatedAt, lastRead, unsubscribedAt;
        String status = "active";
    }

    static final class Post {
        String uuid, teaserPath;
        Channel channel;
        User user;
        JsonObject template, context;
        Date createdAt, updatedAt, deletedAt;
        final List<String> favorites = new ArrayList<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final Map<String, Post> posts = new HashMap<>();
    private final Map<String, User> devices = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> pushes = new HashMap<>();
    final Set<String> venmoCodes = new HashSet<>();
    private final Map<String, JsonObject> templates = new LinkedHashMap<>();
    private JsonObject systemMessage;
    private final User system;
    SocketIo socket;
    Media media;
    private long seq, lastMillis;

    Api(File templatesJson) throws IOException {
        JsonObject types = JsonParser.parseString(new String(Files.readAllBytes(templatesJson.toPath()),
            StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("message_types");
        for (Map.Entry<String, JsonElement> type : types.entrySet()) {
            JsonObject t = type.getValue().getAsJsonObject().getAsJsonObject("template");
            String name = t.get("name").getAsString();
            if (!templates.containsKey(name)) {
                templates.put(name, t);
            }
        }
        system = newUser(SYSTEM_UUID);
        system.firstName = "System";
        createFounders(new File(templatesJson.getParentFile().getParentFile(), "values/arrays.xml"));
    }

    /** The founders' accounts, whom the app's help offers a chat with: the uuids of its R.array.founders_uuids. */
    private void createFounders(File arraysXml) throws IOException {
        Matcher list = Pattern.compile("<string-array name=\"founders_uuids\"[^>]*>(.*?)</string-array>", Pattern.DOTALL)
            .matcher(new String(Files.readAllBytes(arraysXml.toPath()), StandardCharsets.UTF_8));
        Matcher item = Pattern.compile("<item>\\s*([^<\\s]+)\\s*</item>").matcher(list.find() ? list.group(1) : "");
        String[] names = {"Ada", "Max", "Kim", "Lou"};
        for (int n = 0; item.find(); n++) {
            User u = newUser(item.group(1));
            u.firstName = names[n % names.length];
            u.lastName = "Founder";
            u.email = u.firstName.toLowerCase(Locale.US) + "@messenger.example";
        }
    }

    void routes(BackendServer s) {
        s.api("POST", "/register.json", false, this::register);
        s.api("POST", "/fblogin.json", false, this::fbLogin);
        s.api("POST", "/login.json", false, this::login);
        s.api("GET", "/users/phone.json", false, this::phoneLookup);
        s.api("PUT", "/users/reset.json", false, this::resetPassword);
        s.api("PUT", "/devices.json", true, this::deviceRegister);
        s.api("DELETE", "/devices.json", true, this::deviceUnregister);

        s.api("GET", "/users/self.json", true, r -> selfJson(r.user, parseDate(r.q("since"))));
        s.api("PUT", "/users/self.json", true, this::selfUpdate);
        s.api("PUT", "/users/self/password.json", true, this::changePassword);
        s.api("POST", "/users/invite.json", true, this::invite);
        s.api("GET", "/users/self/contacts.json", true, r -> contacts(r.user, false));
        s.api("POST", "/users/self/contacts/dismiss.json", true, this::dismissStarters);
        s.api("GET", "/users/search.json", true, this::search);
        s.api("POST", "/contacts.json", true, this::uploadContacts);
        s.api("POST", "/contacts/fb.json", true, r -> contactsResponse(new JsonArray()));

        s.api("POST", "/channels.json", true, this::channelCreate);
        s.api("POST", "/subscriptions/channel/{}/user.json", true, this::channelUsersAdd);
        s.api("DELETE", "/subscriptions/channel/{}/user.json", true, this::channelUsersRemove);
        s.api("PUT", "/subscriptions/{}/mark_read.json", true, this::markRead);
        s.api("PUT", "/subscriptions/channel/{}/accept.json", true, this::acceptInvite);
        s.api("PUT", "/subscriptions/channel/{}/reject.json", true, this::rejectInvite);
        s.api("PUT", "/subscriptions/channel/{}/notifications.json", true, this::notificationStatus);
        s.api("PUT", "/subscriptions/users/{}/block.json", true, this::block);
        s.api("PUT", "/channels/{}/name.json", true, this::rename);

        s.api("GET", "/channels/{}/posts.json", true, this::postsLatest);
        s.api("GET", "/channels/{}/posts/sync.json", true, this::postsSync);
        s.api("GET", "/channels/{}/posts/{}/before.json", true, this::postsBefore);
        s.api("POST", "/channels/{}/posts/message.json", true, this::postMessage);
        s.api("POST", "/channels/{}/templates/{}/posts.json", true, this::postTemplate);
        s.api("POST", "/channels/{}/posts/{}/update_hash.json", true, this::updateHash);
        s.api("POST", "/channels/{}/posts/{}/context/push.json", true, this::contextPush);
        s.api("POST", "/channels/{}/posts/{}/favorite.json", true, r -> favorite(r, true));
        s.api("DELETE", "/channels/{}/posts/{}/favorite.json", true, r -> favorite(r, false));
        s.api("DELETE", "/channels/{}/posts/{}.json", true, this::deletePost);

        s.route("GET", "/auth/venmo/callback", true, this::venmoCallback);

        s.route("POST", "/_test/users", false, this::testUser);
        s.route("GET", "/_test/pushes", false, this::testPushes);
        s.route("GET", "/_test/invited", false, this::testInvited);
        s.route("POST", "/_test/system_message", false, this::testSystemMessage);
        s.route("GET", "/_test/users/{}", false, this::testUserState);
    }

    // ---- accounts

    private Object register(Req r) {
        User u = createUser(r.f("first_name"), r.f("last_name"), r.f("email"), r.f("phone"), r.f("password"), true);
        return obj("uuid", u.uuid);
    }

    private Object login(Req r) {
        String name = trim(r.f("username"));
        User u = null;
        for (User v : users.values()) {
            if (u == null && !v.pending && name != null && (name.equalsIgnoreCase(v.email)
                || name.equalsIgnoreCase(v.username) || samePhone(v.phone, name))) {
                u = v;
            }
        }
        if (u == null || u.passwordHash == null) {
            throw new HttpError(400, "No account matches '" + name + "'.");
        }
        if (!u.passwordHash.equals(sha256(u.passwordSalt + r.f("password")))) {
            throw new HttpError(401, "Wrong password.");
        }
        return loginResponse(u, null);
    }

    /** Trusts the access token it is given; the Facebook user id names the account. */
    private Object fbLogin(Req r) {
        JsonObject body = r.json();
        JsonObject fb = body.has("user") && body.get("user").isJsonObject() ? body.getAsJsonObject("user") : null;
        String token = str(body, "access_token");
        if (blank(token) || fb == null || blank(str(fb, "id"))) {
            throw new HttpError(401, "Facebook login failed.");
        }
        String fbId = str(fb, "id");
        String email = str(fb, "email");
        for (User v : users.values()) {
            if (!v.pending && (fbId.equals(v.facebookId) || (email != null && email.equalsIgnoreCase(v.email)))) {
                v.facebookId = fbId;
                v.facebookToken = token;
                return loginResponse(v, null);
            }
        }
        if ("true".equals(r.q("require_phone")) && blank(str(fb, "phone"))) {
            throw fieldErrors(one("phone", "required"));
        }
        User u = createUser(str(fb, "first_name"), str(fb, "last_name"), email, str(fb, "phone"), null, false);
        u.facebookId = fbId;
        u.facebookToken = token;
        JsonElement picture = fb.has("picture") && fb.get("picture").isJsonObject()
            ? fb.getAsJsonObject("picture").get("data") : null;
        if (picture != null && picture.isJsonObject()) {
            u.imageUrl = str(picture.getAsJsonObject(), "url");
        }
        return loginResponse(u, u.createdAt);
    }

    private User createUser(String first, String last, String email, String phone, String password,
                            boolean passwordRequired) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (blank(first)) {
            errors.put("first_name", "required");
        }
        if (blank(last)) {
            errors.put("last_name", "required");
        }
        if (blank(email)) {
            errors.put("email", "required");
        } else if (!EMAIL.matcher(email.trim()).matches()) {
            errors.put("email", "email");
        } else if (byEmail(email) != null) {
            errors.put("email", "unique");
        }
        if (passwordRequired && blank(password)) {
            errors.put("password", "required");
        } else if (passwordRequired && password.length() < 6) {
            errors.put("password", "minLength");
        }
        String e164 = null;
        User invited = null;
        if (!blank(phone)) {
            e164 = phone(phone);
            invited = byPhone(e164);
            if (e164 == null) {
                errors.put("phone", "phone");
            } else if (invited != null && !invited.pending) {
                errors.put("phone", "unique");
            }
        }
        if (!errors.isEmpty()) {
            throw fieldErrors(errors);
        }
        // someone invited by phone registers under the pending account the invite made
        User u = invited != null ? invited : newUser(newUuid());
        u.pending = false;
        u.firstName = first.trim();
        u.lastName = last.trim();
        u.email = email.trim();
        u.phone = e164;
        u.createdAt = now();
        if (password != null) {
            setPassword(u, password);
        }
        for (Sub s : subs.values()) {
            if (s.user == u) {
                touch(s.channel);
            }
        }
        for (User v : users.values()) {
            if (v != u && !v.pending && (v.contactHashes.contains(hash(u.email)) || v.contactHashes.contains(hash(u.phone)))) {
                socket.toUser(v, "contact-joined", obj("user", contactJson(v, u)));
                push(v, "userRegister", u.name() + " joined", null, null, u);
            }
        }
        return u;
    }

    private User newUser(String uuid) {
        User u = new User();
        u.id = ++seq;
        u.uuid = uuid;
        u.createdAt = now();
        users.put(u.uuid, u);
        return u;
    }

    /** Finds the account for a contact's phone number, or makes a pending one that registering with it takes over. */
    private User invitedUser(JsonObject contact) {
        String e164 = phone(str(contact, "phone"));
        if (e164 == null) {
            throw fieldErrors(one("phone", "phone"));
        }
        User u = byPhone(e164);
        if (u == null) {
            u = newUser(newUuid());
            u.pending = true;
            u.phone = e164;
            u.firstName = trim(str(contact, "first_name"));
            u.lastName = trim(str(contact, "last_name"));
        }
        return u;
    }

    private JsonObject loginResponse(User u, Date created) {
        String token = token();
        tokens.put(token, u);
        JsonObject o = obj("success", true);
        o.addProperty("auth_token", token);
        o.add("user", selfJson(u, null));
        o.addProperty("created", iso(created));
        return o;
    }

    private Object phoneLookup(Req r) {
        String e164 = phone(r.q("phone"));
        if (e164 == null) {
            throw fieldErrors(one("phone", blank(r.q("phone")) ? "required" : "phone"));
        }
        User u = byPhone(e164);
        if (u == null || u.pending) {
            throw new HttpError(404, "No account with that phone number.");
        }
        JsonObject o = obj("phone", u.phone);
        o.addProperty("facebook_id", u.facebookId);
        return o;
    }

    private Object resetPassword(Req r) {
        String email = r.f("email");
        if (blank(email) || !EMAIL.matcher(email.trim()).matches()) {
            throw fieldErrors(one("email", blank(email) ? "required" : "email"));
        }
        User u = byEmail(email);
        if (u != null) {
            // Only the time is recorded and no reset mail is sent, yet the answer still reports a
            // send time, and it gives the same answer when no account has the address.
            u.resetSentAt = now();
        }
        return obj("sent_at", iso(now()));
    }

    private Object deviceRegister(Req r) {
        String token = r.f("token");
        if (blank(token)) {
            throw fieldErrors(one("token", "required"));
        }
        devices.put(token, r.user);
        JsonObject o = obj("id", new ArrayList<>(devices.keySet()).indexOf(token) + 1);
        o.addProperty("token", token);
        return o;
    }

    private Object deviceUnregister(Req r) {
        if (devices.remove(r.q("token")) == null) {
            throw new HttpError(404, "unknown device");
        }
        return obj("success", true);
    }

    private Object selfUpdate(Req r) {
        User u = r.user;
        JsonObject b = r.json();
        Map<String, String> errors = new LinkedHashMap<>();
        for (String key : new String[]{"first_name", "last_name", "username", "email", "phone"}) {
            if (b.has(key) && blank(str(b, key))) {
                errors.put(key, "required");
            }
        }
        String username = str(b, "username");
        if (!blank(username)) {
            if (!USERNAME.matcher(username).matches()) {
                errors.put("username", "username");
            }
            for (User v : users.values()) {
                if (v != u && username.equalsIgnoreCase(v.username)) {
                    errors.put("username", "unique");
                }
            }
        }
        String email = str(b, "email");
        if (!blank(email)) {
            User other = byEmail(email);
            errors.put("email", !EMAIL.matcher(email.trim()).matches() ? "email" : other != null && other != u ? "unique" : null);
        }
        String phone = str(b, "phone");
        String e164 = phone(phone);
        if (!blank(phone)) {
            User other = byPhone(e164);
            errors.put("phone", e164 == null ? "phone" : other != null && other != u ? "unique" : null);
        }
        errors.values().removeIf(v -> v == null);
        if (!errors.isEmpty()) {
            throw fieldErrors(errors);
        }
        u.firstName = b.has("first_name") ? str(b, "first_name").trim() : u.firstName;
        u.lastName = b.has("last_name") ? str(b, "last_name").trim() : u.lastName;
        u.username = b.has("username") ? username : u.username;
        u.email = b.has("email") ? email.trim() : u.email;
        u.phone = b.has("phone") ? e164 : u.phone;
        u.imageUrl = b.has("image_url") ? str(b, "image_url") : u.imageUrl;
        u.facebookId = b.has("facebook_id") ? str(b, "facebook_id") : u.facebookId;
        u.facebookToken = b.has("facebook_token") ? str(b, "facebook_token") : u.facebookToken;
        for (Sub s : subs.values()) {
            if (s.user == u && s.unsubscribedAt == null) {
                touch(s.channel);
            }
        }
        return selfJson(u, null);
    }

    private Object changePassword(Req r) {
        User u = r.user;
        Map<String, String> errors = new LinkedHashMap<>();
        if (u.passwordHash == null || !u.passwordHash.equals(sha256(u.passwordSalt + r.f("old_password")))) {
            errors.put("old_password", "invalid");
        }
        String password = r.f("new_password");
        if (password == null || password.length() < 6) {
            errors.put("new_password", "minLength");
        }
        if (!errors.isEmpty()) {
            throw fieldErrors(errors);
        }
        setPassword(u, password);
        return selfJson(u, null);
    }

    private Object venmoCallback(Req r) {
        // The code is only checked against venmoCodes and used up on first use; a Venmo OAuth
        // callback would instead trade the code with Venmo for a token.
        if (!venmoCodes.remove(r.q("code"))) {
            throw new HttpError(400, "Invalid or used Venmo code.");
        }
        r.user.linked.add("venmo");
        return Res.text(302, "text/plain", "linked").header("Location", r.base() + "/venmo/linked");
    }

    // ---- contacts

    private Object invite(Req r) {
        for (JsonElement e : elements(r.json(), "users")) {
            invitedUser(e.getAsJsonObject());
        }
        return obj("success", true);
    }

    private Object uploadContacts(Req r) {
        JsonObject contacts = r.json().getAsJsonObject("contacts");
        for (String key : new String[]{"email_addresses", "phone_numbers"}) {
            for (JsonElement h : elements(contacts, key)) {
                // the app sends null for an address book number it can't read as a phone number
                if (!h.isJsonNull()) {
                    r.user.contactHashes.add(h.getAsString().toLowerCase(Locale.US));
                }
            }
        }
        return contactsResponse(contacts(r.user, true));
    }

    private static JsonObject contactsResponse(JsonArray users) {
        JsonObject o = new JsonObject();
        o.add("users", users);
        o.addProperty("total", users.size());
        return o;
    }

    /** Users matched from the uploaded hashes, plus (unless matchedOnly) everyone sharing a chat. */
    private JsonArray contacts(User me, boolean matchedOnly) {
        JsonArray out = new JsonArray();
        for (User v : users.values()) {
            if (v == me || v.pending || v == system || me.blocked.contains(v.uuid)) {
                continue;
            }
            JsonObject j = contactJson(me, v);
            if (j.has("source") || (!matchedOnly && !j.get("friend_since").isJsonNull())) {
                out.add(j);
            }
        }
        return out;
    }

    private JsonObject contactJson(User me, User v) {
        JsonObject j = userJson(v);
        Date friendSince = null;
        for (Sub s : subs.values()) {
            Sub mine = s.user == v && s.unsubscribedAt == null ? sub(me, s.channel) : null;
            if (mine != null && mine.unsubscribedAt == null
                && (friendSince == null || s.channel.createdAt.before(friendSince))) {
                friendSince = s.channel.createdAt;
            }
        }
        if (me.contactHashes.contains(hash(v.email)) || me.contactHashes.contains(hash(v.phone))) {
            j.addProperty("source", "upload");
            j.addProperty("suggest", friendSince != null ? null : me.dismissed.contains(v.uuid) ? "dismissStarter" : "starter");
        }
        j.addProperty("friend_since", iso(friendSince));
        return j;
    }

    private Object dismissStarters(Req r) {
        r.user.dismissed.addAll(r.fs("user_uuids"));
        return obj("success", true);
    }

    private Object search(Req r) {
        String q = trim(r.q("q"));
        JsonArray out = new JsonArray();
        if (blank(q)) {
            return out;
        }
        q = q.toLowerCase(Locale.US);
        for (User v : users.values()) {
            if (v == r.user || v.pending || v == system || out.size() >= 50) {
                continue;
            }
            for (String field : new String[]{v.firstName, v.lastName, v.username, v.name()}) {
                if (field != null && field.toLowerCase(Locale.US).startsWith(q)) {
                    out.add(userJson(v));
                    break;
                }
            }
        }
        return out;
    }

    // ---- channels and subscriptions

    private Object channelCreate(Req r) {
        User me = r.user;
        Set<User> invitees = invitees(me, r.json(), r);
        if (invitees.isEmpty()) {
            throw fieldErrors(one("user_uuids", "required"));
        }
        if (invitees.size() == 1) {
            User other = invitees.iterator().next();
            for (Channel c : channels.values()) {
                Sub mine = sub(me, c);
                if (mine != null && mine.unsubscribedAt == null && c.everyone().size() == 2 && c.has(other)) {
                    return obj("subscription", subJson(mine));
                }
            }
        }
        Channel c = new Channel();
        c.id = ++seq;
        c.uuid = newUuid();
        c.createdAt = c.postsUpdatedAt = now();
        c.members.add(me);
        c.pending.addAll(invitees);
        channels.put(c.uuid, c);
        Sub mine = subscribe(me, c, null);
        mine.lastRead = c.createdAt;
        for (User v : invitees) {
            subscribe(v, c, me);
        }
        for (User v : c.everyone()) {
            subscriptionEvent("subscription-new", sub(v, c), me);
        }
        for (User v : invitees) {
            push(v, "channelInvite", me.name() + " invited you to a chat", c, null, me);
        }
        return obj("subscription", subJson(mine));
    }

    /** Existing users named by user_uuids (body or query) and phone contacts from "users". */
    private Set<User> invitees(User me, JsonObject body, Req r) {
        List<String> uuids = new ArrayList<>(r.qs("user_uuids"));
        for (JsonElement e : elements(body, "user_uuids")) {
            uuids.add(e.getAsString());
        }
        Set<User> out = new LinkedHashSet<>();
        for (String uuid : uuids) {
            User v = users.get(uuid);
            if (v == null || v == system) {
                throw fieldErrors(one("user_uuids", "invalid"));
            }
            out.add(v);
        }
        for (JsonElement e : elements(body, "users")) {
            out.add(invitedUser(e.getAsJsonObject()));
        }
        out.remove(me);
        out.removeIf(v -> v.blocked.contains(me.uuid));
        return out;
    }

    private Sub subscribe(User u, Channel c, User invitedBy) {
        Sub s = sub(u, c);
        if (s == null) {
            s = new Sub();
            s.uuid = newUuid();
            s.user = u;
            s.channel = c;
            subs.put(u.uuid + "/" + c.uuid, s);
        }
        s.createdAt = s.updatedAt = now();
        s.unsubscribedAt = null;
        s.lastRead = null;
        s.invitedBy = invitedBy;
        s.status = "active";
        socket.join(u, c);
        return s;
    }

    private Object channelUsersAdd(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        JsonObject body = r.body.length > 0 ? r.json() : null;
        List<User> added = new ArrayList<>();
        for (User v : invitees(me, body, r)) {
            if (!c.has(v)) {
                c.pending.add(v);
                subscribe(v, c, me);
                added.add(v);
            }
        }
        if (!added.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (User v : added) {
                names.add(v.name());
            }
            systemPost(c, me.name() + " added " + String.join(", ", names));
            for (User v : c.everyone()) {
                Sub s = sub(v, c);
                if (added.contains(v)) {
                    subscriptionEvent("subscription-new", s, me);
                    push(v, "channelInvite", me.name() + " invited you to a chat", c, null, me);
                } else {
                    channelUpdate(c, v);
                    subscriptionEvent("subscription-update", s, me);
                }
            }
        }
        return channelJson(c, me);
    }

    private Object channelUsersRemove(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        for (String uuid : r.qs("user_uuids")) {
            User v = users.get(uuid);
            if (v != null && c.has(v)) {
                unsubscribe(c, v, me, false, v == me ? me.name() + " left" : me.name() + " removed " + v.name());
            }
        }
        return channelJson(c, me);
    }

    private void unsubscribe(Channel c, User v, User actor, boolean rejected, String message) {
        c.members.remove(v);
        c.pending.remove(v);
        Sub s = sub(v, c);
        s.unsubscribedAt = s.updatedAt = now();
        JsonObject channelId = obj("uuid", c.uuid);
        JsonObject subscription = new JsonObject();
        subscription.add("channel", channelId);
        subscription.addProperty("unsubscribed_at", iso(s.unsubscribedAt));
        JsonObject event = obj("acting_user_uuid", actor.uuid);
        event.addProperty("message", message);
        event.addProperty("rejected", rejected);
        event.add("subscription", subscription);
        socket.toUser(v, "unsubscribed", event);
        socket.leave(v, c);
        systemPost(c, message);
        for (User m : c.everyone()) {
            channelUpdate(c, m);
        }
    }

    private Object markRead(Req r) {
        User me = r.user;
        Sub s = activeSub(me, channel(r, me));
        Date at = r.q("at") == null ? now() : parseDate(r.q("at"));
        if (at == null) {
            throw fieldErrors(one("at", "date"));
        }
        s.lastRead = at;
        s.updatedAt = now();
        socket.toUser(me, "mark-read", obj("channel", obj("uuid", s.channel.uuid)));
        push(me, "channelMarkRead", null, s.channel, null, me);
        return obj("success", true);
    }

    private Object acceptInvite(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        Sub s = activeSub(me, c);
        if (c.pending.remove(me)) {
            c.members.add(me);
        }
        s.invitedBy = null;
        touch(c);
        subscriptionEvent("subscription-update", s, me);
        for (User m : c.everyone()) {
            if (m != me) {
                channelUpdate(c, m);
            }
        }
        return obj("success", true);
    }

    private Object rejectInvite(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        activeSub(me, c);
        unsubscribe(c, me, me, true, me.name() + " declined the invitation");
        return obj("success", true);
    }

    private Object notificationStatus(Req r) {
        User me = r.user;
        Sub s = activeSub(me, channel(r, me));
        String status = r.q("status");
        if (!"active".equals(status) && !"mute".equals(status)) {
            throw fieldErrors(one("status", "invalid"));
        }
        s.status = status;
        s.updatedAt = now();
        JsonObject event = obj("channel", obj("uuid", s.channel.uuid));
        event.addProperty("status", status);
        socket.toUser(me, "notification-update", event);
        return obj("status", status);
    }

    private Object block(Req r) {
        if (users.get(r.group(1)) == null) {
            throw new HttpError(404, "unknown user");
        }
        r.user.blocked.add(r.group(1));
        return obj("success", true);
    }

    private Object rename(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        String name = trim(r.q("name"));
        c.name = blank(name) ? null : name;
        c.named = c.name != null;
        systemPost(c, c.named ? me.name() + " named the chat " + c.name : me.name() + " removed the chat name");
        for (User m : c.everyone()) {
            channelUpdate(c, m);
        }
        return channelJson(c, me);
    }

    // ---- posts

    private Object postsLatest(Req r) {
        Channel c = channel(r, r.user);
        List<Post> all = c.posts;
        return postsResponse(all.subList(Math.max(0, all.size() - limit(r, 30)), all.size()));
    }

    private Object postsBefore(Req r) {
        Channel c = channel(r, r.user);
        Post before = post(c, r.group(2));
        List<String> types = r.qs("types");
        List<Post> older = new ArrayList<>();
        for (Post p : c.posts) {
            if (p.createdAt.before(before.createdAt) && (types.isEmpty() || types.contains(templateName(p)))) {
                older.add(p);
            }
        }
        return postsResponse(older.subList(Math.max(0, older.size() - limit(r, 30)), older.size()));
    }

    private Object postsSync(Req r) {
        Channel c = channel(r, r.user);
        Date since = parseDate(r.q("since"));
        if (since == null) {
            throw fieldErrors(one("since", "date"));
        }
        List<Post> changed = new ArrayList<>();
        for (Post p : c.posts) {
            if (p.updatedAt.after(since)) {
                changed.add(p);
            }
        }
        changed.sort((a, b) -> a.updatedAt.compareTo(b.updatedAt));
        int limit = limit(r, 60);
        JsonObject paging = obj("offset", 0);
        paging.addProperty("limit", limit);
        paging.addProperty("total", changed.size());
        JsonObject o = new JsonObject();
        o.add("posts", postsJson(changed.subList(0, Math.min(limit, changed.size()))));
        o.add("paging", paging);
        return o;
    }

    private Object postMessage(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        JsonObject m = r.json();
        String uuid = blank(str(m, "uuid")) ? newUuid() : str(m, "uuid");
        if (posts.containsKey(uuid)) {
            return postJson(posts.get(uuid));
        }
        String text = str(m, "message") == null ? "" : str(m, "message");
        JsonObject ctx = obj("message", text);
        ctx.addProperty("origin", str(m, "origin"));
        String template = "message_text";
        Matcher matcher;
        if (text.trim().matches("(?s)/pay\\s.*")) {
            template = "message_payment";
            matcher = PAY.matcher(text.trim());
            payment(me, c, matcher.matches() ? matcher : null, ctx);
        } else if ((matcher = POLL.matcher(text.trim())).matches()) {
            template = "message_poll";
            ctx.addProperty("question", matcher.group(1).trim());
            ctx.addProperty("channel_uuid", c.uuid);
            ctx.add("votes", new JsonObject());
            ctx.addProperty("yes_count", 0);
            ctx.addProperty("no_count", 0);
        } else if ((matcher = GIF.matcher(text.trim())).matches()) {
            template = "message_giphy";
            JsonArray alternatives = media.gifs(matcher.group(1).trim(), r.base());
            ctx.addProperty("query", matcher.group(1).trim());
            for (Map.Entry<String, JsonElement> e : alternatives.get(0).getAsJsonObject().entrySet()) {
                ctx.add(e.getKey(), e.getValue());
            }
            ctx.add("alternatives", alternatives);
        }
        return postJson(createPost(c, me, uuid, template, ctx));
    }

    /** Fills the context of a "/pay name $x for memo" post, or fails in the shape the app reads as a payment error. */
    private void payment(User me, Channel c, Matcher pay, JsonObject ctx) {
        if (!me.linked.contains("venmo")) {
            throw paymentError("venmo", "Link your Venmo account to send payments.");
        }
        if (pay == null) {
            throw paymentError("invalid", "Payments are written as: /pay name $amount for memo");
        }
        String name = pay.group(1).trim();
        User to = null;
        for (User v : c.everyone()) {
            if (v != me && (name.equalsIgnoreCase(v.name()) || name.equalsIgnoreCase(v.firstName)
                || name.equalsIgnoreCase(v.username))) {
                to = v;
            }
        }
        if (to == null) {
            throw paymentError("recipient", "No one called " + name + " is in this chat.");
        }
        String amount = String.format(Locale.US, "%.2f", Double.parseDouble(pay.group(2)));
        if (Double.parseDouble(amount) <= 0) {
            throw paymentError("amount", "The amount must be more than $0.");
        }
        String memo = pay.group(3) == null ? null : pay.group(3).trim();
        ctx.addProperty("amount", amount);
        ctx.addProperty("memo", memo);
        ctx.addProperty("payer_uuid", me.uuid);
        ctx.addProperty("recipient_uuid", to.uuid);
        ctx.addProperty("recipient_name", to.name());
        ctx.addProperty("status", "sent");
        ctx.addProperty("description", me.name() + " paid " + to.name() + " $" + amount + (memo == null ? "" : " for " + memo));
    }

    private static HttpError paymentError(String code, String msg) {
        JsonObject body = error(400, msg);
        body.getAsJsonObject("error").add("errors", obj("payment", array(code)));
        return new HttpError(400, body);
    }

    private Object postTemplate(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        String uuid = r.q("uuid") != null ? r.q("uuid") : r.f("uuid");
        if (blank(uuid)) {
            throw fieldErrors(one("uuid", "required"));
        }
        Post p = posts.get(uuid);
        if (p == null) {
            JsonElement ctx = r.f("context") == null ? null : JsonParser.parseString(r.f("context"));
            if (ctx == null || !ctx.isJsonObject()) {
                throw fieldErrors(one("context", "required"));
            }
            p = createPost(c, me, uuid, r.group(2), ctx.getAsJsonObject());
        }
        return Res.json(201, obj("post", postJson(p)));
    }

    /** Merges keys into the post context; keys with dots are paths. Takes a JSON object or form fields. */
    private Object updateHash(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        Post p = post(c, r.group(2));
        if (p.user != me && !flag(p.template, "group_editable")) {
            throw new HttpError(403, "Only the author can change this post.");
        }
        JsonObject values = new JsonObject();
        if (r.isForm()) {
            for (Map.Entry<String, List<String>> f : r.form().entrySet()) {
                String v = f.getValue().get(0);
                values.add(f.getKey(), v.matches("-?\\d{1,15}") ? new JsonPrimitive(Long.parseLong(v)) : new JsonPrimitive(v));
            }
        } else {
            values = r.json();
        }
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            String[] path = e.getKey().split("\\.");
            objectAt(p.context, path).add(path[path.length - 1], e.getValue());
        }
        if ("message_poll".equals(templateName(p))) {
            int yes = 0, no = 0;
            for (Map.Entry<String, JsonElement> v : objectAt(p.context, new String[]{"votes", ""}).entrySet()) {
                yes += "yes".equals(v.getValue().getAsString()) ? 1 : 0;
                no += "no".equals(v.getValue().getAsString()) ? 1 : 0;
            }
            p.context.addProperty("yes_count", yes);
            p.context.addProperty("no_count", no);
        }
        if (str(values, "imageUrl") != null) {
            p.teaserPath = URI.create(str(values, "imageUrl")).getPath();
        }
        postChanged(p, "message-update");
        if (p.user != me) {
            push(p.user, "postAction", me.name() + " responded to your post", c, p, me);
        }
        return obj("success", true);
    }

    private Object contextPush(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        Post p = post(c, r.group(2));
        if (p.user != me) {
            throw new HttpError(403, "Only the author can change this post.");
        }
        String var = r.f("var");
        if (blank(var) || r.f("value") == null) {
            throw fieldErrors(one(blank(var) ? "var" : "value", "required"));
        }
        String[] path = var.split("\\.");
        JsonObject parent = objectAt(p.context, path);
        String key = path[path.length - 1];
        JsonArray list = parent.get(key) != null && parent.get(key).isJsonArray() ? parent.getAsJsonArray(key) : new JsonArray();
        list.add(JsonParser.parseString(r.f("value")));
        int limit = r.f("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.f("limit"));
        while (list.size() > limit) {
            list.remove(0);
        }
        parent.add(key, list);
        postChanged(p, "message-update");
        return obj("success", true);
    }

    private Object favorite(Req r, boolean add) {
        User me = r.user;
        Channel c = channel(r, me);
        Post p = post(c, r.group(2));
        boolean changed = add ? !p.favorites.contains(me.uuid) && p.favorites.add(me.uuid) : p.favorites.remove(me.uuid);
        if (changed) {
            postChanged(p, "message-update-favorites");
            if (add && p.user != me) {
                push(p.user, "postUpdateFavorites", me.name() + " favorited your message", c, p, me);
            }
        }
        JsonObject o = obj("uuid", p.uuid);
        o.add("channel", obj("uuid", c.uuid));
        o.add("actingUser", obj("uuid", me.uuid));
        o.add("favorites", strings(p.favorites));
        return o;
    }

    private Object deletePost(Req r) {
        User me = r.user;
        Channel c = channel(r, me);
        Post p = post(c, r.group(2));
        if (p.user != me) {
            throw new HttpError(403, "Only the author can delete this post.");
        }
        if (p.deletedAt == null) {
            p.deletedAt = now();
            postChanged(p, "message-update");
        }
        return postJson(p);
    }

    private Post createPost(Channel c, User u, String uuid, String templateName, JsonObject context) {
        JsonObject template = templates.get(templateName);
        if (template == null) {
            throw new HttpError(400, "unknown template " + templateName);
        }
        Post p = new Post();
        p.uuid = uuid;
        p.channel = c;
        p.user = u;
        p.template = template;
        p.context = context;
        p.createdAt = p.updatedAt = c.postsUpdatedAt = now();
        if ("message_giphy".equals(templateName)) {
            p.teaserPath = URI.create(str(context, "imageUrl")).getPath();
        }
        c.posts.add(p);
        posts.put(uuid, p);
        touch(c);
        socket.toChannel(c, "message-new", postEvent(p), null);
        for (User m : c.everyone()) {
            if (m != u && !m.blocked.contains(u.uuid)) {
                push(m, "postCreate", title(p), c, p, u);
            }
        }
        return p;
    }

    private void systemPost(Channel c, String message) {
        createPost(c, system, newUuid(), "system_subscription", obj("message", message));
    }

    private void postChanged(Post p, String event) {
        p.updatedAt = p.channel.postsUpdatedAt = now();
        touch(p.channel);
        socket.toChannel(p.channel, event, postEvent(p), null);
    }

    private JsonObject postEvent(Post p) {
        JsonObject data = obj("origin", str(p.context, "origin"));
        data.add("post", postJson(p));
        JsonObject event = obj("channel_uuid", p.channel.uuid);
        event.add("data", data);
        return event;
    }

    private JsonObject postsResponse(List<Post> list) {
        JsonObject o = obj("post_header", POST_HEADER);
        o.addProperty("post_footer", POST_FOOTER);
        o.add("posts", postsJson(list));
        return o;
    }

    // ---- events and pushes

    private void touch(Channel c) {
        for (User m : c.everyone()) {
            sub(m, c).updatedAt = now();
        }
    }

    private void channelUpdate(Channel c, User viewer) {
        JsonObject event = obj("channel_uuid", c.uuid);
        event.add("data", channelJson(c, viewer));
        socket.toUser(viewer, "channel-update", event);
    }

    private void subscriptionEvent(String name, Sub s, User actor) {
        JsonObject event = new JsonObject();
        event.add("subscription", subJson(s));
        Set<User> referenced = new LinkedHashSet<>();
        referenced(s, referenced);
        event.add("users", usersJson(referenced));
        event.addProperty("actingUserUuid", actor.uuid);
        socket.toUser(s.user, name, event);
    }

    /** Records the GCM message each of the user's devices would get: data key com.brateria.NOTIFICATION. */
    private void push(User to, String type, String message, Channel c, Post p, User acting) {
        Sub s = c == null ? null : sub(to, c);
        boolean muted = s != null && "mute".equals(s.status);
        JsonObject n = obj("type", type);
        n.addProperty("message", message);
        n.addProperty("sound", muted || "channelMarkRead".equals(type) ? null : "default");
        n.addProperty("unread_count", s == null ? 0 : unread(s));
        n.addProperty("muted", muted);
        if (c != null) {
            JsonObject channel = obj("id", c.id);
            channel.addProperty("uuid", c.uuid);
            channel.addProperty("name", channelName(c, to));
            n.add("channel", channel);
        }
        if (p != null) {
            n.add("post", postJson(p));
        }
        if (acting != null) {
            JsonObject user = obj("uuid", acting.uuid);
            user.addProperty("name", acting.name());
            n.add("acting_user", user);
        }
        String json = BackendServer.gson.toJson(n);
        // Unlike a server that sends through GCM, nothing leaves this process: each device token's
        // messages wait in pushes until /_test/pushes reads them, and a user with no registered
        // device gets nothing recorded.
        for (Map.Entry<String, User> d : devices.entrySet()) {
            if (d.getValue() == to) {
                List<JsonObject> queue = pushes.get(d.getKey());
                if (queue == null) {
                    pushes.put(d.getKey(), queue = new ArrayList<>());
                }
                queue.add(obj("data", obj("com.brateria.NOTIFICATION", json)));
            }
        }
    }

    /** Hands out (and forgets) the GCM messages recorded for a device token. */
    private Object testPushes(Req r) {
        JsonArray out = new JsonArray();
        List<JsonObject> queue = pushes.remove(r.q("token"));
        for (JsonObject m : queue == null ? new ArrayList<JsonObject>() : queue) {
            out.add(m);
        }
        return out;
    }

    /** Creates an account directly: form or JSON with first_name, last_name, email, phone, password, username. */
    /** The people invited by phone who have no account yet: phone, first_name, last_name. */
    private Object testInvited(Req r) {
        JsonArray out = new JsonArray();
        for (User u : users.values()) {
            if (u.pending) {
                JsonObject o = obj("phone", u.phone);
                o.addProperty("first_name", u.firstName);
                o.addProperty("last_name", u.lastName);
                out.add(o);
            }
        }
        return out;
    }

    private Object testUser(Req r) {
        JsonObject b = r.isForm() ? new JsonObject() : r.json();
        for (Map.Entry<String, List<String>> f : r.form().entrySet()) {
            b.addProperty(f.getKey(), f.getValue().get(0));
        }
        User u = createUser(str(b, "first_name"), str(b, "last_name"), str(b, "email"), str(b, "phone"),
            str(b, "password"), true);
        u.username = str(b, "username");
        JsonObject o = loginResponse(u, u.createdAt);
        o.addProperty("uuid", u.uuid);
        return o;
    }

    /** A user as users/self shows it, plus its push tokens ("devices"), open sockets and last reset mail. */
    private Object testUserState(Req r) {
        User u = users.get(r.group(1));
        JsonArray tokens = new JsonArray();
        for (Map.Entry<String, User> d : devices.entrySet()) {
            if (d.getValue() == u) {
                tokens.add(d.getKey());
            }
        }
        JsonObject o = selfJson(u, null);
        o.add("devices", tokens);
        o.addProperty("sockets", socket.count(u));
        o.addProperty("reset_sent_at", iso(u.resetSentAt));
        o.addProperty("facebook_token", u.facebookToken);
        o.add("blocked", BackendServer.gson.toJsonTree(u.blocked));
        return o;
    }

    /** Sets the system_message every users/self answer carries; an empty body clears it. */
    private Object testSystemMessage(Req r) {
        systemMessage = r.body.length == 0 ? null : r.json();
        return obj("success", true);
    }

    // ---- JSON of the models, as the app's TypeAdapters read them

    JsonObject userJson(User u) {
        JsonObject j = obj("id", u.id);
        j.addProperty("uuid", u.uuid);
        j.addProperty("pending", u.pending);
        j.addProperty("first_name", u.firstName);
        j.addProperty("last_name", u.lastName);
        j.addProperty("image_url", u.imageUrl);
        j.addProperty("name", u.name());
        j.addProperty("username", u.username);
        j.addProperty("email_hash", hash(u.email));
        j.addProperty("phone_hash", hash(u.phone));
        j.addProperty("created_at", iso(u.createdAt));
        return j;
    }

    private JsonArray usersJson(Collection<User> list) {
        JsonArray out = new JsonArray();
        for (User v : list) {
            out.add(userJson(v));
        }
        return out;
    }

    private JsonObject selfJson(User u, Date since) {
        JsonObject j = obj("id", (int) u.id);
        j.addProperty("uuid", u.uuid);
        j.addProperty("username", u.username);
        j.addProperty("name", u.name());
        j.addProperty("facebook_id", u.facebookId);
        j.addProperty("first_name", u.firstName);
        j.addProperty("last_name", u.lastName);
        j.addProperty("image_url", u.imageUrl);
        j.addProperty("email", u.email);
        j.addProperty("phone", u.phone);
        JsonArray subscriptions = new JsonArray();
        Set<User> referenced = new LinkedHashSet<>();
        referenced.add(u);
        for (Sub s : subs.values()) {
            if (s.user == u && (since == null ? s.unsubscribedAt == null : s.updatedAt.after(since))) {
                subscriptions.add(subJson(s));
                referenced(s, referenced);
            }
        }
        j.add("subscriptions", subscriptions);
        j.add("users", usersJson(referenced));
        j.add("linked_services", strings(u.linked));
        j.add("system_message", systemMessage);
        j.addProperty("created_at", iso(u.createdAt));
        return j;
    }

    /** Every user a subscription names: members, pending members, the inviter and the summary authors. */
    private static void referenced(Sub s, Set<User> into) {
        into.addAll(s.channel.everyone());
        if (s.invitedBy != null) {
            into.add(s.invitedBy);
        }
        for (Post p : latest(s.channel)) {
            into.add(p.user);
        }
    }

    private JsonObject subJson(Sub s) {
        JsonObject j = obj("uuid", s.uuid);
        j.addProperty("unread_count", unread(s));
        j.add("channel", channelJson(s.channel, s.user));
        JsonArray summaries = new JsonArray();
        for (Post p : latest(s.channel)) {
            JsonObject summary = obj("uuid", p.uuid);
            summary.addProperty("title", title(p));
            summary.addProperty("created_at", iso(p.createdAt));
            summary.addProperty("deleted_at", iso(p.deletedAt));
            summary.addProperty("updated_at", iso(p.updatedAt));
            summary.add("user", userJson(p.user));
            summaries.add(summary);
        }
        j.add("posts", summaries);
        j.addProperty("invited_by_uuid", s.invitedBy == null ? null : s.invitedBy.uuid);
        j.addProperty("updated_at", iso(s.updatedAt));
        j.addProperty("created_at", iso(s.createdAt));
        j.addProperty("last_read", iso(s.lastRead));
        j.addProperty("unsubscribed_at", iso(s.unsubscribedAt));
        j.addProperty("notification_status", s.status);
        return j;
    }

    /** The channel as one member sees it: the member lists leave that member out. */
    private JsonObject channelJson(Channel c, User viewer) {
        JsonObject j = obj("name", channelName(c, viewer));
        j.addProperty("named", c.named);
        JsonArray members = new JsonArray();
        JsonArray pending = new JsonArray();
        for (User v : c.members) {
            if (v != viewer) {
                members.add(v.uuid);
            }
        }
        for (User v : c.pending) {
            if (v != viewer) {
                pending.add(v.uuid);
            }
        }
        j.add("user_uuids", members);
        j.add("pending_user_uuids", pending);
        j.addProperty("uuid", c.uuid);
        j.addProperty("posts_updated_at", iso(c.postsUpdatedAt));
        return j;
    }

    private String channelName(Channel c, User viewer) {
        if (c.named) {
            return c.name;
        }
        List<String> names = new ArrayList<>();
        for (User v : c.everyone()) {
            if (v != viewer) {
                names.add(v.firstName != null ? v.firstName : v.name());
            }
        }
        return String.join(", ", names);
    }

    private JsonObject postJson(Post p) {
        JsonObject j = new JsonObject();
        j.add("user", userJson(p.user));
        j.add("context", p.context);
        j.add("template", p.template);
        j.addProperty("uuid", p.uuid);
        j.addProperty("channel_uuid", p.channel.uuid);
        j.addProperty("created_at", iso(p.createdAt));
        j.addProperty("deleted_at", iso(p.deletedAt));
        j.addProperty("updated_at", iso(p.updatedAt));
        j.addProperty("teaser_path", p.teaserPath);
        j.add("favorites", strings(p.favorites));
        return j;
    }

    private JsonArray postsJson(List<Post> list) {
        JsonArray out = new JsonArray();
        for (Post p : list) {
            out.add(postJson(p));
        }
        return out;
    }

    /** The template title over the context, for post summaries and pushes ({{key}} and {{a.b}} only). */
    private static String title(Post p) {
        JsonElement t = p.template.get("title");
        Matcher m = MUSTACHE.matcher(t == null || t.isJsonNull() ? "" : t.getAsString());
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            JsonElement v = p.context;
            for (String key : m.group(1).split("\\.")) {
                v = v != null && v.isJsonObject() ? v.getAsJsonObject().get(key) : null;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(v != null && v.isJsonPrimitive() ? v.getAsString() : ""));
        }
        return m.appendTail(out).toString();
    }

    // ---- lookups

    Channel channel(Req r, User u) {
        Channel c = channels.get(r.group(1));
        if (c == null) {
            throw new HttpError(404, "unknown channel");
        }
        if (!c.has(u)) {
            throw new HttpError(403, "not a member of this channel");
        }
        return c;
    }

    private Post post(Channel c, String uuid) {
        Post p = posts.get(uuid);
        if (p == null || p.channel != c) {
            throw new HttpError(404, "unknown post");
        }
        return p;
    }

    private Sub sub(User u, Channel c) {
        return subs.get(u.uuid + "/" + c.uuid);
    }

    private Sub activeSub(User u, Channel c) {
        Sub s = sub(u, c);
        if (s == null || s.unsubscribedAt != null) {
            throw new HttpError(404, "no subscription");
        }
        return s;
    }

    /** Channels the user is subscribed to now. */
    List<Channel> channelsOf(User u) {
        List<Channel> out = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.has(u)) {
                out.add(c);
            }
        }
        return out;
    }

    private int unread(Sub s) {
        int n = 0;
        for (Post p : s.channel.posts) {
            if (p.user != s.user && p.deletedAt == null && (s.lastRead == null || p.createdAt.after(s.lastRead))) {
                n++;
            }
        }
        return n;
    }

    /** The three newest posts, newest first. */
    private static List<Post> latest(Channel c) {
        List<Post> out = new ArrayList<>();
        for (int i = c.posts.size() - 1; i >= 0 && out.size() < 3; i--) {
            out.add(c.posts.get(i));
        }
        return out;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static String templateName(Post p) {
        return p.template.get("name").getAsString();
    }

    private User byEmail(String email) {
        for (User v : users.values()) {
            if (email != null && email.trim().equalsIgnoreCase(v.email)) {
                return v;
            }
        }
        return null;
    }

    private User byPhone(String e164) {
        for (User v : users.values()) {
            if (e164 != null && e164.equals(v.phone)) {
                return v;
            }
        }
        return null;
    }

    private static int limit(Req r, int fallback) {
        return r.q("limit") == null ? fallback : Integer.parseInt(r.q("limit"));
    }

    /** The object that holds the last key of a dotted path, made on the way where missing. */
    private static JsonObject objectAt(JsonObject root, String[] path) {
        JsonObject o = root;
        for (int i = 0; i < path.length - 1; i++) {
            JsonElement next = o.get(path[i]);
            if (next == null || !next.isJsonObject()) {
                o.add(path[i], next = new JsonObject());
            }
            o = next.getAsJsonObject();
        }
        return o;
    }

    // ---- small helpers

    private Date now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return new Date(lastMillis);
    }

    static String iso(Date d) {
        if (d == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** ISO-8601, or java.util.Date.toString() as Retrofit 1 sends a Date query (users/self since). */
    static Date parseDate(String s) {
        if (blank(s)) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setLenient(false);
                return f.parse(s.trim());
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    /** E.164 from what a user typed: "+" and digits only; null when it can't be a phone number. */
    static String phone(String typed) {
        if (typed == null) {
            return null;
        }
        String p = typed.replaceAll("[\\s().\\-]", "");
        p = p.startsWith("00") ? "+" + p.substring(2) : p;
        p = p.startsWith("+") ? p : "+" + p;
        return p.matches("\\+[1-9][0-9]{6,14}") ? p : null;
    }

    /**
     * Whether a stored E.164 number is the phone as the log-in screen sends it, as typed: in full, or as the
     * national number (its trunk 0 aside) of a country code, "312-555-0123" for "+13125550123".
     */
    static boolean samePhone(String stored, String typed) {
        String e164 = phone(typed);
        if (stored == null || e164 == null) {
            return false;
        }
        String national = e164.substring(1).replaceFirst("^0", "");
        int countryCode = stored.length() - 1 - national.length();
        return stored.equals(e164) || !typed.trim().startsWith("+") && !typed.trim().startsWith("00")
            && countryCode >= 1 && countryCode <= 3 && stored.endsWith(national);
    }

    /** The contacts hash of util/HashUtils: md5 hex of the lowercased value plus the salt. */
    static String hash(String emailOrPhone) {
        return emailOrPhone == null ? null : hex(digest("MD5", emailOrPhone.toLowerCase(Locale.US) + CONTACTS_SALT));
    }

    private static void setPassword(User u, String password) {
        u.passwordSalt = token();
        u.passwordHash = sha256(u.passwordSalt + password);
    }

    private static String sha256(String s) {
        return hex(digest("SHA-256", s));
    }

    private static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** 22-character URL-safe base64 uuid, like the app's UuidUtils. */
    static String newUuid() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String token() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static JsonObject error(int code, String msg) {
        JsonObject e = obj("code", code);
        e.addProperty("msg", msg);
        return obj("error", e);
    }

    /** 400 with error.errors = {field: [code]}, the field-error shape the app's forms read. */
    private HttpError fieldErrors(Map<String, String> fields) {
        JsonObject errors = new JsonObject();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            errors.add(f.getKey(), array(f.getValue()));
        }
        JsonObject body = error(400, "Please check " + String.join(", ", fields.keySet()) + ".");
        body.getAsJsonObject("error").add("errors", errors);
        body.add("system_message", systemMessage);
        return new HttpError(400, body);
    }

    private static Map<String, String> one(String field, String code) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(field, code);
        return m;
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else {
            o.addProperty(key, (String) value);
        }
        return o;
    }

    private static JsonArray array(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static JsonArray strings(Collection<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The elements of the array under key; none when the object or the key is missing. */
    static JsonArray elements(JsonObject o, String key) {
        JsonArray a = o == null ? null : o.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
