/*
 * Drives the app's account flows end to end under Robolectric. Each test launches real screens,
 * types into fields and clicks buttons, then checks two sides: what the UI shows (field errors,
 * toasts, dialogs, the next screen started) and what the backend holds for the user, read through
 * Peer.state. Accounts are new on each run because RUN is folded into every phone, email and
 * username made here. Screen changes are followed with next(...), and a finished child's result is
 * handed back with result(); asynchronous work is awaited with waitFor. The helpers at the end
 * build the inputs: phones, emails, PNG bytes, a gallery pick, and a Facebook session whose Graph
 * profile request is answered in-process.
 */
package com.brateria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brateria.data.UserSelfStorage;
import com.brateria.model.pending.PendingGsonTapeConverter;
import com.brateria.model.pending.PendingRequest;
import com.brateria.model.pending.PendingRequestType;
import com.brateria.net.ClientFactory;
import com.brateria.persist.AuthPersistence;
import com.brateria.ui.ChangePasswordActivity;
import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.EduActivity;
import com.brateria.ui.FacebookCompleteActivity;
import com.brateria.ui.LogInActivity;
import com.brateria.ui.OldWelcomeActivity;
import com.brateria.ui.RegisterActivity;
import com.brateria.ui.RegisterUsernameActivity;
import com.brateria.ui.ResetPasswordActivity;
import com.brateria.ui.WelcomeActivity;
import com.brateria.util.FileUtils;
import com.brateria.util.PhoneNumberUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.gson.JsonObject;
import com.squareup.tape.FileObjectQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import im.dasher.R;

import static com.brateria.Peer.json;
import static com.brateria.Peer.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, through the screens from the app's start against the backend stand-in. */
public class AccountJobsTest extends AppTestCase {

