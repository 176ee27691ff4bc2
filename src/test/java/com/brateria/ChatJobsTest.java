/*
 * Robolectric tests that drive the chat screens as Ann, while Bob, and in one test Cid, act only
 * through Peer's API and socket calls. The shared fields are set up fresh before each test: two
 * peers, a chat between them, and Bob's acceptance. Ann's launches refill the chats field, and
 * tapChat and the list checks read it. Each test acts on the UI, then polls with waitFor until
 * both the screen and Peer's read-back of the channel agree. Helpers find a post by the trimmed
 * summary text that is visible on screen, and climb from it to its row, picture or web page.
 */
package com.brateria;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brateria.model.Post;
import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.brateria.ui.FullScreenPostActivity;
import com.brateria.util.GsonUtils;
import com.brateria.util.emoji.EmojiSpan;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import im.dasher.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Chat jobs J12-J22: Ann uses the app, Bob (a peer) is in her chat. */
public class ChatJobsTest extends AppTestCase {
    /**
     * Ann is the only user who drives the UI. Bob only posts, votes and favorites through API
     * calls, so his actions reach Ann as remote changes.
     */
    Peer ann, bob;
    String channel;
    /**
     * This is null until startApp runs, and each launch of the app replaces it. tapChat reads it
     * for the list rows, and tests read it through texts(chats) to see badges and last messages.
     */
    ChannelListActivity chats;

    @Before
    public void chatOfAnnAndBob() {
        // Fresh peers for every test, so that the unread counts, posts and subscriptions start
        // empty.
        ann = Peer.create("Ann", "Lee");
        bob = Peer.create("Bob", "Stone");
        channel = StartTest.chat(ann, bob);
        // Bob accepts his side of the new chat, so both peers are full members before any post is
        // made.
        bob.api("PUT", "/subscriptions/channel/" + channel + "/accept.json", null);
    }

    /** J13: text with an emoji goes out in its code and shows as the emoji again. */
    @Test
    public void sendText() {
        // Bob posts first so that the chat has a message in Ann's list. tapChat then waits for
        // this newest post to load.
        say(bob, "hi Ann");
        ChatActivity chat = openChat();
        // The two escapes form one surrogate pair, so this is a single emoji character. The checks
        // below expect it to go out as its ":grinning:" code.
        type(chat, "hi \uD83D\uDE00");
        type(chat, "and more");
        // posts() is the JSON text of the channel, so the surrounding quotes make each check match
        // a whole message value, not part of one.
        waitFor("both on the stand-in", () -> posts().contains("\"hi :grinning:\"") && posts().contains("\"and more\""));
        waitFor("both on screen", () -> summary(chat, "and more") != null && summary(chat, "hi :grinning:") != null);
        // The summary is found by its plain text, which still holds the code. The EmojiSpan
        // attached to that text is what draws the emoji again.
        Spanned shown = (Spanned) summary(chat, "hi :grinning:").getText();
        EmojiSpan[] spans = shown.getSpans(0, shown.length(), EmojiSpan.class);
        assertTrue(Arrays.stream(spans).anyMatch(span -> span.ecsName.equals("grinning")));
    }

