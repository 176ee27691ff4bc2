package com.brateria;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brateria.model.Post;
import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChannelMapActivity;
import com.brateria.ui.ChatActivity;
import com.brateria.ui.ShareInActivity;
import com.brateria.util.ConfigUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.dasher.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Images (J17), live location (J18), payments (J16) and the payments setting (J39), from the app's screens. */
public class MediaJobsTest extends AppTestCase {
    private static final int CAMERA_TAB = 1, GALLERY_TAB = 2, LOCATION_TAB = 5, PAY_TAB = 6;

    private Peer ann, bob;
    private String channel;

    /** J17: a camera photo and a gallery picture are scaled, uploaded, posted, and shown to Bob and on Ann's screen. */
    @Test
    public void cameraAndGalleryImagesReachTheOtherMember() throws Exception {
        ChatActivity chat = annChatsWithBob();
        installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp(Intent.ACTION_PICK, "image/*");

        tab(chat, CAMERA_TAB);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            out.write(image(2000, 1000, Bitmap.CompressFormat.JPEG));
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        tab(chat, GALLERY_TAB);
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryPicture(1, 600, 900)));

        waitFor("both images with Bob", () -> posts(bob, "message_image", "imageUrl").size() == 2);
        List<JsonObject> images = posts(bob, "message_image", "imageUrl");
        assertUploaded(images.get(0), "image/jpeg", 1600, 800);
        assertUploaded(images.get(1), "image/png", 600, 900);
        assertImagesShown(chat, 2);
    }

    /** J17: two pictures shared in from another app go to the chat picked on the share screen. */
    @Test
    public void imagesSharedFromAnotherAppAreSent() throws Exception {
        annMeetsBob();
        ArrayList<Uri> pictures = new ArrayList<>(Arrays.asList(galleryPicture(2, 300, 200), galleryPicture(3, 200, 300)));
        Activity share = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures).setClassName(app, ShareInActivity.class.getName()));
        tapRow(share, "Bob");
        ChatActivity chat = next(ChatActivity.class);

        waitFor("both images with Bob", () -> posts(bob, "message_image", "imageUrl").size() == 2);
        assertUploaded(posts(bob, "message_image", "imageUrl").get(0), "image/png", 300, 200);
        assertImagesShown(chat, 2);
    }

    /** J17: a cancelled camera and an empty gallery answer send nothing. */
    @Test
    public void cancelledPicksSendNothing() throws Exception {
        ChatActivity chat = annChatsWithBob();
        installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp(Intent.ACTION_PICK, "image/*");
        tab(chat, CAMERA_TAB);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        tab(chat, GALLERY_TAB);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        pause(1000);
        assertTrue(posts(bob, "message_image", null).isEmpty());
        assertEquals(0, ((HeaderViewListAdapter) chat.<ListView>findViewById(R.id.posts_list).getAdapter()).getWrappedAdapter().getCount());
    }

    /**
     * J18: Ann shares her way from the chat; the first fix makes the post, the next one its path; the map shows her
     * and Bob's pins and paths; stopping on the map ends the share.
     */
    @Test
    public void liveLocationIsSharedUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChatActivity chat = annChatsWithBob();
        LocationManager gps = gps();
        tapStart(chat, () -> texts(chat).contains("On my way"));
        shadowOf(gps).simulateLocation(fix(37.7700, -122.4200, 10, 0));
        waitFor("Ann's post with Bob", () -> posts(bob, "message_onmyway", null).size() == 1);
        shadowOf(gps).simulateLocation(fix(37.7800, -122.4100, 10, 30000));
        waitFor("her path with Bob", () -> path(posts(bob, "message_onmyway", null).get(0)).size() == 2);
        assertTrue(texts(chat).contains("On my way"));
        JsonObject bobMap = new JsonParser().parse("{\"map\":{\"expires\":\"2099-01-01T00:00:00.000Z\",\"path\":[{\"at\":"
                + "\"2020-01-01T00:00:00.000Z\",\"position\":[37.70,-122.40],\"speed\":0}],\"pin\":{\"title\":\"Bob\"}}}").getAsJsonObject();
        bob.form("POST", "/channels/" + channel + "/templates/message_onmyway/posts.json?uuid=" + UUID.randomUUID(), "context", bobMap.toString());

        find(chat.findViewById(R.id.posts_list), v -> v instanceof ImageView && v.hasOnClickListeners()
                && shadowOf(v).getOnClickListener().getClass().getSimpleName().equals("MapOnClick")).performClick();
        ChannelMapActivity mapScreen = next(ChannelMapActivity.class);
        GoogleMap map = ((MapView) find(mapScreen.getWindow().getDecorView(), v -> v instanceof MapView)).getMap();
        waitFor("both pins on the map", () -> map.getMarkers().size() == 2);
        List<String> pins = new ArrayList<>();
        for (Marker m : map.getMarkers()) pins.add(m.getTitle() + " " + m.getPosition());
        assertTrue(pins.toString(), pins.contains("Ann Lee " + new LatLng(37.78, -122.41)) && pins.contains("Bob " + new LatLng(37.70, -122.40)));
        List<List<LatLng>> paths = new ArrayList<>();
        for (Polyline line : map.getPolylines()) paths.add(line.getPoints());
        assertTrue(paths.toString(), paths.contains(Arrays.asList(new LatLng(37.77, -122.42), new LatLng(37.78, -122.41))));

        waitFor("the stop button", () -> texts(mapScreen).contains("Stop sharing"));
        mapScreen.findViewById(R.id.composer_omw_stop).performClick();
        waitFor("the share ended on the stand-in", () -> Instant.parse(posts(bob, "message_onmyway", null).get(0)
                .getAsJsonObject("context").getAsJsonObject("map").get("expires").getAsString()).isBefore(Instant.now()));
        waitFor("the start button", () -> texts(mapScreen).contains("Share my location"));
        shadowOf(gps).simulateLocation(fix(37.7900, -122.4000, 10, 60000));
        pause(1000);
        assertEquals(2, path(posts(bob, "message_onmyway", null).get(0)).size());
    }

    /** J18: Start asks for the location permission first; a first fix less accurate than the filter takes is not posted. */
    @Test
    public void sharingNeedsThePermissionAndAnAccurateFix() throws Exception {
        ChatActivity chat = annChatsWithBob();
        LocationManager gps = gps();
        tapStart(chat, () -> shadowOf(chat).getLastRequestedPermission() != null);
        assertFalse(texts(chat).contains("On my way"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);

        allow(chat);
        waitFor("her post on screen", () -> texts(chat).contains("On my way"));
        shadowOf(gps).simulateLocation(fix(37.77, -122.42, 300, 0));
        pause(1000);
        assertTrue(posts(bob, "message_onmyway", null).isEmpty());
        shadowOf(gps).simulateLocation(fix(37.78, -122.41, 50, 30000));
        waitFor("Ann's post with Bob", () -> posts(bob, "message_onmyway", null).size() == 1);
        assertEquals(1, path(posts(bob, "message_onmyway", null).get(0)).size());
    }

    /** J16: an unlinked account links Venmo on the stand-in's page before its payment goes; the next one goes at once. */
    @Test
    public void paymentLinksVenmoFirst() throws Exception {
        ChatActivity chat = annChatsWithBob();
        pay(chat, "12.5", "lunch");
        linkDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pause(200);
        WebView web = chat.findViewById(R.id.venmolink_webView_body);
        assertTrue(web.isShown());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pageLink(shadowOf(web).getLastLoadedUrl(), "authorize"));

        waitFor("the payment with Bob", () -> posts(bob, "message_payment", null).size() == 1);
        assertEquals("Ann Lee paid Bob Stone $12.50 for lunch", posts(bob, "message_payment", null).get(0)
                .getAsJsonObject("context").get("description").getAsString());
        assertEquals("[\"venmo\"]", ann.api("GET", "/users/self.json?include_linked_services=true", null)
                .getAsJsonObject().get("linked_services").toString());
        waitFor("the payment on Ann's screen", () -> texts(chat).contains("Ann Lee paid Bob Stone $12.50 for lunch"));
        assertFalse(web.isShown());

        Dialog linking = ShadowDialog.getLatestDialog();
        pay(chat, "1250", "rent");
        waitFor("the second payment with Bob", () -> posts(bob, "message_payment", null).size() == 2);
        assertSame(linking, ShadowDialog.getLatestDialog());
    }

    /** J16: a zero amount isn't sent, declining on Venmo's page links nothing, and a typed /pay is refused until linked. */
    @Test
    public void paymentMistakesSendNothing() throws Exception {
        ChatActivity chat = annChatsWithBob();
        pay(chat, "0", "nothing");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        pay(chat, "5", "tea");
        linkDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pause(200);
        WebView web = chat.findViewById(R.id.venmolink_webView_body);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pageLink(shadowOf(web).getLastLoadedUrl(), "deny"));
        assertFalse(web.isShown());

        ChatJobsTest.type(chat, "/pay Bob $5 for tea");
        waitFor("the payment error", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .containsAll(Arrays.asList("Payment failed", "Link your Venmo account to send payments.")));
        assertTrue(posts(bob, "message_payment", null).isEmpty());
        assertEquals("[]", ann.api("GET", "/users/self.json?include_linked_services=true", null)
                .getAsJsonObject().get("linked_services").toString());
    }

    /** J39: the pay tab is always there in a Venmo country; elsewhere only while the user's switch is on. */
    @Test
    public void paymentsFollowTheCountryAndTheSwitch() throws Exception {
        annMeetsBob();
        Locale home = Locale.getDefault();
        try {
            assertEquals(7, tabs(chatScreen()));
            Locale.setDefault(Locale.UK);
            assertEquals(6, tabs(chatScreen()));
            ConfigUtils.setPaymentEnabled(app, true);
            assertEquals(7, tabs(chatScreen()));
            ConfigUtils.setPaymentEnabled(app, null);
            assertEquals(6, tabs(chatScreen()));
        } finally {
            Locale.setDefault(home);
        }
    }

    // ---- steps

    /** Ann, logged in on this phone, has a chat with Bob that he accepted. */
    private void annMeetsBob() {
        ann = Peer.create("Ann", "Lee");
        bob = Peer.create("Bob", "Stone");
        channel = StartTest.chat(ann, bob);
        bob.api("PUT", "/subscriptions/channel/" + channel + "/accept.json", null);
        logIn(ann.email, ann.password);
    }

    /** Ann opens her chat with Bob from the chat list. */
    private ChatActivity annChatsWithBob() {
        annMeetsBob();
        launch();
        tapRow(next(ChannelListActivity.class), "Bob");
        return next(ChatActivity.class);
    }

    private ChatActivity chatScreen() {
        return (ChatActivity) launch(new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHANNEL_UUID, channel));
    }

    private static int tabs(ChatActivity chat) {
        return ((ViewGroup) chat.<ViewGroup>findViewById(R.id.composer_tabs).getChildAt(0)).getChildCount();
    }

    /** Waits for the chat row named name and taps it. */
    private static void tapRow(Activity list, String name) {
        ListView rows = list.findViewById(R.id.channellist_listView_channels);
        waitFor(name + " in the list", () -> texts(rows).contains(name));
        tapRow(rows, name);
    }

    /** Taps the composer's tab at index, once the screen has settled as a user would see it. */
    private static void tab(ChatActivity chat, int index) {
        pause(200);
        ChatJobsTest.tab(chat, index);
        pause(200);
    }

    /** Taps Start on the location tab while it offers Start, until done: the chat takes no tap before the location service has answered it. */
    private static void tapStart(ChatActivity chat, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 20 && !done.call(); i++) {
            tab(chat, LOCATION_TAB);
            View start = chat.findViewById(R.id.composer_omw_start);
            if (start.isShown()) start.performClick();
            pause(300);
        }
        assertTrue(done.call());
    }

    /** Pays Bob (the chat's only other member) amount for memo on the pay tab. */
    private static void pay(ChatActivity chat, String amount, String memo) {
        tab(chat, PAY_TAB);
        TextView chip = chat.findViewById(R.id.composer_pay_chip_container).findViewById(R.id.nameText);
        waitFor("Bob on the pay chip", () -> chip.getText().toString().equals("Bob"));
        EditText amountField = chat.findViewById(R.id.composer_pay_amount);
        EditText memoField = chat.findViewById(R.id.composer_pay_reason);
        amountField.requestFocus();
        amountField.setText(amount);
        memoField.requestFocus();
        memoField.setText(memo);
        chat.findViewById(R.id.send_pay_button).performClick();
        pause(200);
    }

    private static AlertDialog linkDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("Link your Venmo account to send payments."));
        return (AlertDialog) d;
    }

    /** What the WebView would show: the page at url, fetched from the stand-in; the address its link id leads to. */
    private static String pageLink(String url, String id) {
        String html = new String(Peer.bytes(url), java.nio.charset.StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    // ---- the host: apps, pictures, GPS

    /** Installs an app on the host that handles the action (a camera, a gallery). */
    private void installApp(String action, String type) throws Exception {
        ComponentName c = new ComponentName("host." + action.toLowerCase(Locale.US), "host.App");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) f.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** A PNG picture as the gallery app hands it out. */
    private Uri galleryPicture(int n, int w, int h) {
        Uri uri = Uri.parse("content://host.gallery/images/" + n);
        byte[] png = image(w, h, Bitmap.CompressFormat.PNG);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        return uri;
    }

    private static byte[] image(int w, int h, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 90, out);
        return out.toByteArray();
    }

    private LocationManager gps() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    static Location fix(double lat, double lng, float accuracy, long after) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() + after);
        l.setElapsedRealtimeNanos(after * 1000000);
        return l;
    }

    // ---- what the stand-in and the screen show

    /** The channel's posts of a template as member sees them on the stand-in, those with key in their context if given. */
    private List<JsonObject> posts(Peer member, String template, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : member.posts(channel)) {
            JsonObject p = e.getAsJsonObject();
            if (template.equals(p.getAsJsonObject("template").get("name").getAsString())
                    && (key == null || p.getAsJsonObject("context").has(key))) out.add(p);
        }
        return out;
    }

    private static JsonArray path(JsonObject post) {
        return post.getAsJsonObject("context").getAsJsonObject("map").getAsJsonArray("path");
    }

    /** The image post's file is on the stand-in's upload URL, of that type and size. */
    private static void assertUploaded(JsonObject post, String type, int w, int h) throws Exception {
        String url = post.getAsJsonObject("context").get("imageUrl").getAsString();
        assertTrue(url, url.startsWith(Peer.BASE + "/images/uploads/"));
        com.squareup.okhttp.Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        assertEquals(type, r.header("Content-Type"));
        byte[] bytes = r.body().bytes();
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /** Scrolls to each image post in the chat and waits for its picture (a loaded picture opens full screen on a tap). */
    private static void assertImagesShown(ChatActivity chat, int count) {
        ListView list = chat.findViewById(R.id.posts_list);
        List<Integer> images = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Post
                    && "message_image".equals(((Post) list.getItemAtPosition(i)).getTemplate().getName())) images.add(i);
        assertEquals(count, images.size());
        for (int i : images) {
            list.setSelection(i);
            waitFor("image " + i + " on screen", () -> i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition()
                    && find(list.getChildAt(i - list.getFirstVisiblePosition()),
                            v -> v.getClass() == SimpleDraweeView.class && v.hasOnClickListeners()) != null);
        }
    }
}
