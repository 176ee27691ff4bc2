package com.brateria;

import android.app.Activity;

import com.brateria.ui.ChannelListActivity;
import com.google.gson.JsonObject;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brateria.ui.ChatActivity;
import com.brateria.ui.NewChatActivity;

import im.dasher.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelListJobsTest extends AppTestCase {

    @Test
    public void listShowsChatsAndUpdatesLive() {
        ShadowLog.stream = System.out;
        Peer ann = Peer.create("Ann", "Lee");
        Peer bob = Peer.create("Bob", "Stone");
        Peer carol = Peer.create("Carol", "King");
        String withBob = StartTest.chat(ann, bob);
        String withCarol = StartTest.chat(ann, carol);
        post(bob, withBob, "Hi Ann");
        post(bob, withBob, "How are you?");
        post(carol, withCarol, "Lunch?");
        logIn(ann.email, ann.password);

        launch();
        ChannelListActivity list = next(ChannelListActivity.class);
        waitFor("both chats", () -> texts(list).contains("Lunch?") && texts(list).contains("How are you?"));
        System.out.println("TEXTS " + texts(list));

        Peer dave = Peer.create("Dave", "Moss");
        StartTest.chat(dave, ann);
        post(bob, withBob, "Still there?");
        carol.api("PUT", "/channels/" + withCarol + "/name.json?name=Lunch%20club", null);
        waitFor("live updates", () -> texts(list).contains("Still there?") && texts(list).contains("Lunch club") && texts(list).contains("Dave Moss"));
        System.out.println("TEXTS " + texts(list));
    }

    @Test
    public void invitations() {
        ShadowLog.stream = System.out;
        Peer ann = Peer.create("Ann", "Lee");
        Peer dave = Peer.create("Dave", "Moss");
        Peer eve = Peer.create("Eve", "Park");
        String fromDave = StartTest.chat(dave, ann);
        String fromEve = StartTest.chat(eve, ann);
        logIn(ann.email, ann.password);
        launch();
        ChannelListActivity list = next(ChannelListActivity.class);
        waitFor("two invitations", () -> texts(list).contains("Dave Moss") && texts(list).contains("Eve Park"));
        row(list, "Dave Moss").findViewById(R.id.channellistinvitation_button_accept).performClick();
        ChatActivity chat = next(ChatActivity.class);
        System.out.println("CHAT " + chat.getIntent().getStringExtra("channel_uuid").equals(fromDave));
        row(list, "Eve Park").findViewById(R.id.channellistinvitation_button_block).performClick();
        waitFor("Eve's invitation gone", () -> !texts(list).contains("Eve Park"));
        System.out.println("TEXTS " + texts(list));
        System.out.println("SELF " + ann.api("GET", "/users/self.json", null));
    }

    @Test
    public void starters() {
        ShadowLog.stream = System.out;
        Peer ann = Peer.create("Ann", "Lee");
        Peer bob = Peer.create("Bob", "Stone");
        Peer erin = Peer.create("Erin", "Hale");
        Peer fay = Peer.create("Fay", "Ruiz");
        Peer gus = Peer.create("Gus", "Ford");
        StartTest.chat(ann, bob);
        for (Peer p : new Peer[] {erin, fay, gus}) addPhoneContact(p.firstName, "X", p.phone, null);
        logIn(ann.email, ann.password);
        launch();
        ChannelListActivity list = next(ChannelListActivity.class);
        waitFor("the upload row", () -> texts(list).contains("Find friends from your contacts"));
        ListView lv = list.findViewById(R.id.channellist_listView_channels);
        View up = row(list, "Find friends from your contacts");
        lv.performItemClick(up, lv.getPositionForView(up), 0);
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog
        String perm = shadowOf(list).getLastRequestedPermission().requestedPermissions[0];
        shadowOf(app).grantPermissions(perm);
        list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode, new String[] {perm}, new int[] {0});
        waitFor("three starters", () -> texts(list).contains("Erin Hale") && texts(list).contains("Fay Ruiz") && texts(list).contains("Gus Ford"));
        System.out.println("TEXTS " + texts(list));
        row(list, "Fay Ruiz").findViewById(R.id.channelliststarter_button_dismiss).performClick();
        waitFor("Fay gone", () -> !texts(list).contains("Fay Ruiz"));
        row(list, "Erin Hale").findViewById(R.id.channelliststarter_button_start).performClick();
        NewChatActivity newChat = next(NewChatActivity.class);
        waitFor("erin selected", () -> texts(newChat).toString().contains("Erin"));
        System.out.println("NEWCHAT " + texts(newChat));
        EditText text = newChat.findViewById(R.id.message_text);
        text.setText("Hi Erin");
        newChat.findViewById(R.id.send_button).performClick();
        waitFor("finish", newChat::isFinishing);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(newChat).getResultCode(), shadowOf(newChat).getResultIntent());
        ChatActivity chat = next(ChatActivity.class);
        waitFor("sent", () -> texts(chat).contains("Hi Erin"));
        System.out.println("CHAT " + texts(chat));
        System.out.println("SELF " + erin.api("GET", "/users/self.json", null));
        System.out.println("CONTACTS " + ann.api("GET", "/users/self/contacts.json", null));
    }

    @Test
    public void newChat() {
        ShadowLog.stream = System.out;
        Peer ann = Peer.create("Ann", "Lee");
        Peer bob = Peer.create("Bob", "Stone");
        Peer holly = Peer.create("Holly", "Grant");
        StartTest.chat(ann, bob);
        addPhoneContact("Ivy", "Nash", "+14155559" + (System.nanoTime() % 900 + 100), null);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        logIn(ann.email, ann.password);
        launch();
        ChannelListActivity list = next(ChannelListActivity.class);
        waitFor("Bob's chat", () -> texts(list).contains("Bob"));
        shadowOf(list).clickMenuItem(R.id.channellist_menu_newChat);
        NewChatActivity newChat = next(NewChatActivity.class);
        waitFor("people", () -> texts(newChat).contains("Bob Stone") && texts(newChat).contains("Ivy Nash"));
        System.out.println("NEWCHAT " + texts(newChat));
        tapPerson(newChat, "Bob Stone");
        tapPerson(newChat, "Ivy Nash");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        System.out.println("NEWCHAT " + texts(newChat));
        EditText search = newChat.findViewById(R.id.search_view);
        search.setText(" Hol");
        waitFor("holly", () -> texts(newChat).contains("Holly Grant"));
        System.out.println("NEWCHAT " + texts(newChat));
        tapPerson(newChat, "Holly Grant");
        System.out.println("NEWCHAT " + texts(newChat));
        ((EditText) newChat.findViewById(R.id.message_text)).setText("Hello all");
        newChat.findViewById(R.id.send_button).performClick();
        waitFor("finish", newChat::isFinishing);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(newChat).getResultCode(), shadowOf(newChat).getResultIntent());
        ChatActivity chat = next(ChatActivity.class);
        String channel = chat.getIntent().getStringExtra("channel_uuid");
        waitFor("sent", () -> holly.api("GET", "/channels/" + channel + "/posts.json", null).toString().contains("Hello all"));
        System.out.println("SELF " + ann.api("GET", "/users/self.json", null));
    }

    static void tapPerson(Activity a, String text) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ListView lv = a.findViewById(R.id.new_chat_people_list);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (texts(lv.getChildAt(i)).contains(text)) {
                lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
                idle();
                return;
            }
        throw new AssertionError("no person " + text + " in " + texts(lv));
    }

    static View row(Activity a, String text) {
        ListView lv = a.findViewById(R.id.channellist_listView_channels);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (texts(lv.getChildAt(i)).contains(text)) return lv.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    static void post(Peer from, String channel, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        from.api("POST", "/channels/" + channel + "/posts/message.json", m);
    }
}