    /** J12: the chat opens on its newest page and marks it read, older pages come on scroll, typing shows both ways. */
    @Test
    public void openReadAndScroll() {
        // 35 posts exceed one page. The chat should first load only the newest 30, and the other 5
        // come on scroll.
        for (int i = 0; i < 35; i++) say(bob, "m" + i);
        assertEquals(35, unread(ann));
        ChatActivity chat = openChat();
        // Ann's chat list, still behind the chat, showed the unread badge of 35 before the chat
        // marked it read.
        assertTrue(texts(chats).contains("35"));
        ListView list = (ListView) chat.findViewById(R.id.posts_list);
        waitFor("the newest post", () -> summary(chat, "m34") != null);
        // 30 posts plus 2 rows that are not posts. tapChat reads the newest post at getCount() -
        // 2, so one of those rows follows the newest post.
        assertEquals(30 + 2, list.getCount());
        waitFor("read on the stand-in", () -> unread(ann) == 0);

        // A socket session for Bob, so he can send a typing event and also poll for the one Ann's
        // composer sends.
        String sid = bob.socket();
        bob.emit(sid, "typing", Peer.json("channel_uuid", channel));
        TextView indicator = (TextView) chat.findViewById(R.id.typing_indicator);
        // The indicator names the typer by first name. It must also be shown, not just hold the
        // text.
        waitFor("Bob typing", () -> indicator.isShown() && indicator.getText().toString().equals("Bob is typing…"));
        ((EditText) chat.findViewById(R.id.message_text)).setText("h");
        // Frames are added up over several polls because the typing event may arrive after other
        // frames.
        String frames = "";
        while (!frames.contains("\"typing\"")) frames += bob.poll(sid);
        // Ann's outgoing typing event carries her first name.
        assertTrue(frames.contains("\"first_name\":\"Ann\""));

        // Scrolling to the top asks for the older page. The remaining 5 posts bring the count to
        // 35 + 2.
        list.setSelection(0);
        waitFor("the older page", () -> list.getCount() == 35 + 2);
        // The older rows are inserted at the top, so the selection goes to 0 again to put the
        // oldest post on screen.
        list.setSelection(0);
        waitFor("the oldest post", () -> summary(chat, "m0") != null);

        leave(chat);
        // Back in the list, the chat shows its last message and the badge of 35 is gone, because
        // the chat was read.
        waitFor("the chat read in the list", () -> texts(chats).contains("m34") && !texts(chats).contains("35"));
        leave(chats);
        // Bob posts while Ann's app is fully closed, to test catching up on a new launch.
        say(bob, "while away");
        ChatActivity again = startApp();
        ListView list2 = (ListView) again.findViewById(R.id.posts_list);
        // 36 + 2 rows: the reopened chat holds all 36 posts, not a new first page of 30.
        waitFor("the post since the last visit", () -> list2.getCount() == 36 + 2);
        // summary only finds rows that are on screen, so the list scrolls to its last row first.
        list2.setSelection(list2.getCount() - 1);
        waitFor("it on screen", () -> summary(again, "while away") != null);
    }

    /** J13: a blank message is not sent; a send that fails on the network is queued and sent when the network is back. */
    @Test
    public void failedSendIsQueued() throws Exception {
        say(bob, "hi Ann");
        ChatActivity chat = openChat();
        // Waiting for the read state first, so Bob's post is fully handled before the sends are
        // tried.
        waitFor("read", () -> unread(ann) == 0);
        EditText text = (EditText) chat.findViewById(R.id.message_text);
        type(chat, "   ");
        // Whitespace-only text stays in the field, which shows it was not sent. A real send clears
        // the field.
        assertEquals("   ", text.getText().toString());

        // With the server down, the next send fails on the network. The finally block restarts the
        // server on PORT even if a check inside fails.
        server.stop();
        try {
            type(chat, "sent later");
            // The field clears at once, even though the send has not gone through.
            assertEquals("", text.getText().toString());
            waitFor("the post, sending", () -> summary(chat, "sent later") != null);
            // Soft grey marks a post that is still sending. chat_primary, checked below, marks a
            // delivered one.
            assertEquals(color(R.color.soft_grey), summary(chat, "sent later").getCurrentTextColor());
            pause(2000); // the app's tries while offline
        } finally {
            server.start(PORT);
        }
        // The server is back here, but the post has not been sent yet. network(true) below is what
        // lets the queued send go out.
        assertFalse(posts().contains("sent later"));
        network(true);
        waitFor("the post on the stand-in", () -> posts().contains("\"sent later\""));
        waitFor("the post delivered", () -> summary(chat, "sent later").getCurrentTextColor() == color(R.color.chat_primary));
        // Two posts in all: Bob's greeting and the queued one. So the blank text was not sent, and
        // the queued post was not sent twice.
        assertEquals(2, ann.posts(channel).size());
    }

