package com.brateria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import im.dasher.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1: the app starts on the phone field when logged out, on the chats with a saved login, and opens a dasher:// link's chat. */
public class StartTest extends AppTestCase {

    @Test
    public void loggedOutShowsThePhoneField() {
        Activity welcome = launch();
        assertTrue(welcome.findViewById(R.id.welcome_editText_phone).isShown());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void savedLoginShowsTheChatsAndLinkOpensItsChat() {
        Peer ann = Peer.create("Ann", "Lee");
        Peer bob = Peer.create("Bob", "Stone");
        String channel = chat(bob, ann);
        logIn(ann.email, ann.password);

        Activity welcome = launch();
        ChannelListActivity list = next(ChannelListActivity.class);
        assertTrue(welcome.isFinishing());
        waitFor("Bob's chat in the list", () -> texts(list).contains("Bob Stone"));

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dasher://c/" + channel)).setClassName(app, "com.brateria.ui.WelcomeActivity"));
        next(ChannelListActivity.class);
        ChatActivity chat = next(ChatActivity.class);
        assertNotNull(chat);
        assertTrue(chat.getIntent().getStringExtra(ChatActivity.EXTRA_CHANNEL_UUID).equals(channel));
    }

    /** Makes from's chat with the others; returns the channel's uuid. */
    static String chat(Peer from, Peer... to) {
        return from.api("POST", "/channels.json", users(to)).getAsJsonObject()
                .getAsJsonObject("subscription").getAsJsonObject("channel").get("uuid").getAsString();
    }

    /** The body naming users to a chat: their uuids as "user_uuids". */
    static JsonObject users(Peer... users) {
        JsonObject body = new JsonObject();
        JsonArray uuids = new JsonArray();
        for (Peer p : users) uuids.add(p.uuid);
        body.add("user_uuids", uuids);
        return body;
    }
}
