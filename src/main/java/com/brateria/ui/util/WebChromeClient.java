/*
 * Logs the WebView's browser-side callbacks under the "WebChromeClient" tag and otherwise defers
 * to the platform defaults, except for fullscreen custom views and console output. A page's
 * fullscreen view is shown by adding it to a ChatActivity's overlay container, hiding the support
 * action bar and making the overlay visible. onHideCustomView undoes those steps. The isFullscreen
 * flag links the two calls, so a show must be followed by a hide before another view is accepted.
 * When the weakly held activity is gone or is not a ChatActivity, the view steps are skipped but
 * the flag still changes.
 */
package com.brateria.ui.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brateria.ui.ChatActivity;
import com.brateria.util.Log;
import com.brateria.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

class WebChromeClient extends android.webkit.WebChromeClient {

  private static final Pattern chromecastErrorPattern = Pattern.compile("^.*cannot load chrome-extension://\\w*/cast_sender.js.*$");

  /**
   * Held weakly so this client does not keep the activity reachable; each use reads it again and
   * may get null.
   */
  private final WeakReference<Activity> activityRef;
  /**
   * True from an accepted onShowCustomView until the next onHideCustomView; both methods check it
   * before acting.
   */
  private boolean isFullscreen = false;
  /**
   * Set to the latest callback passed to onShowCustomView, including one that is turned down.
   */
  private CustomViewCallback customViewCb = null;

  public WebChromeClient(Activity activity) {
    this.activityRef = new WeakReference<Activity>(activity);
  }

  @Override public void onProgressChanged(WebView view, int newProgress) {
    logDebug("onProgressChanged(" + newProgress + ")");
    super.onProgressChanged(view, newProgress);
  }

  @Override public void onReceivedTitle(WebView view, String title) {
    logDebug("onRecievedTitle(" + title + ")");
    super.onReceivedTitle(view, title);
  }

  @Override public void onReceivedIcon(WebView view, Bitmap icon) {
    logDebug("onReceivedIcon()");
    super.onReceivedIcon(view, icon);
  }

  @Override public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
    logDebug("onReceivedTouchIconUrl(" + url + ")");
    super.onReceivedTouchIconUrl(view, url, precomposed);
  }

  @Override public void onShowCustomView(View view, CustomViewCallback callback) {
    logDebug("onShowCustomView()");
    super.onShowCustomView(view, callback);

    this.customViewCb = callback;
    // A second show while already fullscreen is turned down at once by reporting its view hidden,
    // so only one custom view sits in the overlay at a time.
    if (isFullscreen) {
      customViewCb.onCustomViewHidden();
    } else {
      isFullscreen = true;

      Activity activity = activityRef.get();
      if (activity instanceof ChatActivity) {
        ViewGroup overlayContaioner = ((ChatActivity)activity).getFullscreenOverlayContainer();
        // The view fills the overlay and is centred; the overlay is made visible only after the
        // view is added and the action bar is hidden.
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams)lp).gravity = Gravity.CENTER;
        overlayContaioner.addView(view, lp);

        ActionBar actionBar = ((ChatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
          actionBar.hide();
        }

        overlayContaioner.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override public void onHideCustomView() {
    logDebug("onHideCustomView()");
    super.onHideCustomView();

    // Acts only after an accepted show, so a stray hide leaves the action bar and overlay as they
    // are.
    if (isFullscreen) {
      Activity activity = activityRef.get();
      if (activity instanceof ChatActivity) {
        ViewGroup overlayContainer = ((ChatActivity)activity).getFullscreenOverlayContainer();
        // Hiding and then removing every child clears the custom view without needing a reference
        // to it.
        overlayContainer.setVisibility(View.GONE);
        overlayContainer.removeAllViews();

        ActionBar actionBar = ((ChatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
          actionBar.show();
        }
      }

      // Reset even when the activity is gone, so the next show is accepted.
      isFullscreen = false;
    }
  }

  @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    logDebug(String.format("onCreateWindow(%s, %s)", String.valueOf(isDialog), String.valueOf(isUserGesture)));
    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
  }

  @Override public void onRequestFocus(WebView view) {
    logDebug("onRequestFocus()");
    super.onRequestFocus(view);
  }

  @Override public void onCloseWindow(WebView window) {
    logDebug("onCloseWindow()");
    super.onCloseWindow(window);
  }

  @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    logDebug("onJsAlert(" + url + ", " + message + ")");
    return super.onJsAlert(view, url, message, result);
  }

  @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    logDebug("onJsConfirm(" + url + ", " + message + ")");
    return super.onJsConfirm(view, url, message, result);
  }

  @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    logDebug("onJsPrompt(" + message + ", " + defaultValue + ")");
    return super.onJsPrompt(view, url, message, defaultValue, result);
  }

  @Override public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
    logDebug("onJsBeforeUnload(" + url + ", " + message + ")");
    return super.onJsBeforeUnload(view, url, message, result);
  }

  @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    logDebug("onGeolocationPermissionsShowPrompt(" + origin + ")");
    super.onGeolocationPermissionsShowPrompt(origin, callback);
  }

  @Override public void onGeolocationPermissionsHidePrompt() {
    logDebug("onGeolocationPermissionsHidePrompt()");
    super.onGeolocationPermissionsHidePrompt();
  }

  @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    boolean isChromecastError = chromecastErrorPattern.matcher(consoleMessage.message()).matches();

    // Chromecast sender errors are not logged
    if (isChromecastError) {
    } else {
      // Empty messages are skipped too; others are logged with level, source and line, e.g.
      // "onConsoleMessage(ERROR boom [app.js:12])".
      boolean hasMessage = !StringUtils.isEmpty(consoleMessage.message());
      if (hasMessage) {
        logDebug("onConsoleMessage(" + consoleMessage.messageLevel() + " " + consoleMessage.message() + " [" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "])");
      }
    }
    // The superclass result is returned for every message, so the filtering above only affects
    // this log.
    return super.onConsoleMessage(consoleMessage);
  }

  @Override public Bitmap getDefaultVideoPoster() {
    logDebug("getDefaultVideoPoster()");
    return super.getDefaultVideoPoster();
  }

  @Override public View getVideoLoadingProgressView() {
    logDebug("getVideoLoadingProgressView()");
    return super.getVideoLoadingProgressView();
  }

  @Override public void getVisitedHistory(ValueCallback<String[]> callback) {
    logDebug("getVisitedHistory(" + callback + ")");
    super.getVisitedHistory(callback);
  }

  private static void logDebug(String s) {
    Log.d("WebChromeClient", s);
  }
}
