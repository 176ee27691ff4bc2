/*
 * Exercises the help menu, the about screen and the system messages the server pushes. Help
 * actions go through helpChoice, which opens the help dialog and taps a row by its text. A system
 * message is set on the test server before the app starts. startAndShow relaunches the app, waits
 * for the new dialog and keeps the list screen in shown for systemMessageExit. The @After hook
 * clears the message so that no later test starts with a dialog.
 */
package com.brateria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.brateria.ui.AboutActivity;
import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.brateria.ui.EduActivity;
import com.brateria.ui.WebViewActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import im.dasher.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, about and the server's system messages, through the screens against the backend stand-in. */
public class HelpJobsTest extends AppTestCase {
    /**
     * The two user uuids expected, in this order, as the pending members of the team chat.
     */
    private static final String[] FOUNDERS = {"Zm91bmRlci1hY2N0LTAwMQ", "Zm91bmRlci1hY2N0LTAwMg"};
    /** The screen that showed the last system message. */
    private ChannelListActivity shown;

    /** J32: the help menu replays the tutorial, starts a chat with the founders (empty, and not shown as offline) and writes to support. */
    @Test
    public void help() {
        Peer ann = Peer.create("Ann", "Lee");
        ChannelListActivity list = start(ann);

        helpChoice(list, "View the tutorial");
        EduActivity edu = next(EduActivity.class);
        waitFor("the tutorial", () -> texts(edu).contains("Chat with your friends, one to one or in groups."));
        // The replay ends within six Next taps, and unlike the first-run tutorial it has no
        // contacts step.
        for (int i = 0; i < 6 && !edu.isFinishing(); i++) ContactsJobsTest.tapNext(edu);
        assertTrue(edu.isFinishing());
        assertFalse(texts(edu).contains("Find friends"));

        helpChoice(list, "Chat with the team");
        ChatActivity chat = next(ChatActivity.class);
        waitFor("the founders' names", () -> texts(chat).contains("Ada, Max"));
        // Ann is new, so her first subscription is taken to be the chat just started.
        JsonObject channel = ann.api("GET", "/users/self.json", null).getAsJsonObject().getAsJsonArray("subscriptions")
                .get(0).getAsJsonObject().getAsJsonObject("channel");
        assertEquals(channel.get("uuid").getAsString(), chat.getIntent().getStringExtra("channel_uuid"));
        // JSON array equality depends on order, so the pending uuids must come back in FOUNDERS
        // order.
        assertEquals(JsonParser.parseString("[\"" + FOUNDERS[0] + "\",\"" + FOUNDERS[1] + "\"]"), channel.get("pending_user_uuids"));
        pause(1000); // its empty first page loads
        // An empty chat with pending members must not show the offline marker.
        assertFalse(chat.findViewById(R.id.chat_paginationItem_textView_offline).isShown());

        helpChoice(list, "Send feedback by email");
        // The mail intent arrives wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Arrays.asList("support@messenger.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: android-1.0-1-"));
    }

    /** J32: the founders' chat can't start while the server is unreachable: the error shows. */
    @Test
    public void foundersChatOffline() throws Exception {
        ChannelListActivity list = start(Peer.create("Ann", "Lee"));
        // Stopping the server makes the team chat fail to start.
        server.stop();
        try {
            helpChoice(list, "Chat with the team");
            waitFor("the error", () -> "Could not start the chat. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
            // On the failure no screen opens, only the toast.
            assertTrue(shadowOf(app).getNextStartedActivity() == null);
        } finally {
            // The restart is in finally so that later tests still have a server when an assertion
            // above fails.
            server.start(PORT);
        }
    }

    /** J33: about shows the version; terms, privacy and the legal notices open their pages, which close again. */
    @Test
    public void about() {
        ChannelListActivity list = start(Peer.create("Ann", "Lee"));
        shadowOf(list).clickMenuItem(R.id.channellist_menu_about);
        AboutActivity about = next(AboutActivity.class);
        assertTrue(texts(about).contains("v1.0-debug (1)"));

        tap(about, "Terms and conditions");
        WebViewActivity terms = next(WebViewActivity.class);
        assertEquals("Terms and conditions", terms.getSupportActionBar().getTitle());
        assertEquals("https://messenger.example/terms", shadowOf(webView(terms)).getLastLoadedUrl());
        // The up button closes the page.
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());

        tap(about, "Privacy policy");
        assertEquals("https://messenger.example/privacy", shadowOf(webView(next(WebViewActivity.class))).getLastLoadedUrl());

        tap(about, "Legal notices");
        WebViewActivity legal = next(WebViewActivity.class);
        // The legal notices are loaded as inline data rather than from a URL, so their text is
        // checked instead.
        assertTrue(shadowOf(webView(legal)).getLastLoadDataWithBaseURL().data.contains("libphonenumber"));
    }