    /** J14: a GIF by #tag (a blank tag sends nothing), then its shuffle to the next alternative. */
    @Test
    public void gif() {
        say(bob, "hi Ann");
        ChatActivity chat = openChat();
        // Composer tab 4 is the one that holds gif_text and send_gif_button.
        tab(chat, 4);
        EditText tag = (EditText) chat.findViewById(R.id.gif_text);
        tag.setText("  ");
        chat.findViewById(R.id.send_gif_button).performClick();
        tab(chat, 4);
        tag.setText("cats");
        chat.findViewById(R.id.send_gif_button).performClick();
        waitFor("the GIF on the stand-in", () -> post(ann, "#cats") != null);
        // The GIF goes out as message "#cats", and its context keeps the query and a list of
        // alternatives.
        JsonObject gif = post(ann, "#cats").getAsJsonObject("context");
        assertEquals("cats", gif.get("query").getAsString());
        // Bob's greeting plus one GIF: the blank tag posted nothing.
        assertEquals(2, ann.posts(channel).size());
        // The picture gets a click listener only once it is ready, and fullScreen relies on that
        // too.
        waitFor("the GIF on screen", () -> summary(chat, "#cats") != null && image(chat, "#cats") != null && image(chat, "#cats").hasOnClickListeners());

        // Alternative 1 is the one the shuffle is expected to switch to.
        String next = gif.getAsJsonArray("alternatives").get(1).getAsJsonObject().get("imageUrl").getAsString();
        row(chat, "#cats").findViewById(R.id.chat_shuffle_layout).performClick();
        waitFor("the next GIF on the stand-in", () -> post(ann, "#cats").getAsJsonObject("context").get("imageUrl").getAsString().equals(next));
        // Share is clicked again on each poll until the row holds the new URL. The started intent
        // wraps the send intent in EXTRA_INTENT, which carries the link.
        waitFor("the next GIF on screen", () -> {
            row(chat, "#cats").findViewById(R.id.chat_share_layout).performClick();
            Intent share = shadowOf(app).getNextStartedActivity();
            return share != null && next.equals(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    /** J21: a GIF full screen, paging to an older one, saving it (the permission denied once) and sharing its link. */
    @Test
    public void fullScreen() throws Exception {
        say(bob, "#cats");
        // 31 text posts, with "#dogs" after them, make 33 posts in all. The first page of 30 is
        // "#dogs" and t30 down to t2, so "#cats" is only on the older page.
        for (int i = 0; i < 31; i++) say(bob, "t" + i);
        say(bob, "#dogs");
        FullScreenPostActivity full = olderGifFullScreen();

        tap(full, "Share");
        // The started intent wraps the send intent in EXTRA_INTENT, and that inner intent carries
        // the link.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String cat = post(ann, "#cats").getAsJsonObject("context").get("imageUrl").getAsString();
        assertEquals(cat, send.getStringExtra(Intent.EXTRA_TEXT));

        tap(full, "Download");
        // With the permission denied once, nothing is written, as the check below shows.
        deny(full);
        // The saved file's path: the public Pictures folder, a folder named after the app, and the
        // post's uuid with ".jpg".
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name)), uuidOf("#cats") + ".jpg");
        assertFalse(saved.exists());
        tap(full, "Download");
        allow(full);
        waitFor("saved", () -> app.getString(R.string.post_fullscreen_saved_to_gallery).equals(ShadowToast.getTextOfLatestToast()));
        // The file holds exactly the bytes served for the GIF's imageUrl.
        assertArrayEquals(Peer.bytes(cat), java.nio.file.Files.readAllBytes(saved.toPath()));
    }

    /** J19: an own GIF deleted from full screen after paging to it; the GIF opened first stays. */
    @Test
    public void deleteFromFullScreen() {
        say(ann, "#cats");
        // Both GIFs are Ann's own, so the delete action is offered for them.
        say(ann, "#dogs");
        FullScreenPostActivity full = olderGifFullScreen();
        shadowOf(full).clickMenuItem(R.id.action_delete);
        tap(ShadowDialog.getLatestDialog(), app.getString(R.string.delete_post_dialog_delete_button));
        waitFor("the delete on the stand-in", () -> posts().contains("deleted_at"));
        // The delete marks "#cats", the GIF paged to, and not "#dogs", which was opened first.
        assertTrue(post(ann, "#cats").toString().contains("deleted_at"));
    }

    /** J15: a /yn poll goes out as a poll post, shows as its page, and follows the votes. */
    @Test
    public void poll() throws Exception {
        say(bob, "hi Ann");
        ChatActivity chat = openChat();
        // Composer tab 3 holds poll_text and send_poll_button.
        tab(chat, 3);
        ((EditText) chat.findViewById(R.id.poll_text)).setText("Pizza tonight?");
        chat.findViewById(R.id.send_poll_button).performClick();
        waitFor("the poll on the stand-in", () -> posts().contains("\"question\":\"Pizza tonight?\""));
        // The poll shows as HTML loaded into a WebView inside its row.
        waitFor("the poll's page", () -> page(chat) != null && shadowOf(page(chat)).getLastLoadDataWithBaseURL() != null);
        WebView page = page(chat);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(">Pizza tonight?</p>"));
        // The page gets Ann's auth token inside its JSON data, and the base URL is Peer.BASE.
        assertTrue(html.contains("\"token\":\"" + app.loginResponse().getAuthToken() + "\""));
        assertEquals(Peer.BASE, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);

        // the page's script registers for context changes; Bob votes yes
        Object bridge = shadowOf(page).getJavascriptInterface("nebAndroid_message");
        // The interface is reached by reflection because its class is not visible here. Passing
        // true registers the page for context changes.
        bridge.getClass().getMethod("onContextChangeRegistration", boolean.class).invoke(bridge, true);
        String uuid = uuidOf("/yn Pizza tonight?");
        // The vote is a hash update keyed "votes." plus Bob's uuid.
        bob.api("POST", "/channels/" + channel + "/posts/" + uuid + "/update_hash.json", Peer.json("votes." + bob.uuid, "yes"));
        // getContext returns the post context as handed to the page. It should show one yes vote
        // after Bob's update.
        waitFor("the new count handed to the page", () -> String.valueOf(bridge.getClass().getMethod("getContext").invoke(bridge)).contains("\"yes_count\":1"));
        // The page is told of the change by a javascript call loaded as a URL.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("nebAndroid.onContextChange()"));
    }

