/*
 * Application base that owns one ListenerRegistrar. It exposes the combined lifecycle listener
 * that activities report to, and registers further callbacks against this application.
 */
package com.brateria.ui.util;

import android.app.Application;

import com.brateria.util.ActivityLifecycleCallbacksCompat;

public class ApplicationCompat extends Application {

    private final ListenerRegistrar listenerRegistrar = ListenerRegistrar.newInstance();

    public ActivityLifecycleCallbacksCompat lifecycleListener() {
        return listenerRegistrar.lifecycleListener();
    }

    public void registerActivityLifecycleCallbacksCompat(ActivityLifecycleCallbacksCompat callbacks) {
        listenerRegistrar.register(callbacks, this);
    }
}
