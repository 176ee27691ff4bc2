package com.brateria.util;

import android.app.Activity;

/**
 * Availability of the Google Play services API the app uses (GCM push and maps), checked without
 * Play services itself: the API counts as available when its client classes (the library's, or
 * the stand-ins the build ships) can be loaded.
 */
public class PlayServicesUtils {
    private static final TaggedLog log = TaggedLog.of(PlayServicesUtils.class);
    private static final String GCM_CLIENT_CLASS = "com.google.android.gms.gcm.GoogleCloudMessaging";

    public static boolean isApiAvailable(Activity activity) {
        try {
            Class.forName(GCM_CLIENT_CLASS, false, activity.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static Helper newHelper(Activity activity) {
        return new Helper(activity);
    }

    public static class Helper {
        private final Activity activity;

        Helper(Activity activity) {
            this.activity = activity;
        }

        /**
         * There is no Play services app to update or enable, so nothing can be resolved: the
         * error is logged only.
         */
        public void showErrorDialogIfApiUnavailable() {
            if (!isApiAvailable(activity)) {
                log.e("Google Play services API unavailable in " + activity.getClass().getSimpleName(), null);
            }
        }
    }
}
