package com.brateria;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Activity.recreate as on a device, where the new window gets its focus with its first frame: Robolectric's own asks
 * for the focus at once, before any frame comes under the harness's paused choreographer, and fails there, after the
 * new activity is created, resumed and visible.
 */
@Implements(Activity.class)
public class HostRecreate extends ShadowActivity {
    @Implementation
    @Override
    protected void recreate() {
        final ActivityController<?> controller = ReflectionHelpers.getField(this, "controller");
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                controller.recreate();
            } catch (NullPointerException e) {
                if (!e.getStackTrace()[1].getMethodName().equals("windowFocusChanged")) throw e;
            }
        });
    }
}
