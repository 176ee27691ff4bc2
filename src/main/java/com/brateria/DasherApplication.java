/*
 * Builds, holds and tears down the app's object graph across the process lifetime and across login
 * sessions. onCreate sets up the parts that outlive a login: handlers, buses, preferences, the
 * system message manager, the origin string, activity lifecycle tracking and Fresco. It then
 * restores a saved login through onLogIn, which builds the network clients, storages and managers
 * from a LoginResponse. completeLogin takes the same path for a fresh login, and logOut undoes it.
 * Deps and the accessors hand out whichever instances are current, and the activity lifecycle
 * callbacks bind and unbind the socket service while the app has started activities.
 */
package com.brateria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.common.base.Preconditions;
import com.brateria.backend.ChannelListBackend;
import com.brateria.backend.ChannelListBackendImpl;
import com.brateria.data.Buses;
import com.brateria.data.ChannelPostListStorage;
import com.brateria.data.ContactListStorage;
import com.brateria.data.ContactManager;
import com.brateria.data.ContactManagerImpl;
import com.brateria.data.Handlers;
import com.brateria.data.ManagerLifecycle;
import com.brateria.data.PostManager;
import com.brateria.data.PostManagerImpl;
import com.brateria.data.PostStorage;
import com.brateria.data.SubscriptionListStorage;
import com.brateria.data.SubscriptionManager;
import com.brateria.data.SubscriptionManagerImpl;
import com.brateria.data.SubscriptionStorage;
import com.brateria.data.SystemMessageManager;
import com.brateria.data.UserListStorage;
import com.brateria.data.UserManager;
import com.brateria.data.UserSelfManager;
import com.brateria.data.UserSelfManagerImpl;
import com.brateria.data.UserSelfStorage;
import com.brateria.data.UserStorage;
import com.brateria.model.LoginResponse;
import com.brateria.n10n.DeviceRegistration;
import com.brateria.n10n.GcmIntentService;
import com.brateria.n10n.GcmRegistration;
import com.brateria.net.ClientFactory;
import com.brateria.net.PostLocationClient;
import com.brateria.net.PostsClient;
import com.brateria.net.RequestManagerImpl;
import com.brateria.net.RequestQueue;
import com.brateria.net.SignClient;
import com.brateria.net.UsersClient;
import com.brateria.persist.AuthPersistence;
import com.brateria.persist.LocationServicePersistence;
import com.brateria.persist.UsersPersistence;
import com.brateria.render.MapSnapshotImageCache;
import com.brateria.render.WebSnapshotImageCache;
import com.brateria.socketio.SocketIoConnection;
import com.brateria.socketio.SocketIoService;
import com.brateria.ui.FacebookLogin;
import com.brateria.ui.util.ApplicationCompat;
import com.brateria.util.ApplicationLifecycle;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.ExecutorUtils;
import com.brateria.util.LoggingActivityLifecycle;
import com.brateria.util.PowerManagerUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.UuidUtils;
import com.brateria.util.ga.GoogleAnalytics;
import com.squareup.otto.Bus;

import im.dasher.R;

import rx.schedulers.Schedulers;

public class DasherApplication extends ApplicationCompat implements ApplicationLifecycle.OnApplicationLifecycleListener {
    private static final TaggedLog log = TaggedLog.of(DasherApplication.class);

    public static final boolean DEBUG_OFFLINE = false;

    public static class Prefs {
        public static final String PAYMENT_ENABLED = "paymentEnabled";

        private Prefs() {
        }
    }

    /**
     * Each accessor reads the application's field when it is called, so results follow login and
     * logout. Before any login the manager fields are null, so the accessors that call getClient()
     * on them would throw; only requestQueue checks for null.
     */
    public class Deps {
        public Buses buses() {
            return buses;
        }

        public ContactManager contactManager() {
            return cm.getClient();
        }

        public Handlers handlers() {
            return handlers;
        }

        public MapSnapshotImageCache mapSnapshotImageCache() {
            return msic;
        }

        public PostLocationClient postLocationClient() {
            return postLocationClient;
        }

        public PostManager postManager() {
            return pm.getClient();
        }

        public PostsClient postsClient() {
            return postsClient;
        }

        public RequestManagerImpl requestManager() {
            return rm;
        }

        public RequestQueue requestQueue() {
            return rm != null ? rm.getClient() : null;
        }