    /**
     * This scans only the rows on screen and returns the first WebView held as child 0 of an html
     * container, or null if there is none.
     */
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
        // Bob's post gives the chat content, so tapChat waits for it to load.
        say(bob, "hi Ann");
        ChatActivity chat = openChat();
        type(chat, "first try");
        type(chat, "keep me");
        // Both posts must be delivered, shown in chat_primary, before one of them is edited.
        waitFor("both delivered", () -> summary(chat, "keep me") != null
                && summary(chat, "keep me").getCurrentTextColor() == color(R.color.chat_primary));

        // A blank edit is saved first. The check below proves it changed nothing on the server.
        edit(chat, "first try").setText("  ");
        button(R.id.button_save).performClick();
        edit(chat, "first try").setText("second try");
        button(R.id.button_save).performClick();
        // The old text is gone entirely, so the edit replaced the message and did not add a post.
        waitFor("the edit on the stand-in", () -> posts().contains("\"second try\"") && !posts().contains("first try"));
        waitFor("the edit on screen", () -> summary(chat, "second try") != null);

        // Opening the edit dialog again only to use its delete button.
        edit(chat, "second try");
        button(R.id.imageButton_delete).performClick();
        waitFor("the delete on the stand-in", () -> posts().contains("deleted_at"));
        // A deleted post stays as a row showing the post_deleted text.
        waitFor("the delete on screen", () -> summary(chat, app.getString(R.string.post_deleted)) != null);
        assertNotNull(summary(chat, "keep me"));
        // Exactly one post is marked deleted. The other post stays on screen, as the check above
        // shows.
        assertEquals(1, count(posts(), "deleted_at"));
    }

    /** J20: Ann favorites and unfavorites Bob's post (Bob sees it); Bob's favorite of Ann's post shows on her screen. */
    @Test
    public void favorite() {
        say(bob, "nice day");
        ChatActivity chat = openChat();
        type(chat, "indeed");
        waitFor("Ann's post delivered", () -> summary(chat, "indeed") != null
                && summary(chat, "indeed").getCurrentTextColor() == color(R.color.chat_primary));

        // The same button adds the favorite and, on the second click below, removes it.
        row(chat, "nice day").findViewById(R.id.chatpost_button_favorite).performClick();
        // Ann's favorite must be seen from Bob's side of the channel.
        waitFor("Bob sees Ann's favorite", () -> favorites(bob, "nice day").contains(ann.uuid));
        waitFor("the favorite on screen", () -> row(chat, "nice day").findViewById(R.id.chatpost_layout_favorites).isShown());
        row(chat, "nice day").findViewById(R.id.chatpost_button_favorite).performClick();
        waitFor("Bob sees it gone", () -> !favorites(bob, "nice day").contains(ann.uuid));
        waitFor("gone on screen", () -> !row(chat, "nice day").findViewById(R.id.chatpost_layout_favorites).isShown());

        String uuid = uuidOf("indeed");
        bob.api("POST", "/channels/" + channel + "/posts/" + uuid + "/favorite.json", null);
        // Bob's favorite arrives remotely and must make the favorites layout show on Ann's own
        // post.
        waitFor("Bob's favorite on Ann's post", () -> row(chat, "indeed").findViewById(R.id.chatpost_layout_favorites).isShown());
    }

    /** J22: rename, mute and unmute, then block and delete (cancelled once) in a one-to-one chat. */
    @Test
    public void optionsOneToOne() {
        // No posts here, so tapChat has no newest post to wait for.
        ChatActivity chat = openChat();
        options(chat);
        EditText name = (EditText) chat.findViewById(R.id.chat_opts_name_edit);
        name.setText("Weekend plans");
        // The name is committed by the keyboard's done action, not by a button.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the name on the stand-in", () -> ann.subscription(channel).getAsJsonObject("channel").get("name").getAsString().equals("Weekend plans"));
        waitFor("the name on screen", () -> texts(chat).contains("Weekend plans"));

        View notifications = chat.findViewById(R.id.chat_opts_notifications_row);
        // The same row toggles between "mute" and "active".
        notifications.performClick();
        waitFor("muted on the stand-in", () -> ann.subscription(channel).get("notification_status").getAsString().equals("mute"));
        notifications.performClick();
        waitFor("unmuted on the stand-in", () -> ann.subscription(channel).get("notification_status").getAsString().equals("active"));

        View block = chat.findViewById(R.id.chat_opts_block_delete_row);
        block.performClick();
        android.app.AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels. The chat must stay open.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the question closed", () -> !cancelled.isShowing());
        assertFalse(chat.isFinishing());
        block.performClick();
        // The positive button blocks Bob and deletes the chat, which closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chat closed", chat::isFinishing);
        waitFor("Ann out of the chat and Bob blocked on the stand-in", () -> ann.subscription(channel) == null
                && Peer.state(ann.uuid).get("blocked").toString().contains(bob.uuid));
        // Once Bob is blocked, his attempt to start a chat fails. The error message carries the
        // 400 status.
        try {
            StartTest.chat(bob, ann);
            fail("Bob can still start a chat with Ann");
        } catch (IllegalStateException blocked) {
            assertTrue(blocked.getMessage().contains("400"));
        }
    }

    /** J22: in a group, a member is removed, then Ann leaves. */
    @Test
    public void optionsGroup() {
        Peer cid = Peer.create("Cid", "Moss");
        // Ann adds Cid and Cid accepts, which turns the chat into a group of three.
        ann.api("POST", "/subscriptions/channel/" + channel + "/user.json", StartTest.users(cid));
        cid.api("PUT", "/subscriptions/channel/" + channel + "/accept.json", null);
        ChatActivity chat = openChat();
        options(chat);
        assertTrue(texts(chat).contains("Cid Moss"));
        chat.findViewById(R.id.chat_opts_people_edit).performClick();
        // Each member's remove button is tagged "DEL" plus that member's uuid. It only shows after
        // the edit click.
        View remove = chat.findViewById(R.id.chat_opts_people_layout).findViewWithTag("DEL" + cid.uuid);
        waitFor("the delete button", remove::isShown);
        remove.performClick();
        // Checked from Bob's subscription, because the check reads the channel's member list from
        // a member who stays.
        waitFor("Cid out on the stand-in", () -> !bob.subscription(channel).getAsJsonObject("channel").get("user_uuids").toString().contains(cid.uuid));
        // A system line records the removal, in place of Cid's entry.
        waitFor("Cid out on screen", () -> !texts(chat).contains("Cid Moss") && texts(chat).contains("Ann Lee removed Cid Moss"));

        chat.findViewById(R.id.chat_opts_leave_row).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chat closed", chat::isFinishing);
        // Leaving drops Ann's own subscription and takes her out of the member list that Bob sees.
        waitFor("Ann out on the stand-in", () -> ann.subscription(channel) == null && !bob.subscription(channel).getAsJsonObject("channel").get("user_uuids").toString().contains(ann.uuid));
    }

    /** Opens the chat's options drawer from the action bar. */
    static void options(ChatActivity chat) {
        // The menu click waits until the options have loaded and their spinner is gone.
        waitFor("the options loaded", () -> chat.findViewById(R.id.chat_opts_loading).getVisibility() == View.GONE);
        shadowOf(chat).clickMenuItem(R.id.action_options);
        waitFor("the options drawer", () -> chat.findViewById(R.id.chat_opts_notifications_row).isShown());
    }

    /** The post with message, as a member sees it on the stand-in. */
    /** Opens the chat, then "#dogs" full screen, and pages back to the older GIF "#cats". */
    FullScreenPostActivity olderGifFullScreen() {
        // The opened chat's first page holds "#dogs" but not "#cats" in both callers.
        ChatActivity chat = openChat();
        waitFor("the GIF loaded", () -> summary(chat, "#dogs") != null && image(chat, "#dogs").hasOnClickListeners());
        image(chat, "#dogs").performClick();
        FullScreenPostActivity full = next(FullScreenPostActivity.class);
        ViewPager pager = (ViewPager) full.findViewById(R.id.pager);
        // The pager opens on "#dogs" at index 1. A count of 2 shows the older GIF was loaded from
        // beyond the first page, with only GIFs as pages.
        waitFor("the older GIF paged in", () -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
        pager.setCurrentItem(0);
        waitFor("the older GIF shown", () -> pager.getCurrentItem() == 0);
        return full;
    }

    /**
     * A linear scan of the peer's posts. It returns the first whose context message equals the
     * given text, or null if none does.
     */
    JsonObject post(Peer p, String message) {
        for (JsonElement e : p.posts(channel))
            if (message.equals(e.getAsJsonObject().getAsJsonObject("context").get("message").getAsString()))
                return e.getAsJsonObject();
        return null;
    }

    String favorites(Peer p, String message) {
        // This gives the text "null" when the post has no favorites field, so contains checks on
        // it just fail.
        return String.valueOf(post(p, message).get("favorites"));
    }

    String uuidOf(String message) {
        // The uuid is taken from Ann's view, which is the same post as in Bob's.
        return post(ann, message).get("uuid").getAsString();
    }

    /** Taps an own post's text, which opens its edit dialog; returns the dialog's field. */
    static EditText edit(ChatActivity chat, String text) {
        waitFor(text + " on screen", () -> summary(chat, text) != null);
        // A tap that goes through touch events, which is what opens the edit dialog.
        tap(summary(chat, text));
        waitFor("the edit dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The field is found in the newest dialog, which is the edit dialog opened by the tap.
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_body);
    }

    static View button(int id) {
        // This looks only in the newest dialog, so the edit dialog must be the latest one shown.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static int count(String s, String part) {
        // The limit -1 keeps trailing empty strings, so a match at the very end still counts. For
        // example, "a,b," split on "," gives 3 parts, so 2 matches. Pattern.quote makes the part
        // literal, not a regex.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Taps a view as a finger does: down and up at its centre. */
    static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        // The coordinates are relative to the view, because the events are sent straight to it.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event, a short tap rather than a long press.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the tap posted, so the caller sees its result.
        idle();
    }

    /** The picture of the post whose summary shows text. */
    static View image(ChatActivity chat, String text) {
        // This throws if the summary is not on screen, because row needs a visible summary.
        return row(chat, text).findViewById(R.id.chatitem_view_image);
    }

    /** Taps a tab of the composer. */
    static void tab(ChatActivity chat, int position) {
        ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.composer_tabs)).getChildAt(0)).getChildAt(position).performClick();
        // Lets the tab switch finish before the caller touches its fields.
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
        // Both logging in and launching are needed before the chat list can be shown.
        return startApp();
    }

    /** Starts the app from the launcher (the welcome screen finishes itself) and taps the chat with Bob. */
    ChatActivity startApp() {
        // The welcome screen leads to the chat list, and then it is finished.
        Activity welcome = launch();
        chats = next(ChannelListActivity.class);
        leave(welcome);
        return tapChat();
    }

    /** Taps the chat in the list; returns its screen once it shows the newest post, as the user sees it load. */
    ChatActivity tapChat() {
        // The chat appears in the list under Bob's name.
        waitFor("Bob's chat in the list", () -> texts(chats).stream().anyMatch(t -> t.startsWith("Bob")));
        // Taps row 0, since Ann's only chat is the one with Bob.
        shadowOf((ListView) chats.findViewById(R.id.channellist_listView_channels)).performItemClick(0);
        ChatActivity chat = next(ChatActivity.class);
        com.google.gson.JsonArray all = ann.posts(channel);
        // With no posts yet, the screen is returned without waiting.
        if (all.size() > 0) {
            String newest = all.get(all.size() - 1).getAsJsonObject().getAsJsonObject("context").get("message").getAsString();
            ListView list = (ListView) chat.findViewById(R.id.posts_list);
            waitFor("the chat loaded", () -> list.getCount() > 2 && newest.equals(GsonUtils.propString(
                    ((Post) list.getItemAtPosition(list.getCount() - 2)).getContext(), "message")));
        }
        return chat;
    }

    /** Types a message in the composer and taps send. */
    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_text)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
        // Lets the send's posted work run, so a blank text is already rejected or a real one is
        // already cleared.
        idle();
    }

    /** The summary text view of the post showing text, if on screen. */
    static TextView summary(ChatActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.posts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.chatitem_view_summary);
            // Only rows shown on screen count, and the text is trimmed before it is compared
            // exactly.
            if (t != null && t.isShown() && t.getText().toString().trim().equals(text)) return t;
        }
        return null;
    }

    int color(int id) {
        return app.getResources().getColor(id);
    }

    String posts() {
        // The whole channel as JSON text, read back on each call, so substring checks see the
        // latest server state.
        return ann.posts(channel).toString();
    }

    int unread(Peer p) {
        JsonObject s = p.subscription(channel);
        // -1 when the peer has no subscription to the channel.
        return s == null ? -1 : s.get("unread_count").getAsInt();
    }

    void say(Peer p, String text) {
        // Posts as the given peer through the channel-list tests' helper.
        ChannelListJobsTest.post(p, channel, text);
    }
}