    /**
     * Runs before each test so that the app's image pick has an activity to resolve to.
     * addActivityIfNotPresent keeps the same component from being registered twice.
     */
    @Before
    public void hostApps() throws Exception {
        // the device's gallery app, which answers the app's image pick
        ComponentName gallery = new ComponentName("com.android.gallery", "com.android.gallery.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
    }

    /** J2: a known phone goes to log-in, an unknown one to registration, an invalid one shows the field error. */
    @Test
    public void phoneLookupRoutes() {
        Peer ann = Peer.create("Ann", "Lee");
        Activity welcome = launch();
        // "12" is too short to be a phone number. The expected text is the invalid-phone error
        // (built from the field label and the example number), a newline, then the log-in button
        // label. Passing texts(welcome).get(0) as the assertion message shows what the screen
        // actually displays when this fails.
        submitPhone(welcome, "12");
        String example = exampleMobile();
        assertTrue(texts(welcome).get(0), texts(welcome).contains(
                app.getString(R.string.welcome_phone_error_invalid, app.getString(R.string.welcome_phone_field), example)
                        + "\n" + app.getString(R.string.welcome_login_button)));
        // An invalid number must not navigate anywhere, so nothing may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // phone(1) is new in this run, so no account has it and the lookup leads to registration.
        // The register form is prefilled with the number; the regex strips every character other
        // than '+' and digits before comparing, so "+1 (234) 567-8901" becomes "+12345678901".
        submitPhone(welcome, phone(1));
        RegisterActivity register = next(RegisterActivity.class);
        assertEquals(phone(1), text(register, R.id.register_editText_phone).replaceAll("[^+0-9]", ""));

        // A phone that belongs to an existing account leads to the log-in screen instead, with the
        // number placed in the email/username field.
        submitPhone(welcome, ann.phone);
        LogInActivity login = next(LogInActivity.class);
        assertEquals(ann.phone, text(login, R.id.login_editText_email).replaceAll("[^+0-9]", ""));
    }

    /** J3: log in with the phone and password; the socket connects and the device registers. */
    @Test
    public void logInWithPhone() {
        Peer ann = Peer.create("Ann", "Lee");
        // The helper already waits for the socket, the device and the registration flag, so only
        // the logged-in user's identity is left to check.
        logInThroughScreens(ann);
        assertEquals(ann.uuid, app.loginResponse().getUserSelf().getUuid());
    }

    /** J3: an unknown name and a wrong password (for the email) show their errors; the username logs in. */
    @Test
    public void logInErrorsAndUsername() {
        // Creates an account with email "cy"+RUN+"@example.com", username "cy"+RUN and password
        // "secret1", all needed below.
        userWithUsername("Cy", "Hall", "cy");
        LogInActivity login = logInScreen();
        type(login, R.id.login_editText_email, "nobody");
        type(login, R.id.login_editText_password, "secret1");
        login.findViewById(R.id.login_button_logIn).performClick();
        // The error quotes the name exactly as typed.
        waitFor("the unknown name's error", () -> texts(login).contains("No account matches 'nobody'."));

        // A correct email with the wrong password produces a different error from an unknown name.
        type(login, R.id.login_editText_email, email("cy"));
        type(login, R.id.login_editText_password, "wrong1");
        login.findViewById(R.id.login_button_logIn).performClick();
        waitFor("the wrong password's error", () -> texts(login).contains(app.getString(R.string.login_error_wrong_password)));
        // After the wrong password the app must still be logged out, which rules out a
        // half-finished log-in.
        assertFalse(app.isLoggedIn());

        // The username alone, without an @, is accepted as the log-in name.
        type(login, R.id.login_editText_email, "cy" + RUN);
        type(login, R.id.login_editText_password, "secret1");
        login.findViewById(R.id.login_button_logIn).performClick();
        // The log-in screen finishing is the sign that log-in succeeded.
        waitFor("log-in", login::isFinishing);
        assertEquals(email("cy"), app.loginResponse().getUserSelf().getEmail());
    }

    /** J3: a phone typed on the log-in screen as people write it at home, without the country code, logs in. */
    @Test
    public void logInWithHomePhone() {
        Peer ann = Peer.create("Ann", "Lee");
        LogInActivity login = logInScreen();
        // Skips the first two characters of the stored phone, then writes characters 2–4 in
        // parentheses, 5–7, a hyphen and the rest. The app must rebuild the full number from this
        // local form.
        type(login, R.id.login_editText_email, "(" + ann.phone.substring(2, 5) + ") " + ann.phone.substring(5, 8) + "-" + ann.phone.substring(8));
        type(login, R.id.login_editText_password, ann.password);
        login.findViewById(R.id.login_button_logIn).performClick();
        waitFor("log-in", login::isFinishing);
        assertEquals(ann.uuid, app.loginResponse().getUserSelf().getUuid());
    }

    /** J4: registration with names, email, password and an avatar from the gallery; then logged in. */
    @Test
    public void registerWithAvatar() throws Exception {
        Activity welcome = launch();
        submitPhone(welcome, phone(2));
        RegisterActivity register = next(RegisterActivity.class);
        // The profile button opens the image chooser that pickFromGallery answers next. The
        // 800×600 image exercises a picked avatar larger than the small ones used elsewhere.
        register.findViewById(R.id.register_button_profile).performClick();
        pickFromGallery(register, png(800, 600));
        fillRegistration(register, "Dee", "Park", email("dee"));
        register.findViewById(R.id.register_button_register).performClick();
        waitFor("registration", register::isFinishing);
        // The welcome screen only continues once it receives the register screen's result. It then
        // starts the chat list, and after that the username screen, in that order.
        result(welcome, register);
        next(ChannelListActivity.class);
        next(RegisterUsernameActivity.class);

        String uuid = app.loginResponse().getUserSelf().getUuid();
        JsonObject user = state(uuid);
        assertEquals("Dee", user.get("first_name").getAsString());
        assertEquals("Park", user.get("last_name").getAsString());
        assertEquals(phone(2), user.get("phone").getAsString());
        // The avatar is uploaded separately after registration, so the test waits for image_url
        // rather than expecting it right away.
        waitFor("the uploaded avatar", () -> state(uuid).has("image_url"));
        assertTrue(state(uuid).get("image_url").getAsString().startsWith(Peer.BASE + "/images/"));
    }

    /** J4: an email in use shows its field error and nothing is registered. */
    @Test
    public void registerWithTakenEmail() {
        Peer ann = Peer.create("Ann", "Lee");
        // Starts registration directly, without the welcome screen. No phone is carried over, so
        // it is typed by hand after the names page.
        RegisterActivity register = (RegisterActivity) launch(new Intent(app, RegisterActivity.class));
        fillRegistration(register, "Ann", "Other", ann.email);
        type(register, R.id.register_editText_phone, phone(3));
        register.findViewById(R.id.register_button_register).performClick();
        // The expected message is the unique-email error formatted with the email field's label.
        String error = app.getString(R.string.register_email_error_unique, app.getString(R.string.register_email_field));
        waitFor("the email error", () -> texts(register).contains(error));
        assertFalse(app.isLoggedIn());
    }

    /** J2, J5: the phone of a Facebook account logs in through the open Facebook session. */
    @Test
    public void facebookPhoneLogsIn() {
        // The Facebook profile's id carries RUN, so each run signs up a Facebook user the backend
        // has not seen before.
        JsonObject me = json("id", "fb-1" + RUN, "email", email("fay"), "first_name", "Fay", "last_name", "Moss");
        JsonObject signUp = new JsonObject();
        signUp.addProperty("access_token", "old-token");
        // deepCopy keeps the phone added below out of me. me is later served as the Graph /me
        // response and must not contain a phone.
        signUp.add("user", me.deepCopy());
        signUp.getAsJsonObject("user").addProperty("phone", phone(4));
        // Registers this Facebook user with the backend under an older token, so the account
        // exists before the app logs in.
        String uuid = Peer.send("POST", "/api/2.0/fblogin.json?require_phone=true", signUp).getAsJsonObject()
                .getAsJsonObject("user").get("uuid").getAsString();
        facebookSession("fb-token-100", me);

        Activity welcome = launch();
        submitPhone(welcome, phone(4));
        next(ChannelListActivity.class);
        assertEquals(uuid, app.loginResponse().getUserSelf().getUuid());
        // The backend now holds the token of the session opened at 541 rather than "old-token",
        // which shows the app sent the open session's token.
        assertEquals("fb-token-100", state(uuid).get("facebook_token").getAsString());
    }

    /** J5: a new Facebook user completes the sign-up with a phone (an invalid one first), then chooses a username. */
    @Test
    public void facebookSignUpAsksForPhone() {
        // This Facebook user has no account, so log-in goes through the sign-up completion screen.
        // That screen is prefilled with the profile's email.
        facebookSession("fb-token-200", json("id", "fb-2" + RUN, "email", email("gus"), "first_name", "Gus", "last_name", "Ray"));
        Activity welcome = launch();
        welcome.findViewById(R.id.welcome_button_noPhone).performClick();
        OldWelcomeActivity old = next(OldWelcomeActivity.class);
        old.findViewById(R.id.welcome_button_loginFb).performClick();
        FacebookCompleteActivity complete = next(FacebookCompleteActivity.class);
        assertEquals(email("gus"), text(complete, R.id.register_editText_email));
        type(complete, R.id.register_editText_phone, "12");
        complete.findViewById(R.id.register_button_register).performClick();
        // The invalid-phone error appears synchronously on click, so no waitFor is needed here.
        assertTrue(texts(complete).get(0), texts(complete).contains(app.getString(R.string.facebook_register_phone_error_invalid,
                app.getString(R.string.facebook_register_phone_field), exampleMobile())));

        type(complete, R.id.register_editText_phone, phone(5));
        complete.findViewById(R.id.register_button_register).performClick();
        waitFor("the sign-up", complete::isFinishing);
        // Results pass back one screen at a time: from the completion screen to the old welcome
        // screen, which finishes, and then to the welcome screen, which opens the chat list and
        // the username screen.
        result(old, complete);
        assertTrue(old.isFinishing());
        result(welcome, old);
        next(ChannelListActivity.class);
        next(RegisterUsernameActivity.class);
        JsonObject user = state(app.loginResponse().getUserSelf().getUuid());
        assertEquals("fb-2" + RUN, user.get("facebook_id").getAsString());
        assertEquals(phone(5), user.get("phone").getAsString());
    }

    /** J5: Facebook's refusal of the profile request shows its own title as the dialog's title, its message as the message. */
    @Test
    public void facebookErrorDialog() {
        JsonObject error = json("message", "(#2) Service temporarily unavailable", "type", "FacebookApiException",
                "error_user_title", "Facebook is busy", "error_user_msg", "Please try again in a few minutes.");
        // Added with addProperty so that code is a JSON number, not a string.
        error.addProperty("code", 2);
        JsonObject body = new JsonObject();
        body.add("error", error);
        // The whole error body is served as the /me response. The dialog takes its title from
        // error_user_title and its message from error_user_msg, not from the technical message
        // field.
        facebookSession("fb-token-300", body);
        Activity welcome = launch();
        welcome.findViewById(R.id.welcome_button_noPhone).performClick();
        next(OldWelcomeActivity.class).findViewById(R.id.welcome_button_loginFb).performClick();
        // The dialog shows up asynchronously, after the Graph request fails.
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Facebook is busy", dialog.getTitle().toString());
        assertEquals("Please try again in a few minutes.", dialog.getMessage().toString());
    }

    /** J6: the forgotten password's reset mail (an invalid address first) for the email typed on the log-in screen. */
    @Test
    public void resetPassword() {
        Peer ann = Peer.create("Ann", "Lee");
        LogInActivity login = logInScreen();
        // "ann@" is typed on the log-in screen before switching screens, but the reset screen must
        // start empty; the next assertion checks this.
        type(login, R.id.login_editText_email, "ann@");
        login.findViewById(R.id.login_button_forgotPassword).performClick();
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        assertEquals("", text(reset, R.id.resetPassword_editText_email));
        type(reset, R.id.resetPassword_editText_email, "ann@");
        reset.findViewById(R.id.resetPassword_button_resetPassword).performClick();
        // Email validation happens on click, with no request sent, so the error is checked right
        // away.
        assertTrue(texts(reset).contains(app.getString(R.string.reset_password_email_error_invalid)));

        type(reset, R.id.resetPassword_editText_email, ann.email);
        reset.findViewById(R.id.resetPassword_button_resetPassword).performClick();
        waitFor("the sent hint", () -> texts(reset).contains(app.getString(R.string.reset_password_sent_hint)));
        // reset_sent_at on the backend shows the reset request actually reached it.
        assertTrue(state(ann.uuid).has("reset_sent_at"));
        reset.findViewById(R.id.resetPassword_button_cancel).performClick();
        // Cancel returns a result that puts the sent email back into the log-in screen's field.
        result(login, reset);
        assertEquals(ann.email, text(login, R.id.login_editText_email));
    }

    /** J7: after sign-up the user chooses a username (a taken one first); then the tutorial starts. */
    @Test
    public void chooseUsername() {
        // Takes the username "hal"+RUN so the first choice below is refused.
        userWithUsername("Hal", "Taken", "hal");
        Activity welcome = launch();
        submitPhone(welcome, phone(6));
        RegisterActivity register = next(RegisterActivity.class);
        fillRegistration(register, "Hal", "New", email("halnew"));
        register.findViewById(R.id.register_button_register).performClick();
        waitFor("registration", register::isFinishing);
        result(welcome, register);
        ChannelListActivity list = next(ChannelListActivity.class);
        RegisterUsernameActivity username = next(RegisterUsernameActivity.class);

        // The name typed is exactly the one taken at 621, so the unique-username error must
        // appear.
        type(username, R.id.registerUsername_editText_username, "hal" + RUN);
        username.findViewById(R.id.registerUsername_button_submit).performClick();
        String taken = app.getString(R.string.register_username_username_error_unique, app.getString(R.string.register_username_username_field));
        waitFor("the taken error", () -> texts(username).contains(taken));

        type(username, R.id.registerUsername_editText_username, "hal_new" + RUN);
        username.findViewById(R.id.registerUsername_button_submit).performClick();
        waitFor("the username", username::isFinishing);
        assertEquals("hal_new" + RUN, state(app.loginResponse().getUserSelf().getUuid()).get("username").getAsString());
        // Passing the username screen's result back to the chat list is what starts the tutorial
        // screen.
        result(list, username);
        next(EduActivity.class);
    }

    /** J25: the profile in the drawer: names, username, email and phone edited (a taken username first), and the avatar. */
    @Test
    public void editProfile() throws Exception {
        Peer ann = Peer.create("Ann", "Lee");
        userWithUsername("Ivy", "Taken", "ivy");
        ChannelListActivity list = logInThroughScreens(ann);
        // The home menu item opens the drawer holding the profile form. Seeing the first name
        // confirms the form has loaded before any field is typed into.
        shadowOf(list).clickMenuItem(android.R.id.home);
        waitFor("the profile", () -> texts(list).contains("Ann"));
        type(list, R.id.userprofile_editText_fName, "Anna");
        type(list, R.id.userprofile_editText_lName, "Berg");
        // Taken by the user created at 649, so the first save fails with the unique-username
        // error.
        type(list, R.id.userprofile_editText_username, "ivy" + RUN);
        type(list, R.id.userprofile_editText_email, email("anna"));
        type(list, R.id.userprofile_editText_phone, phone(7));
        list.findViewById(R.id.userprofile_button_submit).performClick();
        String taken = app.getString(R.string.user_profile_username_error_unique, app.getString(R.string.user_profile_username_field));
        waitFor("the taken error", () -> texts(list).contains(taken));

        type(list, R.id.userprofile_editText_username, "anna_b" + RUN);
        list.findViewById(R.id.userprofile_button_submit).performClick();
        // The success toast is the only sign in the UI that the save finished, so the test waits
        // on its text.
        waitFor("saved", () -> app.getString(R.string.user_profile_submit_success).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject user = state(ann.uuid);
        // All five fields are joined into one string, so a single failing assertion shows every
        // saved value at once.
        assertEquals("Anna Berg anna_b" + RUN + " " + email("anna") + " " + phone(7), user.get("first_name").getAsString() + " "
                + user.get("last_name").getAsString() + " " + user.get("username").getAsString() + " "
                + user.get("email").getAsString() + " " + user.get("phone").getAsString());

        list.findViewById(R.id.userprofile_imageView_image).performClick();
        // The image view opens the same chooser as registration. The square image is uploaded
        // through the profile.
        pickFromGallery(list, png(300, 300));
        waitFor("the uploaded avatar", () -> state(ann.uuid).has("image_url"));
    }

    /** J25: a user who signed up without a phone saves a name change with the phone left empty. */
    @Test
    public void editProfileWithoutPhone() {
        Peer eve = Peer.create("Eve", "Fox", null);
        ChannelListActivity list = openList(eve);
        shadowOf(list).clickMenuItem(android.R.id.home);
        waitFor("the profile", () -> texts(list).contains("Eve"));
        // Only the last name changes; the phone field keeps the empty value it loaded with, and
        // the save must still be accepted.
        type(list, R.id.userprofile_editText_lName, "Gray");
        list.findViewById(R.id.userprofile_button_submit).performClick();
        waitFor("saved", () -> app.getString(R.string.user_profile_submit_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Gray", state(eve.uuid).get("last_name").getAsString());
    }

    /** J25: a save cut short by closing the drawer leaves the profile savable. */
    @Test
    public void saveAfterDrawerClosedMidSave() {
        Peer ann = Peer.create("Ann", "Lee");
        ChannelListActivity list = openList(ann);
        shadowOf(list).clickMenuItem(android.R.id.home);
        waitFor("the profile", () -> texts(list).contains("Ann"));
        type(list, R.id.userprofile_editText_lName, "Gray");
        list.findViewById(R.id.userprofile_button_submit).performClick();
        ((DrawerLayout) list.findViewById(R.id.channellist_drawer)).closeDrawer(GravityCompat.START, false);
        shadowOf(list).clickMenuItem(android.R.id.home);
        type(list, R.id.userprofile_editText_lName, "Black");
        list.findViewById(R.id.userprofile_button_submit).performClick();
        // Only the second save writes "Black", so seeing it proves the form stayed usable after
        // the interrupted save.
        waitFor("saved", () -> "Black".equals(state(ann.uuid).get("last_name").getAsString()));
    }

    /** J26: the password changed from the profile (a wrong current password first). */
    @Test
    public void changePassword() {
        Peer ann = Peer.create("Ann", "Lee");
        ChannelListActivity list = logInThroughScreens(ann);
        shadowOf(list).clickMenuItem(android.R.id.home);
        // The password row opens its own screen, whose save action is a menu item rather than a
        // button.
        list.findViewById(R.id.userprofile_layout_password).performClick();
        ChangePasswordActivity change = next(ChangePasswordActivity.class);
        type(change, R.id.change_password_current, "wrong1");
        type(change, R.id.change_password_new, "newpass1");
        type(change, R.id.change_password_confirm, "newpass1");
        shadowOf(change).clickMenuItem(R.id.save);
        EditText current = change.findViewById(R.id.change_password_current);
        // The wrong-password error is set on the current-password field once the backend answers,
        // so the test waits for it.
        waitFor("the error", () -> current.getError() != null);
        assertEquals(app.getString(R.string.update_password_old_password_error_invalid), current.getError().toString());

        type(change, R.id.change_password_current, ann.password);
        shadowOf(change).clickMenuItem(R.id.save);
        waitFor("the change", change::isFinishing);
        assertEquals(app.getString(R.string.update_password_submit_success), ShadowToast.getTextOfLatestToast());
        // Confirms the new password on the backend with a direct log-in through the auth client,
        // blocking on the first value the observable emits.
        assertNotNull(ClientFactory.makeAuthClient(app).login(ann.email, "newpass1").toBlocking().first().getAuthToken());
    }

    /** J35: log-out unregisters the device, clears the stores, ends the socket and goes back to the welcome screen. */
    @Test
    public void logOut() {
        Peer ann = Peer.create("Ann", "Lee");
        ChannelListActivity list = logInThroughScreens(ann);
        // Waits until the profile has been saved locally, so the null check after log-out shows
        // log-out cleared it rather than it never having been written.
        waitFor("the saved profile", () -> new UserSelfStorage(app).load() != null);
        shadowOf(list).clickMenuItem(R.id.channellist_menu_logout);
        // Log-out finishes the chat list right away from the menu handler.
        assertTrue(list.isFinishing());
        next(WelcomeActivity.class);
        assertFalse(app.isLoggedIn());
        assertNull(AuthPersistence.loadLoginResponse(app));
        assertNull(new UserSelfStorage(app).load());
        // The backend unregisters the device and closes the socket asynchronously, so both counts
        // are polled until they reach zero.
        waitFor("device and socket gone", () -> {
            JsonObject state = state(ann.uuid);
            return state.get("sockets").getAsInt() == 0 && state.getAsJsonArray("devices").size() == 0;
        });
    }

    /** J35: a request still queued at log-out (the backend out of reach) is dropped with the other stores. */
    @Test
    public void logOutDropsQueuedRequests() throws Exception {
        ChannelListActivity list = logInThroughScreens(Peer.create("Ann", "Lee"));
        shadowOf(list).clickMenuItem(android.R.id.home);
        // With the backend stopped, the avatar upload cannot be sent and stays in the request
        // queue. The finally block restarts the server on PORT even if an assertion fails, so
        // later tests still have a backend.
        server.stop();
        try {
            list.findViewById(R.id.userprofile_imageView_image).performClick();
            pickFromGallery(list, png(100, 100));
            waitFor("the avatar queued", () -> queued() == 1);
            shadowOf(list).clickMenuItem(R.id.channellist_menu_logout);
            waitFor("the queue dropped", () -> queued() == 0);
        } finally {
            server.start(PORT);
        }
    }

    /** The requests in the app's queue file. */
    int queued() throws IOException {
        // The queue file lives in the directory FileUtils finds for "request" and is named after
        // PendingRequestType.signature. A missing file means nothing was ever queued, so it counts
        // as 0.
        File file = new File(FileUtils.searchDirectoryFor(app, false, false, true, "request"), "queue." + PendingRequestType.signature);
        if (!file.exists()) return 0;
        FileObjectQueue<PendingRequest> queue = new FileObjectQueue<>(file, new PendingGsonTapeConverter());
        try {
            // Opens the file with the Tape converter to count entries. The finally block closes
            // it, releasing the file even if size() throws.
            return queue.size();
        } finally {
            queue.close();
        }
    }

    /** The log-in screen from the app's start, as a user without a phone reaches it. */
    LogInActivity logInScreen() {
        // The path a user without a phone takes: the no-phone button, then the email log-in on the
        // old welcome screen.
        launch().findViewById(R.id.welcome_button_noPhone).performClick();
        next(OldWelcomeActivity.class).findViewById(R.id.welcome_button_loginEmail).performClick();
        return next(LogInActivity.class);
    }

    /** Logs in from the app's start with the phone and password, up to the chats with socket and device. */
    ChannelListActivity logInThroughScreens(Peer p) {
        Activity welcome = launch();
        submitPhone(welcome, p.phone);
        LogInActivity login = next(LogInActivity.class);
        type(login, R.id.login_editText_password, p.password);
        login.findViewById(R.id.login_button_logIn).performClick();
        waitFor("log-in", login::isFinishing);
        // The welcome screen only starts the chat list after it gets the log-in screen's result.
        result(welcome, login);
        ChannelListActivity list = next(ChannelListActivity.class);
        // Ready means three things: one socket open on the backend, one device registered there,
        // and the app's DeviceRegistration preference set to "Registered". Tests that use this
        // helper start from that state.
        waitFor("socket and device", () -> {
            JsonObject state = state(p.uuid);
            return state.get("sockets").getAsInt() == 1 && state.getAsJsonArray("devices").size() == 1
                    && "Registered".equals(app.getSharedPreferences("DeviceRegistration", 0).getString("state", null));
        });
        return list;
    }

    /**
     * A Facebook session the SDK holds open (from an access token) for a Facebook user whose profile the host's
     * way to Facebook answers: the SDK's Graph requests (its own https connections) reach no Facebook here.
     */
    void facebookSession(String token, JsonObject me) {
        // The profile is kept in a system property that the connection reads on every
        // getInputStream. The handler factory can only be installed once per JVM, yet each later
        // call still serves its own profile.
        System.setProperty("host.facebook.me", me.toString());
        try {
            // Returning null for every protocol but https leaves the JVM's default handlers in
            // place for those protocols.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Only https requests to a graph.facebook.* host whose path ends in /me are
                    // answered. Every other https URL fails as an unknown host.
                    if (!u.getHost().startsWith("graph.facebook.") || !u.getPath().endsWith("/me")) throw new UnknownHostException(u.getHost());
                    // The connection never opens a socket: connect does nothing, the code is
                    // always 200, and the body is the stored profile.
                    return new HttpURLConnection(u) {
                        @Override public void connect() {}
                        @Override public void disconnect() {}
                        @Override public boolean usingProxy() { return false; }
                        @Override public int getResponseCode() { return 200; }
                        @Override public InputStream getInputStream() {
                            return new ByteArrayInputStream(System.getProperty("host.facebook.me").getBytes());
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set once for the JVM
        }
        // Opens the SDK's active session from the given token with the public_profile and email
        // permissions. No status callback is passed.
        Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.TEST_USER, Arrays.asList("public_profile", "email")), null);
    }

    String exampleMobile() {
        // The example number, formatted as the UI shows it, is the one the invalid-phone errors
        // include.
        return PhoneNumberUtils.formatPhoneForUi(new PhoneNumberUtils(app).exampleMobileNumber());
    }

    /** Differs in each run, so the accounts made here are new on a stand-in that outlives a test. */
    static final int RUN = (int) (System.currentTimeMillis() % 1000);

    static String phone(int i) {
        // RUN*10+i is zero-padded to four digits. For RUN=42 and i=3 that is 423, giving
        // "+16505550423". Since i stays 0–9, different i values never clash within one run.
        return String.format("+1650555%04d", RUN * 10 + i);
    }

    static String email(String name) {
        return name + RUN + "@example.com";
    }

    /** A user of the stand-in with an email and a username (both from name, new in this run) and no phone. */
    static void userWithUsername(String firstName, String lastName, String name) {
        // Creates the account through the test endpoint, without the app. The password "secret1"
        // is the one the username log-in test types.
        Peer.send("POST", "/_test/users", json("first_name", firstName, "last_name", lastName, "email", email(name),
                "password", "secret1", "username", name + RUN));
    }

    /** Hands the child's result back to its caller, as the system does. */
    void result(Activity caller, Activity child) {
        // Sends back the intent that started the child, together with the result code and intent
        // the child set, to the caller's result handler.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void submitPhone(Activity welcome, String phone) {
        EditText field = welcome.findViewById(R.id.welcome_editText_phone);
        field.setText(phone);
        // The phone is submitted through the keyboard's Done action, not a button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Fills the registration's names, goes on to its second page and fills the email and password. */
    static void fillRegistration(RegisterActivity register, String firstName, String lastName, String email) {
        type(register, R.id.register_editText_firstName, firstName);
        type(register, R.id.register_editText_lastName, lastName);
        // The email and password fields are filled only after moving on to the second page.
        register.findViewById(R.id.register_button_toRegister1).performClick();
        type(register, R.id.register_editText_email, email);
        type(register, R.id.register_editText_password, "secret1");
    }

    /**
     * setText changes the field directly, without key events, but any text watchers on the field
     * still fire.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Chooses the gallery in the app's image chooser and picks the image there. */
    void pickFromGallery(Activity host, byte[] image) {
        // nanoTime gives every pick its own content URI, so each call registers its own image
        // bytes without reusing an earlier stream.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the first item of the chooser dialog that the preceding click opened.
        shadowOf(chooser).clickOnItem(0);
        // peek leaves the pick request in place while checking its action. receiveResult then
        // returns RESULT_OK with the image's URI as the gallery would.
        Intent pick = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Takes the pick out of the started-activity queue so a later next(...) does not see it.
        shadowOf(app).getNextStartedActivity();
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black; only its size matters here, and ImageIO encodes it as
        // PNG bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
