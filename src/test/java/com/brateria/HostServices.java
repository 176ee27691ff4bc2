package com.brateria;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The host's service manager, as on a device (Robolectric only records the calls): a service the app starts or
 * binds by its class is created once and gets its start commands and bindings on the main thread; stopService
 * and the last unbind of a service nobody started destroy it (stopSelf leaves it to the app's end); an unbind before
 * its bind has run drops the bind.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServices extends ShadowContextImpl {
    private static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    /** Binds posted and not yet run: unbinding one drops it, as on a device. */
    private static final Set<ServiceConnection> pendingBinds = new HashSet<>();

    private static class Running {
        Service service;
        boolean started;
        int startId;
        IBinder binder;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        if (intent.getComponent() == null) return super.startService(intent);
        post(() -> {
            Running r = get(intent);
            r.started = true;
            r.service.onStartCommand(intent, 0, ++r.startId);
        });
        return intent.getComponent();
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        Running r = running.get(intent.getComponent());
        if (r == null) return super.stopService(intent);
        r.started = false;
        destroyIfUnused(intent.getComponent());
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
        if (intent.getComponent() == null) return super.bindService(intent, conn, flags);
        pendingBinds.add(conn);
        post(() -> {
            if (!pendingBinds.remove(conn)) return;
            Running r = get(intent);
            if (r.binder == null) r.binder = r.service.onBind(intent);
            r.connections.add(conn);
            conn.onServiceConnected(intent.getComponent(), r.binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (pendingBinds.remove(conn)) return;
        for (Map.Entry<ComponentName, Running> e : new ArrayList<>(running.entrySet())) {
            if (e.getValue().connections.remove(conn)) {
                destroyIfUnused(e.getKey());
                return;
            }
        }
        super.unbindService(conn);
    }

    /** Destroys every running service, as the end of the app's process does. */
    static void endAll() {
        for (Running r : running.values()) r.service.onDestroy();
        running.clear();
        pendingBinds.clear();
    }

    private static Running get(Intent intent) {
        Running r = running.get(intent.getComponent());
        if (r == null) {
            r = new Running();
            try {
                // created as on a device: onCreate alone, without the controller's idling of the main looper, which
                // would run other posted starts and binds inside this one
                r.service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).get();
                r.service.onCreate();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            running.put(intent.getComponent(), r);
        }
        return r;
    }

    private static void destroyIfUnused(ComponentName c) {
        Running r = running.get(c);
        if (!r.started && r.connections.isEmpty()) {
            running.remove(c);
            r.service.onDestroy();
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