        public SignClient signClient() {
            return signClient;
        }

        public SubscriptionManager subscriptionManager() {
            return sm.getClient();
        }

        public SystemMessageManager systemMessageManager() {
            return smm;
        }

        /**
         * userManager and userSelfManager both return usm.getClient(), so one client object serves
         * both interfaces.
         */
        public UserManager userManager() {
            return usm.getClient();
        }

        public UsersClient usersClient() {
            return usersClient;
        }

        public UserSelfManager userSelfManager() {
            return usm.getClient();
        }

        public WebSnapshotImageCache webSnapshotImageCache() {
            return wsic;
        }
    }

    /**
     * A single process-wide Otto bus, kept separate from the per-application Buses instance in the
     * buses field.
     */
    public static final Bus bus = new Bus();

    /**
     * Both overloads cast the application object, so they throw ClassCastException if the app is
     * not running as this class.
     */
    public static DasherApplication app(Activity activity) {
        return (DasherApplication) activity.getApplication();
    }

    public static DasherApplication app(Context context) {
        return (DasherApplication) context.getApplicationContext();
    }

    private Buses buses;
    private ApplicationLifecycle applicationLifecycle;
    private ChannelPostListStorage cpls;
    private ContactManagerImpl cm;
    private ClientFactory cf;
    private DeviceRegistration devReg;
    private GoogleAnalytics ga;
    private GcmRegistration gcmReg;
    private Handlers handlers;
    private LoginResponse lr;
    private MapSnapshotImageCache msic;
    private String origin;
    private PostsClient postsClient;
    private PostManagerImpl pm;
    private PostLocationClient postLocationClient;
    private PowerManager powerManager;
    private SharedPreferences prefs;
    private PostStorage ps;
    private RequestManagerImpl rm;
    private SignClient signClient;
    private SocketIoConnection sic;
    private SubscriptionListStorage sls;
    private SubscriptionManagerImpl sm;
    private SubscriptionStorage ss;
    private SystemMessageManager smm;
    private UserListStorage uls;
    private UserSelfStorage uss;
    private UserStorage us;
    private UserSelfManagerImpl usm;
    private UsersClient usersClient;
    private WebSnapshotImageCache wsic;
    private SharedPreferences postMetaStorage;
    private ContactListStorage cls;

    private Deps deps = new Deps();

    public GoogleAnalytics ga() {
        return ga;
    }

    public String origin() {
        return origin;
    }

    public SharedPreferences prefs() {
        return prefs;
    }

    /**
     * True only when the screen is interactive and the lifecycle tracker reports a visible
     * activity; applicationLifecycle is set in onCreate, so this must not run before it.
     */
    public boolean isVisible() {
        return PowerManagerUtils.isInteractive(powerManager) &&
                applicationLifecycle.isVisible();
    }

    public LoginResponse loginResponse() {
        return lr;
    }

    /**
     * The login state is only whether lr is set: onLogIn sets it, and logOut clears it as its last
     * step.
     */
    public boolean isLoggedIn() {
        return lr != null;
    }

    public Deps deps() {
        return deps;
    }

    /**
     * Builds a new backend on every call from the current managers; sm and usm are dereferenced
     * here, so this requires a login.
     */
    public ChannelListBackend registerChannelListBackend(ChannelListBackend.Subscriber subscriber) {
        return new ChannelListBackendImpl(cm, this, lr, handlers, subscriber,
                sm.getClient(), usm.getClient(), usm.getClient());
    }

    /**
     * The response is saved before the graph is built, so a later process start restores it in
     * onCreate; the socket service is bound last, after every manager exists.
     */
    public void completeLogin(LoginResponse lr) {
        requireMainThread();
        Preconditions.checkNotNull(lr);
        AuthPersistence.saveLoginResponse(this, lr);
        onLogIn(lr);
        sic = SocketIoService.bind(this);
    }

