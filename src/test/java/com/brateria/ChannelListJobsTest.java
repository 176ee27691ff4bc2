/*
 * Tests for the conversation list and the screens started from it, run against the in-process
 * backend server. Each test sets up peers and chats through their API calls, logs one user in on
 * the device (mostly through openList), then drives the views and waits with waitFor. It checks
 * results both on screen and through the server's own records. The helpers at the end do what
 * Robolectric leaves undone: relaying activity results by hand, drawing frames during a pull, and
 * letting the list lay out before rows are read.
 */
package com.brateria;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.brateria.ui.NewChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import im.dasher.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation list and what starts from it: J9-J11, J22's "add people", J23, J24, J30, J31. */
public class ChannelListJobsTest extends AppTestCase {

    /** J9: names, previews and unread counts; live posts, invitations and renames; a pull refreshes. */
    @Test
    public void listShowsChatsLiveAndRefreshes() throws ReflectiveOperationException {
        // Ann is the user logged in on the device; Bob and Carol act only through their own API
        // calls.
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), carol = Peer.create("Carol", "King");
        String withBob = StartTest.chat(ann, bob), withCarol = StartTest.chat(ann, carol);
        // Bob posts twice and Carol once before Ann opens the list, so the unread counts checked
        // below are 2 and 1.
        post(bob, withBob, "Hi Ann");
        post(bob, withBob, "How are you?");
        post(carol, withCarol, "Lunch?");
        ChannelListActivity list = openList(ann);
        waitFor("both chats", () -> rowTexts(list, "Bob").contains("How are you?") && rowTexts(list, "Carol").contains("Lunch?"));
        // Each row's texts include the unread count as a separate string, so "2" here matches
        // Bob's two posts.
        assertTrue(rowTexts(list, "Bob").contains("2"));
        assertTrue(rowTexts(list, "Carol").contains("1"));

        // Dave starting a chat with Ann reaches her list as a row showing his full name, which the
        // next wait checks for.
        StartTest.chat(Peer.create("Dave", "Moss"), ann);
        post(bob, withBob, "Still there?");
        // The rename goes straight to the server; the list must show "Lunch club" with no refresh,
        // and Bob's count must reach 3 with his third post.
        carol.api("PUT", "/channels/" + withCarol + "/name.json?name=Lunch%20club", null);
        waitFor("the invitation, Bob's post and the new name", () -> texts(list).contains("Dave Moss")
                && rowTexts(list, "Bob").containsAll(Arrays.asList("Still there?", "3")) && texts(list).contains("Lunch club"));

