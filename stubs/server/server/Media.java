// Stand-in for the app's backend: signed image uploads (S3-style POST to a bucket), GIF search, icons and the Venmo authorisation page.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import server.BackendServer.HttpError;
import server.BackendServer.Req;
import server.BackendServer.Res;

final class Media {
    private static final String BUCKET = "images";
    private static final String ACCESS_KEY = "STANDINACCESSKEY";

    /** The GIF library: name, words it is found by, colour. */
    private static final String[][] GIFS = {
        {"cat", "cat cats kitten kitty meow", "f4a261"},
        {"dog", "dog dogs puppy woof", "2a9d8f"},
        {"party", "party celebrate yay congrats", "e76f51"},
        {"dance", "dance dancing groove", "9b5de5"},
        {"thumbsup", "yes ok good thumbs up great", "06d6a0"},
        {"facepalm", "no oops fail facepalm", "ef476f"},
        {"wow", "wow omg surprise amazing", "ffd166"},
        {"hello", "hi hello hey wave bye", "118ab2"},
        {"love", "love heart kiss", "ff006e"},
        {"laugh", "lol laugh funny haha", "8338ec"},
    };
    private static final Map<String, String> ICONS = new HashMap<>();

    static {
        ICONS.put("onmyway", "2a9d8f");
        ICONS.put("onmyway_off", "9e9e9e");
        ICONS.put("payment", "3d95ce");
    }

    private static final class Part {
        String type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Api api;
    private final String secret = Api.token();
    private final Map<String, Part> files = new HashMap<>();

    Media(Api api) {
        this.api = api;
        api.media = this;
    }

    void routes(BackendServer s) {
        s.api("GET", "/aws/sign.json", true, this::sign);
        s.route("POST", "/{}", false, this::upload);
        s.route("GET", "/" + BUCKET + "/{path}", false, this::file);
        s.route("GET", "/gifs/{}.gif", false, r -> image(r.group(1), gifColor(r.group(1)), "gif"));
        s.route("GET", "/icons/{}.png", false, r -> image(r.group(1), ICONS.get(r.group(1)), "png"));
        s.route("GET", "/venmo/authorize", false, this::venmoAuthorize);
        s.route("GET", "/venmo/linked", false, r -> html("<p>Venmo is linked.</p>"));
    }

    /** An upload policy for the images bucket, signed with this server's secret. */
    private Object sign(Req r) {
        String type = r.q("content_type");
        if (Api.blank(type)) {
            throw new HttpError(400, "content_type is required");
        }
        String ext = type.contains("png") ? ".png" : type.contains("gif") ? ".gif" : ".jpg";
        String key = "uploads/" + r.user.uuid + "/" + Api.newUuid() + ext;
        JsonArray conditions = new JsonArray();
        conditions.add(Api.obj("bucket", BUCKET));
        conditions.add(JsonParser.parseString("[\"eq\", \"$key\", \"" + key + "\"]"));
        conditions.add(Api.obj("acl", "public-read"));
        conditions.add(JsonParser.parseString("[\"eq\", \"$Content-Type\", \"" + type + "\"]"));
        JsonObject policy = Api.obj("expiration", Api.iso(new Date(System.currentTimeMillis() + 3600000)));
        policy.add("conditions", conditions);
        String policy64 = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject o = Api.obj("key", key);
        o.addProperty("acl", "public-read");
        o.addProperty("content-type", type);
        o.addProperty("AWSAccessKeyId", ACCESS_KEY);
        o.addProperty("policy", policy64);
        o.addProperty("signature", hmac(policy64));
        return o;
    }

