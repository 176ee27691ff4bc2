package com.brateria;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.brateria.model.LoginResponse;
import com.brateria.net.ClientFactory;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.ui.ChannelListActivity;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import server.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under its host: Robolectric starts DasherApplication from the manifest; the backend stand-in runs
 * in-process on the port of the app's env "local", which each test chooses the way the app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMediaPlayer.class, HostServices.class, HostMemoryChunk.class}, instrumentedPackages = "com.facebook.imagepipeline.memory")
public abstract class AppTestCase {
    static final int PORT = 8090;
    protected static BackendServer server;
    protected DasherApplication app;

    @Before
    public void startHost() throws IOException {
        if (server == null) {
            try {
                server = new BackendServer().start(PORT);
            } catch (BindException e) {
                // already running (started from the README command or another sandbox)
            }
        }
        app = (DasherApplication) RuntimeEnvironment.getApplication();
        ServerUrlPersistence.setEnv(app, "local");
        // the platform's dangerous permissions the app asks for, as a device's package manager knows them
        String[][] permissions = {{Manifest.permission.READ_CONTACTS, "CONTACTS"},
                {Manifest.permission.ACCESS_FINE_LOCATION, "LOCATION"}, {Manifest.permission.WRITE_EXTERNAL_STORAGE, "STORAGE"}};
        for (String[] p : permissions) {
            PermissionGroupInfo group = new PermissionGroupInfo();
            group.name = "android.permission-group." + p[1];
            group.nonLocalizedLabel = p[1].charAt(0) + p[1].substring(1).toLowerCase();
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
            PermissionInfo info = new PermissionInfo();
            info.name = p[0];
            info.group = group.name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        // the media store the camera's file is handed to
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        // frames come as the clock goes on, not all at once when the main looper idles
        ShadowChoreographer.setPaused(true);
        // the host's media player plays every video: a minute long, rendering from its first millisecond
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
    }

    /** Ends the app as its process would end: logged out, and its process-wide main bus and local broadcasts gone. */
    @After
    public void endApp() throws Exception {
        if (app.isLoggedIn()) app.logOut();
        idle();
        HostServices.endAll();
        for (String f : new String[] {"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(f);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(DasherApplication.bus)).clear();
        }
        // and its local broadcast manager, which holds the ended app's context
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until cond holds, while the app's threads and the stand-in work; the main looper's
     * clock goes on with the real one.
     */
    protected static void waitFor(String what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(cond.call())) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                drawWindows();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the app the way the launcher does. */
    protected Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.brateria.ui.WelcomeActivity"));
    }

    protected Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** The controller of an activity the harness started, which moves it through its lifecycle as the system does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controller(T a) {
        return (ActivityController<T>) controllers.get(a);
    }

    /** The user leaves an activity (back, or the app finished it): it pauses, stops and is destroyed. */
    protected void leave(Activity a) {
        controllers.remove(a).pause().stop().destroy();
        idle();
    }

    /** The host's network goes (or comes back): the connectivity service changes and the system broadcasts it. */
    protected void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        idle();
    }

    /** Waits for the next activity the app starts, and starts it. */
    protected <T extends Activity> T next(Class<T> cls) {
        final Intent[] started = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!cls.getName().equals(started[0].getComponent().getClassName()))
            fail("started " + started[0].getComponent().getClassName() + ", not " + cls.getName());
        return cls.cast(launch(started[0]));
    }

    /** Logs in through the app's own client and completes the login as LogInActivity does. */
    protected LoginResponse logIn(String username, String password) {
        LoginResponse lr = ClientFactory.makeAuthClient(app).login(username, password).toBlocking().first();
        app.completeLogin(lr);
        return lr;
    }

    /** Logs the user in and starts the app from the launcher; returns the chats it opens. */
    protected ChannelListActivity openList(Peer user) {
        logIn(user.email, user.password);
        launch();
        return next(ChannelListActivity.class);
    }

    /** The texts shown on screen, in view order. */
    protected static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts shown in a view, in view order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the app's windows, as a device does each frame (the host draws none): what moves while drawn moves on. */
    static void drawWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.getWidth() > 0 && root.getHeight() > 0)
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private HostContacts phoneContacts;

    /** Adds a contact to the device's address book (the contacts provider, registered on first use). */
    protected void addPhoneContact(String first, String last, String phone, String email) {
        if (phoneContacts == null)
            phoneContacts = Robolectric.setupContentProvider(HostContacts.class, android.provider.ContactsContract.AUTHORITY);
        phoneContacts.add(first, last, phone, email);
    }
    /** Answers the activity's last permission request as the user's "Allow" does. */
    protected static void allow(Activity a) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
    }

    /** Answers the activity's last permission request as the user's "Deny" does. */
    protected static void deny(Activity a) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    }

    /** Taps the shown view that has the text. */
    protected static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) fail("nothing on screen shows " + text);
        v.performClick();
    }

    /** Taps the dialog's view that has the text. */
    protected static void tap(Dialog d, String text) {
        View v = find(d.getWindow().getDecorView(), text);
        if (v == null) fail("the dialog shows no " + text);
        v.performClick();
    }

    /** Taps the list's row that shows the text. */
    protected static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no row shows " + text);
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The first view under root (itself included) that p holds for, shown or not. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V find(View root, Predicate<View> p) {
        if (p.test(root)) return (V) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), p);
                if (found != null) return found;
            }
        return null;
    }

    /** Lets the app run for ms as the clock goes on. */
    protected static void pause(long ms) {
        long until = System.currentTimeMillis() + ms;
        waitFor("a moment", () -> System.currentTimeMillis() > until);
    }

    /** As waitFor, for what takes longer than its 20 s (the socket notices a lost server at its 30 s poll timeout). */
    protected static void waitFor(String what, int seconds, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                waitFor(what, cond);
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }
}
