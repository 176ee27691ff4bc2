/*
 * Tests the app's background work and developer tools under Robolectric against the local test
 * server reached through `server` and `PORT`, driving screens by menu clicks and then polling with
 * `waitFor` until screen texts, toasts, dialogs, logs or server-side state match. The offline
 * tests depend on a fixed order of calls. `offline()` drops the phone's network and stops the
 * server, accepts are tapped, and `backOnline` restarts the server and runs a server-side change.
 * Only then does `network(true)` let the queued requests go out. `pending` and `sockets` read each
 * peer's state back from the server.
 */
package com.brateria;

import android.app.Dialog;
import android.view.Menu;
import android.view.Window;

import com.brateria.model.pending.PendingRequestType;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ContactsInviterActivity;
import com.brateria.ui.DevActivity;
import com.brateria.ui.LogInActivity;
import com.brateria.ui.WelcomeActivity;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import im.dasher.R;

import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background plumbing and the developer's screens, from the app's start against the backend stand-in. */
public class PlumbingJobsTest extends AppTestCase {

    /** J36: the welcome screen's developer menu switches the server the app talks to. */
    @Test
    public void switchServer() {
        Peer ann = Peer.create("Ann", "Lee");
        ActivityController<WelcomeActivity> welcome = controller((WelcomeActivity) launch());
        // Titles are matched exactly, prefix included, and selecting one recreates the welcome
        // screen, which `chooseServer` waits for.
        chooseServer(welcome, "[ ] production");
        assertEquals("Server set to production", ShadowToast.getTextOfLatestToast());
        assertEquals("production", ServerUrlPersistence.env(app));
        // With "production" chosen, the test expects the phone submit to end in the connection
        // error rather than a login screen.
        AccountJobsTest.submitPhone(welcome.get(), ann.phone);
        waitFor("the network error", () -> texts(welcome.get()).contains("No connection. Please try again."));

        // Switching back to "local" makes the same submit reach `LogInActivity`, showing the
        // choice takes effect at once.
        chooseServer(welcome, "[ ] local");
        AccountJobsTest.submitPhone(welcome.get(), ann.phone);
        next(LogInActivity.class);
    }

    /** J36: the developer screen from the chats' menu: its samples, a test update message, and the chats in empty mode. */
    @Test
    public void devScreen() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone");
        // Bob starts the chat, so it shows in Ann's list without her doing anything.
        StartTest.chat(bob, ann);
        ChannelListActivity list = openList(ann);
        waitFor("Bob's chat", () -> texts(list).contains("Bob Stone"));
        shadowOf(list).clickMenuItem(R.id.channellist_menu_dev);
        DevActivity dev = next(DevActivity.class);
        assertTrue(texts(dev).contains("John, Paul and George are typing…"));

        // The dialog count is taken before the click, so the wait below sees a new dialog and not
        // one shown earlier.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(dev).clickMenuItem(R.id.devMode_showMandatoryDialog);
        waitFor("the update message", () -> ShadowDialog.getShownDialogs().size() > shown);
        Dialog update = ShadowDialog.getLatestDialog();
        waitFor("the message on screen", () -> texts(update.getWindow().getDecorView()).contains("Update available"));
        tap(update, "Update");
        // `getNextStartedActivity` returns the intent the "Update" tap started, whose data is the
        // store link.
        assertEquals("market://details?id=im.dasher", shadowOf(app).getNextStartedActivity().getDataString());
        // "Exit" only shows a toast; the message stays on screen afterwards, as the next assertion
        // checks.
        tap(update, "Exit");
        assertEquals("Exit clicked", ShadowToast.getTextOfLatestToast());
        assertTrue(update.isShowing());

