package com.brateria;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

import im.dasher.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: the stand-in's pushes delivered to the app's receiver as GCM delivers them. */
public class NotificationJobsTest extends AppTestCase {
    private Peer ann, bob, cy;
    private String withBob, withCy, token;
    /**
     * Kept so a test can bring the chat list back on screen after setup has stopped it.
     */
    private ActivityController<ChannelListActivity> list;

    /** J29: pushes show, aggregate, clear when read, and a tap opens the chat. */
    @Test
    public void pushesShowAndATapOpensTheChat() throws Exception {
        startInBackground();
        ChannelListJobsTest.post(bob, withBob, "Hi Ann");
        deliver();
        waitFor("Bob's message", () -> notification() != null);
        assertEquals("Bob Stone", title());
        assertEquals("Hi Ann", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ChannelListJobsTest.post(cy, withCy, "Hello from Cy");
        deliver();
        // With two chats unread the title turns into a count, and the inbox lines list the newest
        // message first.
        waitFor("two messages", () -> "2 new messages".equals(title()));
        assertEquals(Arrays.asList("Cy Young: Hello from Cy", "Bob Stone: Hi Ann"), lines());

        ann.api("PUT", "/subscriptions/" + withCy + "/mark_read.json", null);  // read on another device
        // Marking the chat read queues a push as well, and delivering it is what drops Cy's line.
        deliver();
        waitFor("Cy's message cleared", () -> "Bob Stone".equals(title()));

        ChannelListJobsTest.post(bob, withBob, "Are you there?");
        deliver();
        waitFor("Bob's two messages", () -> "2 new messages".equals(title()));
        // Sending the notification's intent is the tap; the chat it starts is read back from the
        // shadow application.
        notification().contentIntent.send();
        Intent top = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(withBob, top.getStringExtra("channel_uuid"));
        ChatActivity chat = (ChatActivity) launch(top);
        waitFor("the chat's messages", () -> texts(chat).contains("Are you there?"));
        waitFor("the notification cleared", () -> notification() == null);
    }

    /** J29: no notification for a muted chat's message, nor while the app is on screen. */
    @Test
    public void pushesNotShown() throws Exception {
        startInBackground();
        JsonElement muted = ann.api("PUT", "/subscriptions/channel/" + withCy + "/notifications.json?status=mute", null);
        assertEquals("mute", muted.getAsJsonObject().get("status").getAsString());
        ChannelListJobsTest.post(cy, withCy, "Muted hello");
        deliver();
        // Restarting and resuming the list puts the app on screen, so the next message must reach
        // the list without a notification.
        list.restart().resume();
        idle();
        ChannelListJobsTest.post(bob, withBob, "While you look");
        deliver();
        waitFor("Bob's message in the list", () -> texts(list.get()).contains("While you look"));
        assertNull(notification());
    }

    /** Logs Ann in from the launcher, waits for the device's registration, and goes Home. */
    private void startInBackground() {
        ann = Peer.create("Ann", "Lee");
        bob = Peer.create("Bob", "Stone");
        cy = Peer.create("Cy", "Young");
        withBob = StartTest.chat(ann, bob);
        withCy = StartTest.chat(ann, cy);
        logIn(ann.email, ann.password);
        Activity welcome = launch();
        list = controller(next(ChannelListActivity.class));
        leave(welcome);
        waitFor("the device's registration", () -> (token = app.getSharedPreferences("GcmRegistration", Context.MODE_PRIVATE)
                .getString("registrationId", null)) != null
                && Peer.state(ann.uuid).get("devices").toString().contains(token));
        list.pause().stop();
    }

    /**
     * Delivers the stand-in's pushes for the device as GCM does: one ordered RECEIVE broadcast after the other, with
     * the message's data.
     */
    private void deliver() {
        // Each push's data values become string extras of a RECEIVE broadcast, as GCM hands them
        // out.
        for (JsonElement push : Peer.send("GET", "/_test/pushes?token=" + token, null).getAsJsonArray()) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
            for (Map.Entry<String, JsonElement> e : push.getAsJsonObject().getAsJsonObject("data").entrySet())
                intent.putExtra(e.getKey(), e.getValue().getAsString());
            boolean[] done = new boolean[1];
            // The final receiver runs after the app's receivers, so waiting on its flag finishes
            // each push before the next is sent.
            app.sendOrderedBroadcast(intent, app.getPackageName() + ".permission.C2D_MESSAGE", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    done[0] = true;
                }
            }, null, Activity.RESULT_CANCELED, null, null);
            waitFor("the push's delivery", () -> done[0]);
        }
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.notification);
    }

    private String title() {
        Notification n = notification();
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private java.util.List<String> lines() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Assumes a notification is showing; a missing one makes this throw.
        for (CharSequence line : notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) out.add(line.toString());
        return out;
    }
}
