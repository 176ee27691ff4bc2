package com.brateria;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.brateria.util.emoji.EmojiSpan;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

import im.dasher.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat jobs J12-J22: Ann uses the app, Bob (a peer) is in her chat. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest extends AppTestCase {
    Peer ann, bob;
    String channel;
    ChannelListActivity chats;

    @Before
    public void chatOfAnnAndBob() {
        ann = Peer.create("Ann", "Lee");
        bob = Peer.create("Bob", "Stone");
        channel = StartTest.chat(ann, bob);
        bob.api("PUT", "/subscriptions/channel/" + channel + "/accept.json", null);
    }

    /** J13: text with an emoji goes out in its code and shows as the emoji again. */
    @Test
    public void sendText() {
        say(bob, "hi Ann");
        ChatActivity chat = openChat();
        type(chat, "hi \uD83D\uDE00");
        type(chat, "and more");
        waitFor("both on the stand-in", () -> posts().contains("\"hi :grinning:\"") && posts().contains("\"and more\""));
        waitFor("both on screen", () -> summary(chat, "and more") != null && summary(chat, "hi :grinning:") != null);
        Spanned shown = (Spanned) summary(chat, "hi :grinning:").getText();
        assertEquals(1, shown.getSpans(0, shown.length(), EmojiSpan.class).length);
    }

    /** J12: the chat opens on its newest page and marks it read, older pages come on scroll, typing shows both ways. */
    @Test
    public void openChat_() {
        ShadowLog.stream = System.out;
        for (int i = 0; i < 35; i++) say(bob, "m" + i);
        assertEquals(35, unread(ann));
        ChatActivity chat = openChat();
        ListView list = (ListView) chat.findViewById(R.id.posts_list);
        waitFor("the newest post", () -> summary(chat, "m34") != null);
        assertEquals(30 + 2, list.getCount());
        waitFor("read on the stand-in", () -> unread(ann) == 0);

        String sid = bob.socket();
        JsonObject typing = new JsonObject();
        typing.addProperty("channel_uuid", channel);
        bob.emit(sid, "typing", typing);
        TextView indicator = (TextView) chat.findViewById(R.id.typing_indicator);
        waitFor("Bob typing", () -> indicator.isShown() && indicator.getText().toString().equals("Bob is typing…"));
        ((EditText) chat.findViewById(R.id.message_text)).setText("h");
        String frames = "";
        while (!frames.contains("\"typing\"")) frames += bob.poll(sid);
        assertTrue(frames.contains("\"first_name\":\"Ann\""));

        list.setSelection(0);
        waitFor("the older page", () -> list.getCount() == 35 + 2);
        list.setSelection(0);
        waitFor("the oldest post", () -> summary(chat, "m0") != null);

        leave(chat);
        leave(chats);
        say(bob, "while away");
        ChatActivity again = startApp();
        ListView list2 = (ListView) again.findViewById(R.id.posts_list);
        waitFor("the post since the last visit", () -> list2.getCount() == 36 + 2);
        list2.setSelection(list2.getCount() - 1);
        waitFor("it on screen", () -> summary(again, "while away") != null);
    }

    /** J13: a blank message is not sent; a send that fails on the network is queued and sent when the network is back. */
    @Test
    public void failedSendIsQueued() throws Exception {
        say(bob, "hi Ann");
        ChatActivity chat = openChat();
        waitFor("read", () -> unread(ann) == 0);
        EditText text = (EditText) chat.findViewById(R.id.message_text);
        type(chat, "   ");
        assertEquals("   ", text.getText().toString());

        server.stop();
        try {
            type(chat, "sent later");
            assertEquals("", text.getText().toString());
            waitFor("the post, sending", () -> summary(chat, "sent later") != null);
            assertEquals(color(R.color.soft_grey), summary(chat, "sent later").getCurrentTextColor());
            long until = System.currentTimeMillis() + 2000;
            waitFor("the app's tries while offline", () -> System.currentTimeMillis() > until);
        } finally {
            server.start(PORT);
        }
        assertFalse(posts().contains("sent later"));
        networkBack();
        waitFor("the post on the stand-in", () -> posts().contains("\"sent later\""));
        waitFor("the post delivered", () -> summary(chat, "sent later").getCurrentTextColor() == color(R.color.chat_primary));
        assertEquals(2, ann.api("GET", "/channels/" + channel + "/posts.json", null).getAsJsonObject().getAsJsonArray("posts").size());
    }

    /** J14: a GIF by #tag, then its shuffle to the next alternative. */
    @Test
    public void gif() {
        ShadowLog.stream = System.out;
        ChatActivity chat = openChat();
        tab(chat, 4);
        ((EditText) chat.findViewById(R.id.gif_text)).setText("cats");
        chat.findViewById(R.id.send_gif_button).performClick();
        waitFor("the GIF on the stand-in", () -> posts().contains("message_giphy"));
        waitFor("the GIF on screen", () -> summary(chat, "#cats") != null);
        long until = System.currentTimeMillis() + 3000;
        waitFor("x", () -> System.currentTimeMillis() > until);
        row(chat, "#cats").findViewById(R.id.chat_shuffle_layout).performClick();
        long until2 = System.currentTimeMillis() + 3000;
        waitFor("x", () -> System.currentTimeMillis() > until2);
        System.out.println("POSTS " + posts());
    }

    /** J15: a /yn poll goes out as a poll post, shows as its page, and follows the votes. */
    @Test
    public void poll() throws Exception {
        ChatActivity chat = openChat();
        tab(chat, 3);
        ((EditText) chat.findViewById(R.id.poll_text)).setText("Pizza tonight?");
        chat.findViewById(R.id.send_poll_button).performClick();
        waitFor("the poll on the stand-in", () -> posts().contains("\"question\":\"Pizza tonight?\""));
        waitFor("the poll's page", () -> page(chat) != null && shadowOf(page(chat)).getLastLoadDataWithBaseURL() != null);
        WebView page = page(chat);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(">Pizza tonight?</p>"));
        assertTrue(html.contains("\"token\":\"" + app.loginResponse().getAuthToken() + "\""));
        assertEquals(Peer.BASE, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);

        // the page's script registers for context changes; Bob votes yes
        Object bridge = shadowOf(page).getJavascriptInterface("nebAndroid_message");
        bridge.getClass().getMethod("onContextChangeRegistration", boolean.class).invoke(bridge, true);
        JsonObject vote = new JsonObject();
        vote.addProperty("votes." + bob.uuid, "yes");
        String uuid = JsonParser.parseString(posts()).getAsJsonObject().getAsJsonArray("posts").get(0).getAsJsonObject().get("uuid").getAsString();
        bob.api("POST", "/channels/" + channel + "/posts/" + uuid + "/update_hash.json", vote);
        waitFor("the new count handed to the page", () -> String.valueOf(bridge.getClass().getMethod("getContext").invoke(bridge)).contains("\"yes_count\":1"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("nebAndroid.onContextChange()"));
    }

    static WebView page(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.posts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View html = list.getChildAt(i).findViewById(R.id.chatitem_view_html);
            if (html != null && ((ViewGroup) html).getChildAt(0) instanceof WebView) return (WebView) ((ViewGroup) html).getChildAt(0);
        }
        return null;
    }

    /** J19: an own post is edited (a blank edit is not saved), then deleted. */
    @Test
    public void editAndDelete() {
        ChatActivity chat = openChat();
        type(chat, "first try");
        type(chat, "keep me");
        waitFor("both delivered", () -> summary(chat, "keep me") != null
                && summary(chat, "keep me").getCurrentTextColor() == color(R.color.chat_primary));

        edit(chat, "first try").setText("  ");
        button(R.id.button_save).performClick();
        edit(chat, "first try").setText("second try");
        button(R.id.button_save).performClick();
        waitFor("the edit on the stand-in", () -> posts().contains("\"second try\"") && !posts().contains("first try"));
        waitFor("the edit on screen", () -> summary(chat, "second try") != null);

        edit(chat, "second try");
        button(R.id.imageButton_delete).performClick();
        waitFor("the delete on the stand-in", () -> posts().contains("deleted_at"));
        waitFor("the delete on screen", () -> summary(chat, app.getString(R.string.post_deleted)) != null);
        assertNotNull(summary(chat, "keep me"));
        assertEquals(1, count(posts(), "deleted_at"));
    }

    /** J20: Ann favorites and unfavorites Bob's post (Bob sees it); Bob's favorite of Ann's post shows on her screen. */
    @Test
    public void favorite() {
        ShadowLog.stream = System.out;
        say(bob, "nice day");
        ChatActivity chat = openChat();
        type(chat, "indeed");
        waitFor("Ann's post delivered", () -> summary(chat, "indeed") != null
                && summary(chat, "indeed").getCurrentTextColor() == color(R.color.chat_primary));

        row(chat, "nice day").findViewById(R.id.chatpost_button_favorite).performClick();
        waitFor("Bob sees Ann's favorite", () -> favorites(bob, "nice day").contains(ann.uuid));
        waitFor("the favorite on screen", () -> row(chat, "nice day").findViewById(R.id.chatpost_layout_favorites).isShown());
        row(chat, "nice day").findViewById(R.id.chatpost_button_favorite).performClick();
        waitFor("Bob sees it gone", () -> !favorites(bob, "nice day").contains(ann.uuid));
        waitFor("gone on screen", () -> !row(chat, "nice day").findViewById(R.id.chatpost_layout_favorites).isShown());

        String uuid = uuidOf("indeed");
        bob.api("POST", "/channels/" + channel + "/posts/" + uuid + "/favorite.json", null);
        waitFor("Bob's favorite on Ann's post", () -> row(chat, "indeed").findViewById(R.id.chatpost_layout_favorites).isShown());
    }

    /** The favorites of the post with message, as a member sees them on the stand-in. */
    String favorites(Peer p, String message) {
        for (JsonElement e : p.api("GET", "/channels/" + channel + "/posts.json", null).getAsJsonObject().getAsJsonArray("posts")) {
            JsonObject post = e.getAsJsonObject();
            if (message.equals(post.getAsJsonObject("context").get("message").getAsString()))
                return String.valueOf(post.get("favorites"));
        }
        return null;
    }

    String uuidOf(String message) {
        for (JsonElement e : ann.api("GET", "/channels/" + channel + "/posts.json", null).getAsJsonObject().getAsJsonArray("posts"))
            if (message.equals(e.getAsJsonObject().getAsJsonObject("context").get("message").getAsString()))
                return e.getAsJsonObject().get("uuid").getAsString();
        return null;
    }

    /** Taps an own post's text, which opens its edit dialog; returns the dialog's field. */
    static EditText edit(ChatActivity chat, String text) {
        tap(summary(chat, text));
        waitFor("the edit dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_body);
    }

    static View button(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Taps a view as a finger does: down and up at its centre. */
    static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps a tab of the composer. */
    static void tab(ChatActivity chat, int position) {
        ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.composer_tabs)).getChildAt(0)).getChildAt(position).performClick();
        idle();
    }

    /** The row of the post whose summary shows text. */
    static View row(ChatActivity chat, String text) {
        View v = summary(chat, text);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    /** Ann logs in, starts the app and taps her chat with Bob. */
    ChatActivity openChat() {
        logIn(ann.email, ann.password);
        return startApp();
    }

    /** Starts the app from the launcher (the welcome screen finishes itself) and taps the chat with Bob. */
    ChatActivity startApp() {
        Activity welcome = launch();
        chats = next(ChannelListActivity.class);
        leave(welcome);
        return tapChat();
    }

    ChatActivity tapChat() {
        waitFor("Bob's chat in the list", () -> texts(chats).contains("Bob"));
        shadowOf((ListView) chats.findViewById(R.id.channellist_listView_channels)).performItemClick(0);
        return next(ChatActivity.class);
    }

    /** Types a message in the composer and taps send. */
    static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_text)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
        idle();
    }

    /** The summary text view of the post showing text, if on screen. */
    static TextView summary(ChatActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.posts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.chatitem_view_summary);
            if (t != null && t.isShown() && t.getText().toString().trim().equals(text)) return t;
        }
        return null;
    }

    int color(int id) {
        return app.getResources().getColor(id);
    }

    String posts() {
        return ann.api("GET", "/channels/" + channel + "/posts.json", null).toString();
    }

    int unread(Peer p) {
        for (JsonElement s : p.api("GET", "/users/self.json", null).getAsJsonObject().getAsJsonArray("subscriptions"))
            if (s.getAsJsonObject().getAsJsonObject("channel").get("uuid").getAsString().equals(channel))
                return s.getAsJsonObject().get("unread_count").getAsInt();
        return -1;
    }

    void say(Peer p, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        m.addProperty("uuid", UUID.randomUUID().toString());
        m.addProperty("origin", "peer");
        p.api("POST", "/channels/" + channel + "/posts/message.json", m);
    }
}
