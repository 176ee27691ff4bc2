/*
 * Drives the tutorial's contacts step and the contacts inviter end to end under Robolectric. Each
 * test fills the fake address book with addPhoneContact, logs a user in, walks the screens, and
 * checks both what they show and what the test server recorded. tapNext, settled and onScreen wait
 * for the tutorial's pager to come to rest and check that a view is really visible. contacts reads
 * the user's matched contacts back from the server. HelpJobsTest reuses tapNext.
 */
package com.brateria;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ContactsInviterActivity;
import com.brateria.ui.EduActivity;

import org.junit.Test;

import java.lang.reflect.Field;

import im.dasher.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial, the address book and the invites, through the screens against the backend stand-in. */
public class ContactsJobsTest extends AppTestCase {

    /** J8: the tutorial's pages up to its contacts step; the address book's users become starters on the list. */
    @Test
    public void tutorialFindsFriendsInTheAddressBook() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone"), cy = Peer.create("Cy", "Young");
        // Bob's number loses its first two characters, so it is not stored in the same form as on
        // the server, yet Bob is still expected among the starters.
        addPhoneContact("Bob", "Stone", bob.phone.substring(2), null);
        // This number is not Cy's, so Cy can only be matched through his email.
        addPhoneContact("Cy", "Young", "+1 650 555 0100", cy.email);
        // "12" cannot be a real phone number, so Dan matches nobody, and the count of 2 at the end
        // leaves no room for him.
        addPhoneContact("Dan", "Typo", "12", null);
        logIn(ann.email, ann.password);
        Activity list = launch(new Intent(app, ChannelListActivity.class).putExtra(ChannelListActivity.EXTRA_SHOW_EDU, true));
        EduActivity edu = next(EduActivity.class);
        waitFor("the tutorial on screen", () -> edu.findViewById(R.id.edu_next).getWidth() > 0);
        assertTrue(texts(edu).contains("Welcome! Chat with friends."));
        // Taps Next until the upload button is visible, at most 8 times, so a tutorial without
        // that step cannot loop forever.
        for (int i = 0; i < 8 && !onScreen(edu.findViewById(R.id.edu_button_contactsUpload)); i++) tapNext(edu);
        tap(edu, "Find friends");
        allow(edu);
        // Granting access ends the tutorial at once.
        assertTrue(edu.isFinishing());
        waitFor("Bob and Cy as starters", () -> texts(list).contains("Bob Stone") && texts(list).contains("Cy Young"));
        // Exactly Bob and Cy were matched on the server.
        assertEquals(2, contacts(ann).size());
    }

    /** J8: Skip goes to the contacts step; contacts denied shows the prompt and uploads nothing; Next past it ends. */
    @Test
    public void tutorialWithoutContacts() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone");
        addPhoneContact("Bob", "Stone", bob.phone, null);
        logIn(ann.email, ann.password);
        launch(new Intent(app, ChannelListActivity.class).putExtra(ChannelListActivity.EXTRA_SHOW_EDU, true));
        EduActivity edu = next(EduActivity.class);
        waitFor("the tutorial on screen", () -> edu.findViewById(R.id.edu_next).getWidth() > 0);
        // Skip jumps straight to the contacts step rather than finishing.
        edu.findViewById(R.id.edu_skip).performClick();
        // Also waits for the pager to stop scrolling, so the tap below does not land on a page
        // that is still moving.
        waitFor("the contacts step", () -> settled(edu) && onScreen(edu.findViewById(R.id.edu_button_contactsUpload)));
        tap(edu, "Find friends");
        deny(edu);
        waitFor("the denied prompt", () -> texts(edu).contains("Finding friends needs Contacts access. Turn it on in Settings."));
        // A denial keeps the tutorial open on the prompt.
        assertFalse(edu.isFinishing());
        tapNext(edu);
        waitFor("the end", edu::isFinishing);
        assertEquals(0, contacts(ann).size());
    }

    /**
     * J27, J28: the address book's people not on the app, each invited (queued to the stand-in); the share sheet's
     * invite; one who joins then leaves the invite list and shows as a starter.
     */
    @Test
    public void inviteContacts() {
        Peer ann = Peer.create("Ann", "Lee"), bob = Peer.create("Bob", "Stone");
        // The last four digits come from nanoTime, e.g. 1234 gives "+16505551234", so Eve's number
        // is unlikely to match a user left by an earlier run; Eve registers with it later in this
        // test.
        String evePhone = String.format("+1650555%04d", System.nanoTime() % 10000), fayPhone = "+1 650 555 0101";
        addPhoneContact("Bob", "Stone", bob.phone, null);
        addPhoneContact("Dan", "Typo", "12", null);
        addPhoneContact("Eve", "Moss", evePhone, null);
        addPhoneContact("Fay", "Ray", fayPhone, null);
        // Gußie is never invited; the search below is expected to find this name.
        addPhoneContact("Gußie", "Moss", "+1 650 555 0102", null);
        StartTest.chat(bob, ann);
        ChannelListActivity list = openList(ann);
        waitFor("the invite row", () -> texts(list).contains("Invite friends"));
        tapRow((ListView) list.findViewById(R.id.channellist_listView_channels), "Invite friends");
        ContactsInviterActivity inviter = next(ContactsInviterActivity.class);
        waitFor("the permission prompt", () -> texts(inviter).contains("Allow access") && texts(inviter).contains("Invite"));
        tap(inviter, "Allow access");
        allow(inviter);
        waitFor("Eve and Fay", () -> texts(inviter).contains("Eve Moss") && texts(inviter).contains("Fay Ray"));
        // Bob is already a user and Dan's number is not a phone, so neither is offered for invite.
        assertFalse(texts(inviter).contains("Bob Stone"));
        assertFalse(texts(inviter).contains("Dan Typo"));

        ListView rows = (ListView) inviter.findViewById(R.id.contacts_inviter_list);
        ChannelListJobsTest.row(rows, "Eve Moss").findViewById(R.id.user_invite_button).performClick();
        ChannelListJobsTest.row(rows, "Fay Ray").findViewById(R.id.user_invite_button).performClick();
        waitFor("Eve's row invited", () -> texts(ChannelListJobsTest.row(rows, "Eve Moss")).contains("Invited"));
        // The invites are queued on the test server, so this polls its record until both arrive.
        waitFor("both invited on the stand-in", () -> {
            String invited = Peer.send("GET", "/_test/invited", null).toString();
            // Fay's number was entered with spaces but is expected in compact form; "\"Moss\""
            // checks that the last name was sent as a JSON string.
            return invited.contains(evePhone) && invited.contains("+16505550101") && invited.contains("\"Moss\"");
        });
        shadowOf(inviter).clickMenuItem(R.id.menuItem_search);
        ((EditText) inviter.findViewById(R.id.search_view)).setText("moss");
        // The lowercase query "moss" matches Eve and Gußie by last name, and Fay drops out.
        waitFor("the search's rows", () -> texts(inviter).contains("Gußie Moss") && !texts(inviter).contains("Fay Ray"));
        assertTrue(texts(inviter).contains("Eve Moss"));

        // The invite menu opens a chooser, and the send intent is read out of the chooser's
        // EXTRA_INTENT.
        shadowOf(inviter).clickMenuItem(R.id.menuItem_invite);
        Intent chooser = shadowOf(inviter).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.invite_dialog_invite_message_body), send.getStringExtra(Intent.EXTRA_TEXT));

        // Eve registers with the invited number; restarting from the launcher then has to show her
        // as a starter.
        Peer eve = Peer.create("Eve", "Moss", evePhone);
        launch();
        ChannelListActivity again = next(ChannelListActivity.class);
        waitFor("Eve as a starter", () -> texts(again).contains("Eve Moss"));
        // Her uuid in Ann's server contacts shows that the match was also stored server side.
        assertTrue(contacts(ann).toString().contains(eve.uuid));
    }

    /**
     * Package-visible so HelpJobsTest can replay the tutorial with it.
     */
    static void tapNext(EduActivity edu) {
        edu.findViewById(R.id.edu_next).performClick();
        // On the last page Next finishes the activity rather than moving the pager, so either
        // outcome ends the wait.
        waitFor("the next page", () -> edu.isFinishing() || settled(edu));
    }

    /** Whether the tutorial's pager on screen rests on its page. */
    private static boolean settled(EduActivity edu) {
        ViewPager pager = (ViewPager) edu.findViewById(R.id.edu_pager_welcome);
        // The tutorial has two pagers and only one is visible at a time; the visible one is the
        // one checked.
        if (pager.getVisibility() != View.VISIBLE) pager = (ViewPager) edu.findViewById(R.id.edu_pager_actual);
        try {
            // ViewPager keeps its scroll state in a private field, so it is read by reflection; if
            // the field is not found, the failure surfaces as a RuntimeException.
            Field state = ViewPager.class.getDeclaredField("mScrollState");
            state.setAccessible(true);
            // A width of zero means the pager is not laid out yet, so it does not count as settled
            // even if it is idle.
            return pager.getWidth() > 0 && state.getInt(pager) == ViewPager.SCROLL_STATE_IDLE;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean onScreen(View v) {
        // isShown needs the view and every ancestor to be visible, and getGlobalVisibleRect is
        // false when the view is clipped away, e.g. on a pager page that is off to the side.
        return v != null && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** The user's contacts matched on the stand-in. */
    private static com.google.gson.JsonArray contacts(Peer p) {
        // The call is made as p, so the array holds p's own matched contacts.
        return p.api("GET", "/users/self/contacts.json", null).getAsJsonArray();
    }
}