        // A profile name change is not expected to arrive live: after idling, the list still lacks
        // "Robert", and only the pull-to-refresh brings it.
        bob.api("PUT", "/users/self.json", Peer.json("first_name", "Robert"));
        idle();
        assertFalse(texts(list).contains("Robert"));
        // pull reads hidden view fields by reflection, which is why this test declares
        // ReflectiveOperationException.
        pull(list, R.id.channellist_swipeRefresh);
        waitFor("Bob's new name after the pull", () -> texts(list).contains("Robert"));
    }

    /** J9: a chat this device shares its live location in has the live-location badge. */
    @Test
    public void liveLocationBadge() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), carol = Peer.create("Carol", "King");
        post(bob, StartTest.chat(ann, bob), "Where are you?");
        post(carol, StartTest.chat(ann, carol), "Hi");
        // Permission, an enabled GPS provider and a last known fix are all set before launch, so
        // the provider already has a position when the chat starts sharing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, MediaJobsTest.fix(37.77, -122.42, 5, 0));
        ChannelListActivity list = openList(ann);
        waitFor("the chats", () -> texts(list).contains("Where are you?") && texts(list).contains("Hi"));
        tapRow(list, "Where are you?");
        ChatActivity chat = next(ChatActivity.class);
        waitFor("the chat's posts", () -> texts(chat).contains("Where are you?"));
        ChatJobsTest.tab(chat, 5); // the location tab
        chat.findViewById(R.id.composer_omw_start).performClick();
        // Finishing the chat returns to the list, where only Bob's row may carry the badge;
        // Carol's chat never started sharing.
        chat.finish();
        // row can return null until Bob's row is laid out, so the null check keeps the wait from
        // throwing.
        waitFor("Bob's badge", () -> row(list, "Bob") != null && row(list, "Bob").findViewById(R.id.channellistsubscription_live_location).isShown());
        assertFalse(row(list, "Carol").findViewById(R.id.channellistsubscription_live_location).isShown());
    }

    /** J10: accepting an invitation opens and joins its chat; blocking one drops it. */
    @Test
    public void invitations() {
        Peer ann = Peer.create("Ann", "Lee"), dave = Peer.create("Dave", "Moss"), eve = Peer.create("Eve", "Park");
        // Both chats are started by the other user, so Ann sees two invitations.
        String fromDave = StartTest.chat(dave, ann), fromEve = StartTest.chat(eve, ann);
        ChannelListActivity list = openList(ann);
        waitFor("two invitations", () -> texts(list).contains("Dave Moss") && texts(list).contains("Eve Park"));
        // Accepting opens ChatActivity for the invited channel, checked through the channel extra
        // of the started intent.
        row(list, "Dave Moss").findViewById(R.id.channellistinvitation_button_accept).performClick();
        assertEquals(fromDave, next(ChatActivity.class).getIntent().getStringExtra(ChatActivity.EXTRA_CHANNEL_UUID));
        row(list, "Eve Park").findViewById(R.id.channellistinvitation_button_block).performClick();
        waitFor("Eve's invitation gone", () -> !texts(list).contains("Eve Park"));

        // Ann's own server record must list Dave's channel but not Eve's, with no leftover
        // invited_by_uuid; Eve's channel must no longer list Ann.
        String self = ann.api("GET", "/users/self.json", null).toString();
        assertTrue(self.contains(fromDave) && !self.contains(fromEve) && !self.contains("invited_by_uuid"));
        assertFalse(eve.subscription(fromEve).getAsJsonObject("channel").toString().contains(ann.uuid));
    }

    /** J11: uploaded contacts become starters: dismiss one, start a chat with one, dismiss the rest at once. */
    @Test
    public void starters() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone");
        Peer erin = Peer.create("Erin", "Hale"), fay = Peer.create("Fay", "Ruiz"), gus = Peer.create("Gus", "Ford"), hal = Peer.create("Hal", "Roy");
        post(bob, StartTest.chat(ann, bob), "Hi");
        // Contacts are stored with last name "Z"; the starters show the server's full names, such
        // as "Erin Hale", so they came back matched by phone number.
        for (Peer p : new Peer[] {erin, fay, gus, hal}) addPhoneContact(p.firstName, "Z", p.phone, null);
        ChannelListActivity list = openList(ann);
        waitFor("the upload row", () -> texts(list).contains("Find friends from your contacts"));
        tapRow(list, "Find friends from your contacts");
        // This consumes the permission request's started intent, so a later next() cannot mistake
        // it for the activity the app starts.
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog
        allow(list);
        waitFor("four starters", () -> texts(list).containsAll(Arrays.asList("Erin Hale", "Fay Ruiz", "Gus Ford", "Hal Roy")));

        // Dismissing one starter must remove only Fay's row.
        row(list, "Fay Ruiz").findViewById(R.id.channelliststarter_button_dismiss).performClick();
        waitFor("Fay gone", () -> !texts(list).contains("Fay Ruiz"));
        row(list, "Erin Hale").findViewById(R.id.channelliststarter_button_start).performClick();
        NewChatActivity newChat = next(NewChatActivity.class);
        waitFor("Erin chosen", () -> texts(newChat).contains("Say hi to Erin!"));
        // The list started NewChatActivity for a result, so the list is the caller the result is
        // relayed to.
        ChatActivity chat = sendFirstMessage(list, newChat, "Hi Erin");
        String channel = chat.getIntent().getStringExtra(ChatActivity.EXTRA_CHANNEL_UUID);
        waitFor("the message at Erin's", () -> erin.posts(channel).toString().contains("Hi Erin"));
        chat.finish();
        // Once Erin's chat exists, its preview row replaces her starter row.
        waitFor("Erin's chat instead of her starter", () -> texts(list).contains("Hi Erin") && !texts(list).contains("Erin Hale"));

        shadowOf(list).clickMenuItem(R.id.channellist_menu_dismissStarters);
        waitFor("no starters", () -> !texts(list).contains("Gus Ford") && !texts(list).contains("Hal Roy"));
        // Three dismissals are expected: Fay's, plus Gus and Hal from the menu; Erin's starter
        // ended by starting a chat, not by a dismissal.
        waitFor("the dismissals on the stand-in", () -> ChatJobsTest.count(ann.api("GET", "/users/self/contacts.json", null).toString(), "dismissStarter") == 3);
    }

    /** J23: a new chat with a friend, a phone-only contact and a user found by search; a friend tapped by mistake is tapped off. */
    @Test
    public void newChat() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), carol = Peer.create("Carol", "King");
        Peer holly = Peer.create("Holly", "Grant");
        StartTest.chat(ann, bob);
        StartTest.chat(ann, carol);
        // The last digits vary with nanoTime: for a value ending in ...1234, 1234 % 900 = 334,
        // plus 100 gives 434, so the number is "+14155560434".
        addPhoneContact("Ivy", "Nash", "+14155560" + (100 + System.nanoTime() % 900), null);
        // With READ_CONTACTS granted up front, the new-chat screen can read the phone contacts
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ChannelListActivity list = openList(ann);
        waitFor("the chats", () -> texts(list).contains("Bob"));
        shadowOf(list).clickMenuItem(R.id.channellist_menu_newChat);
        NewChatActivity newChat = next(NewChatActivity.class);
        waitFor("friends and phone contacts", () -> texts(newChat).containsAll(Arrays.asList("Bob Stone", "Carol King", "Ivy Nash")));
        View chosen = newChat.findViewById(R.id.selected_users_layout);
        // Two taps on the same person choose and then unchoose Carol, so the chosen strip must not
        // contain her afterwards.
        tapPerson(newChat, "Carol King");
        tapPerson(newChat, "Carol King");
        assertFalse(texts(chosen).contains("Carol King"));
        // With no one chosen, the message composer must be hidden.
        waitFor("no composer without people", () -> !newChat.findViewById(R.id.message_text).isShown());
        tapPerson(newChat, "Bob Stone");
        tapPerson(newChat, "Ivy Nash");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // her only number
        ((EditText) newChat.findViewById(R.id.search_view)).setText(" Hol");
        // The query " Hol" has a leading space, and Holly must still be found.
        waitFor("Holly found", () -> texts(newChat).contains("Holly Grant"));
        tapPerson(newChat, "Holly Grant");
        // Chosen people must appear in the order they were tapped; only the strip's first three
        // texts are compared.
        assertEquals(Arrays.asList("Bob Stone", "Ivy Nash", "Holly Grant"), texts(chosen).subList(0, 3));
        ChatActivity chat = sendFirstMessage(list, newChat, "Hello all");

        String channel = chat.getIntent().getStringExtra(ChatActivity.EXTRA_CHANNEL_UUID);
        waitFor("the message at Holly's", () -> holly.posts(channel).toString().contains("Hello all"));
        // The channel name is the members' first names joined by ", "; sorting drops any reliance
        // on their order.
        String[] names = ann.subscription(channel).getAsJsonObject("channel").get("name").getAsString().split(", ");
        Arrays.sort(names);
        assertEquals(Arrays.asList("Bob", "Holly", "Ivy"), Arrays.asList(names));
        // Bob, added as a friend, must have the new channel in his own record.
        assertTrue(bob.api("GET", "/users/self.json", null).toString().contains(channel));
    }

    /** J22: "add people" in a chat's options adds a friend to it through NewChatActivity. */
    @Test
    public void addPeople() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), carol = Peer.create("Carol", "King");
        String withBob = StartTest.chat(ann, bob);
        StartTest.chat(ann, carol);
        post(bob, withBob, "Hi Ann");
        ChannelListActivity list = openList(ann);
        waitFor("Bob's chat", () -> texts(list).contains("Hi Ann"));
        tapRow(list, "Hi Ann");
        ChatActivity chat = next(ChatActivity.class);
        // The chat's options row opens NewChatActivity to add people to this existing chat instead
        // of creating one.
        chat.findViewById(R.id.chat_opts_add_people_row).performClick();
        NewChatActivity add = next(NewChatActivity.class);
        waitFor("friends", () -> texts(add).contains("Carol King"));
        tapPerson(add, "Carol King");
        add.findViewById(R.id.user_search_done).performClick();
        // The add screen finishes once done is handled; the chat then shows the addition as a
        // message.
        waitFor("added", add::isFinishing);
        waitFor("the news in the chat", () -> texts(chat).contains("Ann Lee added Carol King"));
        assertTrue(carol.api("GET", "/users/self.json", null).toString().contains(withBob));
    }

    /** J24: a profile card's "send message" starts a one-on-one chat, or reuses the one there is; turning the phone closes the card. */
    @Test
    public void profileCard() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), carol = Peer.create("Carol", "King");
        String withBob = StartTest.chat(ann, bob);
        // A one-on-one with Bob and a group with Bob and Carol; only Carol lacks a one-on-one with
        // Ann.
        String group = StartTest.chat(ann, bob, carol);
        post(bob, group, "Bob here");
        post(carol, group, "Carol here");
        ChannelListActivity list = openList(ann);
        waitFor("the group", () -> texts(list).contains("Carol here"));

        tapRow(list, "Carol here");
        ChatActivity turned = next(ChatActivity.class);
        cardButton(turned, "Carol King");
        // recreate stands for turning the phone; the wait holds until the harness's controller
        // refers to a different activity instance.
        turned.recreate();
        waitFor("the chat turned", () -> controller(turned).get() != turned);
        ChatActivity chat = controller(turned).get();
        // The new instance must show the posts, and the card opened before the turn must be
        // closed.
        waitFor("the card closed with the turn", () -> texts(chat).contains("Carol here") && !ShadowDialog.getLatestDialog().isShowing());
        // With no one-on-one with Carol yet, "send message" opens NewChatActivity with her already
        // chosen, and the group chat finishes.
        cardButton(chat, "Carol King").performClick();
        NewChatActivity newChat = next(NewChatActivity.class);
        waitFor("Carol chosen", () -> texts(newChat).contains("Say hi to Carol!"));
        ChatActivity withCarol = sendFirstMessage(chat, newChat, "Hi Carol");
        assertTrue(chat.isFinishing());
        String channel = withCarol.getIntent().getStringExtra(ChatActivity.EXTRA_CHANNEL_UUID);
        waitFor("the message at Carol's", () -> carol.posts(channel).toString().contains("Hi Carol"));

        withCarol.finish();
        tapRow(list, "Carol here");
        ChatActivity again = next(ChatActivity.class);
        // Bob already has a one-on-one with Ann, so the button must open that channel directly,
        // with no NewChatActivity in between.
        cardButton(again, "Bob Stone").performClick();
        assertEquals(withBob, next(ChatActivity.class).getIntent().getStringExtra(ChatActivity.EXTRA_CHANNEL_UUID));
        assertTrue(again.isFinishing());
    }

    /** J30: text, one image and several images shared from another app go to the chosen chat; an unreadable image is left out. */
    @Test
    public void shareIn() throws IOException {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), carol = Peer.create("Carol", "King");
        String withBob = StartTest.chat(ann, bob), withCarol = StartTest.chat(ann, carol);
        post(bob, withBob, "Hi Ann");
        post(carol, withCarol, "Hey");
        // Ann is only logged in; the share flow starts at ShareInActivity, not at the launcher.
        logIn(ann.email, ann.password);

        shareTo(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"), "Carol");
        waitFor("the text at Carol's", () -> carol.posts(withCarol).toString().contains("Look at this"));
        shareTo(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png(0))), "Carol");
        waitFor("the image at Carol's", () -> images(carol, withCarol) == 1);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(png(1)));
        // gone.png is never written, so the middle entry is unreadable and Bob's chat must end up
        // with exactly two images.
        uris.add(Uri.fromFile(new File(app.getCacheDir(), "gone.png")));
        uris.add(Uri.fromFile(png(2)));
        shareTo(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris), "Bob");
        waitFor("two images at Bob's", () -> images(bob, withBob) == 2);
    }

    /** J31: a link to a chat the user is not in closes that chat and leaves the list. */
    @Test
    public void linkToAnotherUsersChat() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone");
        String theirs = StartTest.chat(bob, Peer.create("Carol", "King"));
        StartTest.chat(ann, bob);
        logIn(ann.email, ann.password);
        // The link names a channel between Bob and Carol; opening it goes through WelcomeActivity,
        // which starts the list and then the chat.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dasher://c/" + theirs)).setClassName(app, "com.brateria.ui.WelcomeActivity"));
        ChannelListActivity list = next(ChannelListActivity.class);
        ChatActivity chat = next(ChatActivity.class);
        // Ann is not a member, so the chat closes itself and the list must still show her chat
        // with Bob.
        waitFor("the chat closed", chat::isFinishing);
        waitFor("the list", () -> texts(list).contains("Bob"));
    }

    // ---- helpers

    /** Types the first message into a new chat, sends it, and hands the result to the caller, which opens the chat. */
    private ChatActivity sendFirstMessage(Activity caller, NewChatActivity newChat, String text) {
        ChatJobsTest.type(newChat, text);
        waitFor("the chat created", newChat::isFinishing);
        // Robolectric does not hand a finished activity's result back, so the caller's
        // started-for-result record is taken and the result code and intent are delivered by hand.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(newChat).getResultCode(), shadowOf(newChat).getResultIntent());
        return next(ChatActivity.class);
    }

    /** Shares from another app and picks the chat whose row shows the given text. */
    private void shareTo(Intent share, String rowText) {
        // The share intent is aimed directly at ShareInActivity, as a chooser would aim it.
        Activity pick = launch(share.setClassName(app, "com.brateria.ui.ShareInActivity"));
        waitFor("the chats to share to", () -> texts(pick).contains(rowText));
        tapRow(pick, rowText);
        // The picked chat is started so the share goes through it; the returned activity is not
        // needed.
        next(ChatActivity.class);
    }

    /** Taps the avatar of the user's post and waits for the profile card's button. */
    private static View cardButton(ChatActivity chat, String name) {
        waitFor("posts", () -> texts(chat).contains(name));
        ListView posts = chat.findViewById(R.id.posts_list);
        row(posts, name).findViewById(R.id.chatpost_imageView_avatar).performClick();
        waitFor("the profile card", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(texts(card.getWindow().getDecorView()).contains(name));
        return card.findViewById(R.id.diag_profile_button);
    }

    /**
     * A finger's downward drag over the view, then the frames a device draws while the view animates: Robolectric
     * draws none and runs view animations without the view's own start and end calls, which the pull waits for.
     */
    private static void pull(Activity a, int id) throws ReflectiveOperationException {
        // The view must already be laid out with a nonzero size, since the bitmap is sized from
        // it.
        View v = a.findViewById(id);
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        // The attach info carries the drawing time that animations read while drawn; it is
        // advanced per frame below.
        Object window = attachInfo.get(v);
        Field drawingTime = window.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        Canvas screen = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        // Real view animations are turned on only for this pull and turned off in finally, so
        // other tests keep the default.
        ShadowView.setUseRealViewAnimations(true);
        try {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
            // Moves run from y = 60 to 630 in steps of 30, twenty events, each timed y ms after
            // the down; the up lands at 650 after 700 ms.
            for (int y = 60; y <= 650; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
            // Thirty frames of 16 ms advance the main looper clock about 480 ms, letting the
            // refresh animation run to its end.
            for (int frame = 0; frame < 30; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                // Setting the drawing time to the advanced clock makes each draw see the
                // animation's progress.
                drawingTime.setLong(window, SystemClock.uptimeMillis());
                v.draw(screen);
            }
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /**
     * Looks up a row of the conversation list by its text.
     */
    static View row(Activity a, String text) {
        return row(a.findViewById(R.id.channellist_listView_channels), text);
    }

    /** The shown row of the list holding the text (null if none), once the list has laid out its latest data. */
    static View row(ListView list, String text) {
        // Idling 100 ms lets pending layout run, so the children reflect the adapter's latest
        // data; each call also advances the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /** The texts of the list's row holding the text; none while there is no such row. */
    static java.util.List<String> rowTexts(Activity a, String text) {
        // An empty list instead of null lets contains checks inside waitFor simply fail until the
        // row appears.
        View row = row(a, text);
        return row == null ? java.util.Collections.<String>emptyList() : texts(row);
    }

    /**
     * Taps a conversation list row by its text.
     */
    static void tapRow(Activity a, String text) {
        tapRow((ListView) a.findViewById(R.id.channellist_listView_channels), text);
    }

    /**
     * Idles after the tap, so the choice is applied before the next tap or check.
     */
    static void tapPerson(Activity a, String name) {
        tapRow((ListView) a.findViewById(R.id.new_chat_people_list), name);
        idle();
    }

    /**
     * Posts a message as the given peer through the server's API, outside the device.
     */
    static void post(Peer from, String channel, String text) {
        from.api("POST", "/channels/" + channel + "/posts/message.json", Peer.json("message", text));
    }

    /** The uploaded images (the image template with an image URL) in the chat, as the member sees them. */
    private static int images(Peer member, String channel) {
        // Counts occurrences of an image URL starting with http in the member's posts JSON; a
        // shared image that failed would add none.
        return ChatJobsTest.count(member.posts(channel).toString(), "\"imageUrl\":\"http");
    }

    /**
     * Writes shared<n>.png into the app's cache dir from AccountJobsTest.png(40 + n, 30); for
     * example, png(2) is shared2.png built from (42, 30).
     */
    private File png(int n) throws IOException {
        File f = new File(app.getCacheDir(), "shared" + n + ".png");
        java.nio.file.Files.write(f.toPath(), AccountJobsTest.png(40 + n, 30));
        return f;
    }
}