    /**
     * Shared by completeLogin and the restore in onCreate; handlers and buses must already exist,
     * which onCreate guarantees by creating them first.
     */
    private void onLogIn(LoginResponse lr) {
        this.lr = Preconditions.checkNotNull(lr);

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        // All four REST clients come from one factory tied to this login response.
        cf = new ClientFactory(this.lr, this);
        postLocationClient = cf.makeClient(PostLocationClient.class);
        postsClient = cf.makeClient(PostsClient.class);
        signClient = cf.makeClient(SignClient.class);
        usersClient = cf.makeClient(UsersClient.class);

        // Disk byte limits and in-memory item counts for each cache come from integer resources
        // through confInt.
        cpls = new ChannelPostListStorage(this,
                confInt(R.integer.cache_channelPostList_diskBytes),
                confInt(R.integer.cache_channelPostList_memItems));

        cls = new ContactListStorage(this);

        msic = new MapSnapshotImageCache(this,
                confInt(R.integer.cache_mapSnapshot_diskBytes));

        postMetaStorage = getSharedPreferences("postMeta", MODE_PRIVATE);

        ps = new PostStorage(this,
                confInt(R.integer.cache_post_diskBytes),
                confInt(R.integer.cache_post_memItems));

        sls = new SubscriptionListStorage(this);

        ss = new SubscriptionStorage(this,
                confInt(R.integer.cache_subscription_diskBytes),
                confInt(R.integer.cache_subscription_memItems));

        uls = new UserListStorage(this);

        uss = new UserSelfStorage(this);

        us = new UserStorage(this,
                confInt(R.integer.cache_user_diskBytes),
                confInt(R.integer.cache_user_memItems));

        wsic = new WebSnapshotImageCache(this,
                confInt(R.integer.cache_webSnapshot_diskBytes));

        // Creation order follows the constructor arguments: rm first because every later manager
        // takes rm.getClient(), cm before sm, and sm before pm and usm, which both take it.
        rm = ManagerLifecycle.Utils.create(new RequestManagerImpl(lbm, this, handlers));
        cm = ManagerLifecycle.Utils.create(new ContactManagerImpl(buses, cls, this,
                handlers, rm.getClient(), usersClient));
        sm = ManagerLifecycle.Utils.create(new SubscriptionManagerImpl(buses, cm, this, handlers, this.lr,
                postsClient, rm.getClient(), sls, ss));
        pm = ManagerLifecycle.Utils.create(new PostManagerImpl(buses, cpls,
                this, handlers, this.lr, origin, postsClient, postMetaStorage, ps, rm.getClient(), sm));
        usm = ManagerLifecycle.Utils.create(new UserSelfManagerImpl(lbm, buses, cm,
                this, handlers, this.lr, rm.getClient(), sm, uls, usersClient, uss, us));

        // Called only after the request manager and the other managers exist.
        RequestManagerImpl.trySendAsync(this);

        // When the login is restored in onCreate, devReg is still null; onFirstActivityStarted
        // then creates it and passes lr itself, so both orders reach devReg.onLogIn.
        if (devReg != null)
            devReg.onLogIn(this.lr);
    }

    private int confInt(int id) {
        return getResources().getInteger(id);
    }

    /**
     * The local "logout" broadcast goes out before the main-thread check and before any teardown,
     * so receivers get it while the managers still exist.
     */
    public void logOut() {
        Intent i = new Intent();
        i.setAction("logout");
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(i);
        requireMainThread();

        if (sic != null) {
            SocketIoService.unbind(sic, this);
            sic = null;
        }

        // Managers are destroyed in reverse order of creation, and each field takes the value that
        // destroy returns; the request manager is cleared before it is destroyed.
        usm = ManagerLifecycle.Utils.destroy(usm);
        pm = ManagerLifecycle.Utils.destroy(pm);
        sm = ManagerLifecycle.Utils.destroy(sm);
        cm = ManagerLifecycle.Utils.destroy(cm);

        if (rm != null) rm.clear();
        rm = ManagerLifecycle.Utils.destroy(rm);

        // Each storage is closed or cleared and its field nulled; the null checks let logOut run
        // when no login was ever built.
        if (wsic != null) { wsic.clear(); wsic = null; }

        if (us != null) { us.closeAndClear(); us = null; }
        if (ss != null) { ss.closeAndClear(); ss = null; }
        if (ps != null) { ps.closeAndClear(); ps = null; }
        if (msic != null) { msic.closeAndClear(); msic = null; }
        if (cpls != null) { cpls.closeAndClear(); cpls = null; }

        // apply() writes the cleared preferences asynchronously.
        if (postMetaStorage != null) { postMetaStorage.edit().clear().apply(); postMetaStorage = null; }

        if (sls != null) { sls.clear(); sls = null; }
        if (uls != null) { uls.clear(); uls = null; }
        if (uss != null) { uss.clear(); uss = null; }
        if (cls != null) { cls.clear(); cls = null; }

        // Persisted user data, notifications and the saved login response are cleared as well, so
        // the next onCreate finds no login to restore.
        Fresco.getImagePipeline().clearCaches();

        GcmIntentService.clearAllNotifications(this);
        UsersPersistence.clear(this);
        LocationServicePersistence.clear(this);
        FacebookLogin.logOut();
        AuthPersistence.clearLoginResponse(this);

        if (devReg != null) devReg.onLogOut();

        // lr is cleared last, so isLoggedIn stays true until the rest of the teardown has run.
        postLocationClient = null;
        postsClient = null;
        signClient = null;
        usersClient = null;
        cf = null;
        lr = null;
    }

