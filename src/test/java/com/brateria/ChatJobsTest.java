package com.brateria;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.brateria.util.emoji.EmojiSpan;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

import im.dasher.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat jobs J12-J22: Ann uses the app, Bob (a peer) is in her chat. */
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