    /** Multipart POST of key, acl, content-type, AWSAccessKeyId, policy, signature, file: checked against the policy. */
    private Object upload(Req r) {
        if (!BUCKET.equals(r.group(1))) {
            return s3Error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        Map<String, Part> parts = multipart(r);
        // Parts are looked up by name wherever they sit in the body, whereas S3 takes the file as
        // the last field and ignores any field that follows it.
        Part file = parts.get("file");
        String key = field(parts, "key");
        String policy64 = field(parts, "policy");
        // The AWSAccessKeyId field is never compared with the access key, so any value passes as
        // long as the signature matches; S3 rejects an upload whose access key it does not know.
        if (file == null || key == null || policy64 == null || !hmac(policy64).equals(field(parts, "signature"))) {
            return s3Error(403, "AccessDenied", "Invalid upload form or signature");
        }
        JsonObject policy = JsonParser.parseString(new String(Base64.getDecoder().decode(policy64),
            StandardCharsets.UTF_8)).getAsJsonObject();
        if (Api.parseDate(Api.str(policy, "expiration")).before(new Date())) {
            return s3Error(403, "AccessDenied", "Policy expired");
        }
        for (JsonElement c : policy.getAsJsonArray("conditions")) {
            // Only array conditions of the form ["eq", "$field", value] are checked here, so the
            // object conditions for bucket and acl, and any "starts-with" or content-length-range
            // entries, pass without a check; S3 enforces every condition in the policy and refuses
            // the upload when one fails.
            if (c.isJsonArray() && "eq".equals(c.getAsJsonArray().get(0).getAsString())) {
                String name = c.getAsJsonArray().get(1).getAsString().substring(1).toLowerCase(Locale.US);
                if (!c.getAsJsonArray().get(2).getAsString().equals(field(parts, name))) {
                    return s3Error(403, "AccessDenied", "Policy condition failed: " + name);
                }
            }
        }
        file.type = field(parts, "content-type");
        files.put(key, file);
        String location = r.base() + "/" + BUCKET + "/" + key;
        // Success always gives 201 with an XML PostResponse body; S3 answers 204 with no body
        // unless the form asks for another status through success_action_status, a field this stub
        // ignores.
        return Res.text(201, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PostResponse><Location>"
            + location + "</Location><Bucket>" + BUCKET + "</Bucket><Key>" + key + "</Key></PostResponse>")
            .header("Location", location);
    }

    private Object file(Req r) {
        Part f = files.get(r.group(1));
        return f == null ? s3Error(404, "NoSuchKey", "The specified key does not exist") : new Res(200, f.type, f.data);
    }

    /** Up to three GIFs for a search, best matches first; each {imageUrl, width, height}. */
    JsonArray gifs(String query, String base) {
        List<String[]> picked = new ArrayList<>();
        for (String[] gif : GIFS) {
            for (String word : query.toLowerCase(Locale.US).split("\\W+")) {
                if (!word.isEmpty() && Arrays.asList(gif[1].split(" ")).contains(word) && !picked.contains(gif)) {
                    picked.add(gif);
                }
            }
        }
        for (int i = Math.abs(query.toLowerCase(Locale.US).hashCode() % GIFS.length); picked.size() < 3; i = (i + 1) % GIFS.length) {
            if (!picked.contains(GIFS[i])) {
                picked.add(GIFS[i]);
            }
        }
        JsonArray out = new JsonArray();
        for (String[] gif : picked.subList(0, 3)) {
            JsonObject alt = Api.obj("imageUrl", base + "/gifs/" + gif[0] + ".gif");
            alt.addProperty("width", 200);
            alt.addProperty("height", 150);
            out.add(alt);
        }
        return out;
    }

    private static String gifColor(String name) {
        for (String[] gif : GIFS) {
            if (gif[0].equals(name)) {
                return gif[2];
            }
        }
        return null;
    }

    /** A GIF frame or PNG icon drawn on request: a coloured card or disc. */
    private static Object image(String name, String color, String format) throws IOException {
        if (color == null) {
            return s3Error(404, "NoSuchKey", "no image " + name);
        }
        boolean gif = "gif".equals(format);
        BufferedImage img = new BufferedImage(gif ? 200 : 48, gif ? 150 : 48,
            gif ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(Integer.parseInt(color, 16)));
        if (gif) {
            g.fillRect(0, 0, 200, 150);
            g.setColor(Color.WHITE);
            g.fillOval(70, 45, 60, 60);
        } else {
            g.fillOval(4, 4, 40, 40);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Res(200, "image/" + format, out.toByteArray());
    }

    /** The page the app's WebView opens to link Venmo: Authorize goes to redirect_uri with a one-time code. */
    private Object venmoAuthorize(Req r) {
        String redirect = r.q("redirect_uri");
        if (Api.blank(redirect)) {
            return Res.text(400, "text/plain", "redirect_uri is required");
        }
        String code = Api.token();
        api.venmoCodes.add(code);
        String to = redirect + (redirect.contains("?") ? "&" : "?");
        return html("<h1>Link Venmo</h1><p>Allow payments from your Venmo account?</p>"
            + "<p><a id=\"authorize\" href=\"" + attr(to + "code=" + code) + "\">Authorize</a></p>"
            + "<p><a id=\"deny\" href=\"" + attr(to + "error=User+denied+application+access") + "\">Cancel</a></p>");
    }

    private static Res html(String body) {
        return Res.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Venmo</title></head><body>" + body + "</body></html>");
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static Res s3Error(int status, String code, String message) {
        return Res.text(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
            + "</Code><Message>" + message + "</Message></Error>");
    }

    private String hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : p.text();
    }

    /** Splits a multipart/form-data body into its named parts. */
    private static Map<String, Part> multipart(Req r) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType().isEmpty() ? "" : r.header("Content-Type"));
        if (!m.find()) {
            return parts;
        }
        byte[] body = r.body;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
            if (name.find()) {
                Part p = new Part();
                p.type = type.find() ? type.group(1).trim() : "text/plain";
                p.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                parts.put(name.group(1), p);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