    /**
     * J34: the server's system message shows its dialog and buttons; a link button opens its page, and the message
     * comes back on the next start until its close button is tapped.
     */
    @Test
    public void systemMessage() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone");
        StartTest.chat(bob, ann);
        // Three buttons: Later has an empty action, Details opens a web page, and Update opens the
        // app store.
        systemMessage("{\"title\":\"Maintenance\",\"text\":\"Back at noon.\",\"buttons\":[{\"title\":\"Later\",\"action\":\"\"},"
                + "{\"title\":\"Details\",\"action\":\"https://messenger.example/status\"},{\"title\":\"Update\",\"action\":\"market://details?id=im.dasher\"}]}");
        // The message is set before login, so it shows on the very first start.
        logIn(ann.email, ann.password);

        Dialog message = startAndShow();
        assertTrue(texts(message.getWindow().getDecorView()).containsAll(Arrays.asList("Maintenance", "Back at noon.", "Later", "Details", "Update")));
        tap(message, "Details");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://messenger.example/status", page.getDataString());
        // A link button opens its page and closes the dialog.
        assertFalse(message.isShowing());

        // startAndShow only returns once a new dialog appears, so the message has come back after
        // Details; tapping Later then dismisses it for good.
        tap(startAndShow(), "Later");
        // This local counter hides the field of the same name.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        ChannelListActivity list = next(ChannelListActivity.class);
        waitFor("the chats", () -> texts(list).contains("Bob Stone"));
        // No new dialog was shown on this start, so Later cleared the message.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** J34: a message with only an exit button can't be dismissed: back leaves it up, and exit closes the app's screen. */
    @Test
    public void systemMessageExit() {
        Peer ann = Peer.create("Ann", "Lee");
        systemMessage("{\"text\":\"This version is no longer supported.\",\"buttons\":[{\"title\":\"Quit\",\"action\":\"exit\"}]}");
        logIn(ann.email, ann.password);
        Dialog message = startAndShow();
        // Back leaves the dialog up when its only button is exit.
        message.onBackPressed();
        assertTrue(message.isShowing());
        tap(message, "Quit");
        // shown is the list screen that startAndShow opened.
        waitFor("the screen closed", () -> shown.isFinishing());
    }

    @After
    public void clearSystemMessage() {
        // An empty string sends no body, which clears the message on the server.
        systemMessage("");
    }

    private ChannelListActivity start(Peer p) {
        ChannelListActivity list = openList(p);
        // Waits until the window is laid out, so menu clicks reach a drawn screen.
        waitFor("the chats on screen", () -> list.getWindow().getDecorView().getWidth() > 0);
        return list;
    }

    /** Starts the app from the launcher and waits for the dialog it shows. */
    private Dialog startAndShow() {
        // The count is taken before launching, so the wait below sees only a dialog from this
        // start.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        // Kept in the field so systemMessageExit can check that this screen finishes.
        this.shown = next(ChannelListActivity.class);
        waitFor("the system message", () -> ShadowDialog.getShownDialogs().size() > shown);
        Dialog d = ShadowDialog.getLatestDialog();
        // Waits for the dialog to be laid out, so its buttons can be tapped.
        waitFor("the message on screen", () -> d.getWindow().getDecorView().getWidth() > 0);
        return d;
    }

    private static void systemMessage(String json) {
        // An empty json becomes a null body rather than being parsed.
        Peer.send("POST", "/_test/system_message", json.isEmpty() ? null : JsonParser.parseString(json));
    }

    private void helpChoice(ChannelListActivity list, String choice) {
        // Same counting as in startAndShow, so the help dialog is the one opened by this click.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(list).clickMenuItem(R.id.channellist_menu_help);
        waitFor("the help", () -> ShadowDialog.getShownDialogs().size() > shown);
        Dialog help = ShadowDialog.getLatestDialog();
        waitFor("the help's choices", () -> help.getWindow().getDecorView().getWidth() > 0);
        // The help dialog's choices are its first ListView.
        ListView choices = find(help.getWindow().getDecorView(), v -> v instanceof ListView);
        tapRow(choices, choice);
    }

    private static WebView webView(Activity a) {
        // The activity's content view is taken to hold the WebView as its first child.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
