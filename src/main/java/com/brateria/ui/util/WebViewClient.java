/*
 * Sends link navigation in the WebView out to other apps through ACTION_VIEW intents and reports
 * each finished page load through an optional callback. The activity is held weakly; once it is
 * collected, navigation falls back to loading inside the WebView.
 */
package com.brateria.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.brateria.util.Log;

import java.lang.ref.WeakReference;

import rx.functions.Action0;

class WebViewClient extends android.webkit.WebViewClient {

    private final WeakReference<Activity> activityRef;
    /**
     * May be null, in which case finished page loads are not reported.
     */
    private final Action0 onPageLoaded;

    public WebViewClient(Activity activity, Action0 onPageLoaded) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.onPageLoaded = onPageLoaded;
    }

    @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (onPageLoaded != null) {
            onPageLoaded.call();
        }
    }

    @Override public void onScaleChanged(WebView view, float oldScale, float newScale) {
        logDebug("onScaleChanged(" + oldScale + "->" + newScale + ")");
        super.onScaleChanged(view, oldScale, newScale);

    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        logDebug("shouldOverrideUrlLoading(" + url + ")");
        Uri uri = Uri.parse(url);

        // True whenever the activity is alive, even if no app can open the URI (that case is only
        // logged), so the WebView does not load the link itself; false only when the activity is
        // gone.
        boolean handled = false;
        Activity activity = activityRef.get();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logDebug("No activity for " + url);
            }
            handled = true;
        }
        return handled;
    }

    private static void logDebug(String s) {
        Log.d("WebViewClient", s);
    }
}