        // The empty-list mode opens a fresh chats screen that shows none of Ann's chats, though
        // Bob's still exists.
        shadowOf(dev).clickMenuItem(R.id.devMode_emptyListDevMode);
        ChannelListActivity empty = next(ChannelListActivity.class);
        waitFor("the empty list", () -> texts(empty).contains("No chats yet"));
        assertFalse(texts(empty).contains("Bob Stone"));
    }

    /**
     * J37: invitations accepted offline are queued and sent when the network returns; the user's chats resync and
     * the socket reconnects, so live messages arrive again.
     */
    @Test
    public void offlineRequestsAndReconnect() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), cy = Peer.create("Cy", "Young");
        // Both chats are started by the others, so each appears as an invitation Ann must accept.
        String withBob = StartTest.chat(bob, ann), withCy = StartTest.chat(cy, ann);
        ChannelListActivity list = invitations(ann);
        // One open socket is the baseline that the reconnect check below expects again.
        waitFor("the socket", () -> sockets(ann) == 1);

        offline();
        accept(list, "Bob Stone");
        accept(list, "Cy Young");
        // The rename happens on the server while the phone is still offline, so the list can only
        // learn "Trip" by resyncing.
        backOnline(() -> bob.api("PUT", "/channels/" + withBob + "/name.json?name=Trip", null));
        // Both accepts were queued while offline, so both invitations are still pending on the
        // server: 1 + 1 = 2.
        assertEquals(2, pending(ann, withBob) + pending(ann, withCy));

        network(true);
        waitFor("both invitations accepted", () -> pending(ann, withBob) + pending(ann, withCy) == 0);
        waitFor("the chats resynced", () -> texts(list).contains("Trip"));
        // A longer limit than the default is given for the socket to reconnect.
        waitFor("the socket again", 60, () -> sockets(ann) == 1);
        pause(1000); // the socket's subscriptions
        ChannelListJobsTest.post(bob, withBob, "Welcome back");
        waitFor("Bob's message live", () -> texts(list).contains("Welcome back"));
    }

    /** J37: a queued request the server refuses when it is sent is dropped, and the next one still goes. */
    @Test
    public void refusedRequestDropped() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), cy = Peer.create("Cy", "Young");
        String withBob = StartTest.chat(bob, ann), withCy = StartTest.chat(cy, ann);
        ChannelListActivity list = invitations(ann);
        offline();
        accept(list, "Bob Stone");
        accept(list, "Cy Young");
        // Bob removes Ann from his channel before her queued accept arrives, so the server refuses
        // that request.
        backOnline(() -> bob.api("DELETE", "/subscriptions/channel/" + withBob + "/user.json?user_uuids=" + ann.uuid, null));
        network(true);
        waitFor("Cy's invitation accepted", () -> pending(ann, withCy) == 0);
        // Bob's row leaving the list shows the refused request was dropped rather than retried.
        waitFor("Bob's chat gone", () -> !texts(list).contains("Bob Stone"));
    }

    /** J37: the queue file keeps its name when the app's classes load afresh, as after a restart, so queued requests outlive the app. */
    @Test
    public void queueNameSurvivesRestart() throws Exception {
        String name = PendingRequestType.class.getName();
        // Only `PendingRequestType` is defined anew from its class-file bytes; every other name
        // goes to the parent, so the fresh class links against the same classes as the loaded one.
        ClassLoader restarted = new ClassLoader(PendingRequestType.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name)) return super.loadClass(n, resolve);
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = ByteStreams.toByteArray(in);
                    return defineClass(n, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        // Loading with initialisation runs the static initialiser again; an equal `signature`
        // shows its value does not change from one load to the next.
        assertEquals(PendingRequestType.signature, Class.forName(name, true, restarted).getField("signature").getInt(null));
    }

    /** J38: screen views, events, update and crash checks and a non-crash error report are logged, and the app goes on. */
    @Test
    public void analyticsAndReportsLogged() {
        Peer ann = Peer.create("Ann", "Lee");
        ChannelListActivity list = openList(ann);
        shadowOf(list).clickMenuItem(R.id.channellist_menu_invite);
        ContactsInviterActivity inviter = next(ContactsInviterActivity.class);
        shadowOf(inviter).clickMenuItem(R.id.menuItem_invite);
        // The chats screen object is still reachable after the inviter opened, so its menu is
        // clicked directly.
        shadowOf(list).clickMenuItem(R.id.channellist_menu_dev);
        DevActivity dev = next(DevActivity.class);
        shadowOf(dev).clickMenuItem(R.id.devMode_nonCrashError);
        shadowOf(dev).clickMenuItem(R.id.devMode_checkForUpdate);

        // Two update checks are expected, one from the welcome screen and one from the developer
        // menu.
        assertTrue(logged("~ReportingUtils", "checkForUpdates WelcomeActivity"));
        assertTrue(logged("~GoogleAnalytics", "screen view ChannelListActivity (im.dasher)"));
        assertTrue(logged("~GoogleAnalytics", "event ui/button_press/invite_user (im.dasher)"));
        assertTrue(logged("~ReportingUtils", "checkForUpdates DevActivity"));
        assertTrue(logged("~DevActivity", "non-crash error: nonCrashError"));
        // The non-crash report must leave the developer screen running.
        assertFalse(dev.isFinishing());
    }

    /**
     * Messages must match exactly; any item under the tag will do, whatever its level.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.equals(message)) return true;
        return false;
    }

    private ChannelListActivity invitations(Peer p) {
        ChannelListActivity list = openList(p);
        // Both rows must be present, because the callers tap accept on each.
        waitFor("the invitations", () -> texts(list).contains("Bob Stone") && texts(list).contains("Cy Young"));
        return list;
    }

    /** The network goes and the stand-in is unreachable meanwhile. */
    private void offline() {
        // The phone's network goes first, then the server stops, so nothing the app sends
        // meanwhile can reach it.
        network(false);
        server.stop();
    }

    /** The stand-in is back (where the others change things) before the phone's network is. */
    private void backOnline(Runnable meanwhile) {
        // The server is still down here, so the queue's attempts during this pause fail.
        pause(1000); // the queue's tries
        try {
            // The same port is reused so the app's saved server address still works.
            server.start(PORT);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // This runs after the server is back but before the callers restore the network, so the
        // change is in place before the queue is sent.
        meanwhile.run();
    }

    private static void accept(ChannelListActivity list, String name) {
        ChannelListJobsTest.row(list, name).findViewById(R.id.channellistinvitation_button_accept).performClick();
    }

    /** 1 while the user's invitation to the channel is pending on the stand-in, else 0. */
    private static int pending(Peer p, String channel) {
        JsonObject sub = p.subscription(channel);
        // A missing subscription counts as 0, as does one without "invited_by_uuid", which happens
        // once the invitation is accepted.
        return sub != null && sub.has("invited_by_uuid") ? 1 : 0;
    }

    private static int sockets(Peer p) {
        // Reads the server's count of open sockets for this peer.
        return Peer.state(p.uuid).get("sockets").getAsInt();
    }

    private void chooseServer(ActivityController<WelcomeActivity> welcome, String title) {
        WelcomeActivity before = welcome.get();
        // The options menu is null until the activity has built it.
        waitFor("the developer menu", () -> shadowOf(before).getOptionsMenu() != null);
        // The first menu item's submenu lists the servers.
        Menu servers = shadowOf(before).getOptionsMenu().getItem(0).getSubMenu();
        for (int i = 0; i < servers.size(); i++)
            if (title.equals(servers.getItem(i).getTitle().toString())) before.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, servers.getItem(i));
        // Selection recreates the activity, so the wait is for a new instance that has been laid
        // out (width above 0).
        waitFor("the screen again", () -> welcome.get() != before && welcome.get().getWindow().getDecorView().getWidth() > 0);
    }
}
