/*
 * Base activity that tracks its own lifecycle state and forwards each lifecycle callback to the
 * application-wide listener. It creates a per-activity analytics helper in onCreate and sends a
 * screen view on every start. Activities that require login, which is the default, log out and
 * jump to the welcome screen when no user is logged in. It also installs a Toolbar as the action
 * bar, keeps the saved-state bundle non-empty, swallows the menu key on one device family to open
 * the options menu itself, and recreates on old APIs by restarting.
 */
package com.brateria.ui.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import com.brateria.DasherApplication;
import com.brateria.ui.WelcomeActivity;
import com.brateria.util.ActivityLifecycleCallbacksCompat;
import com.brateria.util.ReportingUtils;
import com.brateria.util.ga.GoogleAnalytics;

import im.dasher.R;

/**
 * Base activity class for Dasher activities. Provides handy utilities and compatibility
 * for pre-Honeycomb releases.
 */
public class ActivityCompat extends AppCompatActivity {

    /**
     * Set at the start of onCreate; ga() and onStartGaScreenView rely on onCreate having run
     * first.
     */
    private GoogleAnalytics.ForActivity ga = null;
    /**
     * Moves up through created, started and resumed, then back down through pause, stop and
     * destroy, ending at INSTANTIATED.
     */
    private LifecycleState lifecycleState = LifecycleState.INSTANTIATED;

    protected DasherApplication app() {
        return DasherApplication.app(this);
    }

    protected GoogleAnalytics.ForActivity ga() {
        return ga;
    }

    /**
     * Current lifecycle state of this activity.
     */
    protected LifecycleState lifecycleState() {
        return lifecycleState;
    }

    /**
     * The isX checks compare ordinals, so RESUMED also counts as started and created. New
     * constants must keep this order.
     */
    public enum LifecycleState {
        INSTANTIATED, CREATED, STARTED, RESUMED;

        public boolean isCreated() {
            return compareTo(CREATED) >= 0;
        }

        public boolean isStarted() {
            return compareTo(STARTED) >= 0;
        }

        public boolean isResumed() {
            return compareTo(RESUMED) >= 0;
        }
    }

    private ActivityLifecycleCallbacksCompat getLifecycleListener() {
        return app().lifecycleListener();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ga = app().ga().forActivity(this);
        // Only a permitted activity reaches CREATED and notifies the listener. Otherwise logOut
        // finishes it, and the state stays INSTANTIATED.
        if (!requiresLogin() || app().isLoggedIn()) {
            lifecycleState = LifecycleState.CREATED;
            getLifecycleListener().onActivityCreated(this, savedInstanceState);
        } else {
            logOut();
        }
    }

    @Override public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        View ab = findViewById(R.id.dasher_action_bar);
        // A view with this id is made the action bar only if it is a Toolbar; a missing view or
        // another view type is ignored.
        if (ab instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) ab;
            setSupportActionBar(toolbar);
        }

        View shadow = findViewById(R.id.dasher_action_bar_shadow);
        // The separate shadow view is hidden from Lollipop on and stays visible on older releases.
        if (shadow != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.GONE);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // The screen view is sent before the state becomes STARTED and before the listener hears
        // of the start.
        onStartGaScreenView();
        lifecycleState = LifecycleState.STARTED;
        getLifecycleListener().onActivityStarted(this);
    }

    @Override protected void onResume() {
        super.onResume();
        ReportingUtils.activityResume(this);
        lifecycleState = LifecycleState.RESUMED;
        getLifecycleListener().onActivityResumed(this);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // never leave the saved state bundle empty
        if (outState.isEmpty()) {
            outState.putBoolean("hack", true);
        }
        // The listener receives the bundle after the placeholder key may have been added.
        getLifecycleListener().onActivitySaveInstanceState(this, outState);
    }

    @Override protected void onPause() {
        super.onPause();
        ReportingUtils.activityPause(this);
        // Pause steps back to STARTED and stop steps back to CREATED, mirroring onResume and
        // onStart.
        lifecycleState = LifecycleState.STARTED;
        getLifecycleListener().onActivityPaused(this);
    }

    @Override protected void onStop() {
        super.onStop();
        lifecycleState = LifecycleState.CREATED;
        getLifecycleListener().onActivityStopped(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        lifecycleState = LifecycleState.INSTANTIATED;
        getLifecycleListener().onActivityDestroyed(this);
    }

    protected void logOut() {
        app().logOut();
        startActivity(new Intent(app(), WelcomeActivity.class));
        // Finishing after starting the welcome screen removes this activity from the back stack.
        finish();
    }

    protected void onStartGaScreenView() {
        ga.sendScreenView();
    }

    // ********* LG MENU BUTTON HACK *********

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only to the menu key on API 16 with brand "LGE". Key down is consumed and the
        // menu opens on key up instead.
        if(requiresLgDeviceHack(keyCode))
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(requiresLgDeviceHack(keyCode)) {
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private boolean requiresLgDeviceHack(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && "LGE".equalsIgnoreCase(Build.BRAND);
    }

    // *********** API 10 COMPATIBILITY HACKS **********

    @Override public void recreate() {
        // Below Honeycomb, the activity finishes and restarts itself with its original intent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreateHoneycomb();
        } else {
            finish();
            startActivity(getIntent());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void recreateHoneycomb() {
        super.recreate();
    }

    /**
     * Subclasses return false for screens usable without a logged-in user, which skips the logout
     * in onCreate.
     */
    protected boolean requiresLogin() {
        return true;
    }
}