    public void reset() {
        requireMainThread();
    }

    /**
     * Binds the socket only when a login exists and no binding is held. GCM and device
     * registration are created once, gcmReg first because DeviceRegistration takes it.
     */
    @Override public void onFirstActivityStarted() {
        if (lr != null && sic == null)
            sic = SocketIoService.bind(this);

        if (gcmReg == null)
            gcmReg = ManagerLifecycle.Utils.create(new GcmRegistration(buses, this, handlers));

        if (devReg == null) {
            devReg = ManagerLifecycle.Utils.create(new DeviceRegistration(buses, this, gcmReg, handlers));
            if (lr != null)
                devReg.onLogIn(lr);
        }
    }

    /**
     * Releases the socket binding when no activity remains started; onFirstActivityStarted binds
     * it again.
     */
    @Override public void onLastActivityStopped() {
        if (lr != null && sic != null) {
            SocketIoService.unbind(sic, this);
            sic = null;
        }
    }

    /**
     * On a thread with no looper myLooper() returns null, which never equals the main looper, so
     * such callers also get the exception.
     */
    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException(
                    "must be called from main thread (was '" + Thread.currentThread().getName() + "')");
    }

    /**
     * Order matters: handlers come before Buses and SystemMessageManager, which take them; prefs
     * come before getOrigin and smm; Fresco is initialized before onLogIn builds the image caches.
     */
    @Override public void onCreate() {
        super.onCreate();

        String vnl = ApplicationUtils.versionLogString(this);
        log.d("onCreate (%s)", vnl);

        handlers = ManagerLifecycle.Utils.create(new Handlers());
        buses = new Buses(handlers);

        ga = GoogleAnalytics.forApp(this);

        prefs = getSharedPreferences(DasherApplication.class.getSimpleName(), MODE_PRIVATE);

        smm = ManagerLifecycle.Utils.create(new SystemMessageManager(buses, prefs));

        origin = getOrigin();

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        applicationLifecycle = new ApplicationLifecycle(this);
        registerActivityLifecycleCallbacksCompat(applicationLifecycle);
        registerActivityLifecycleCallbacksCompat(new LoggingActivityLifecycle());

        // Fresco shares ClientFactory's OkHttp client and uses downsampling with the app's
        // executor supplier.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory.newBuilder(this, ClientFactory.okHttpClient)
                .setDownsampleEnabled(true)
                .setExecutorSupplier(ExecutorUtils.defaultExecutorSupplier())
                .build();
        Fresco.initialize(this, config);

        LoginResponse loginResponse = AuthPersistence.loadLoginResponse(this);
        if (loginResponse != null)
            onLogIn(loginResponse);

        // Runs Schedulers.io() on the background handler's thread, so any setup it does on first
        // use happens there and not on the main thread.
        handlers.bg().post(new Runnable() {
            @Override public void run() {
                Schedulers.io();
            }
        });
    }

    /**
     * The "android-<uuid>" value is generated once and stored; the version code is inserted on
     * each call and never stored. Example: stored "android-abc" with version code 42 has its first
     * dash at index 7, giving "android" + "-" + "42" + "-abc" = "android-42-abc".
     */
    private String getOrigin() {
        String origin = prefs.getString("origin", null);

        if (origin == null) {
            origin = "android-" + UuidUtils.newB64Uuid();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("origin", origin);
            editor.apply();
        }

        int versionCode = ApplicationUtils.buildVersionCode(this);
        int originSep = origin.indexOf("-");
        return origin.substring(0, originSep) + "-" + versionCode + origin.substring(originSep);
    }
}
