/*
 * Configures WebViews for inline content and wraps WebView and WebSettings calls that need newer
 * API levels behind SDK_INT checks, so older devices get a no-op instead of a missing method.
 * prepareInline sets the scale, both clients, layout and font sizes in one pass and needs a
 * non-null activity and view.
 */
package com.brateria.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.common.base.Preconditions;
import com.brateria.util.Log;

import rx.functions.Action0;

public class WebViewUtils {
  private static final String TAG = WebViewUtils.class.getSimpleName();
  private static final boolean VERBOSE = false;

  /** Conversion factor from CSS pts to DIPs. */
  private static final float CSS_PT_PER_DP = 4f/3f;

  public static void prepareInline(final Activity activity, WebView webView, Integer textSize, Action0 onPageLoaded) {
    Preconditions.checkNotNull(activity);
    Preconditions.checkNotNull(webView);

    DisplayMetrics dm = getDisplayMetrics(activity);
    // Initial scale is a percentage tied to density, e.g. density 2.0 gives 200, so page pixels
    // line up with dp.
    int scale = (int)(100f*dm.density);
    webView.setInitialScale(scale);
    webView.setWebChromeClient(new WebChromeClient(activity));
    webView.setWebViewClient(new WebViewClient(activity, onPageLoaded));

    WebSettings settings = webView.getSettings();
    // Overview mode, zoom and wide viewport are all off, so the page lays out at the view's own
    // width with no user zoom.
    settings.setLoadWithOverviewMode(false);
    settings.setSupportZoom(false);
    settings.setUseWideViewPort(false);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

    // 12 CSS pt becomes 16 dp (12 × 4/3); the int casts below truncate, which is exact for 16.
    float fontSize = cssPtToDp(12);
    settings.setDefaultFontSize((int) fontSize);
    settings.setDefaultFixedFontSize((int) fontSize);
    setDisplayZoomControls(settings, false);

    // textSize is turned into a zoom percentage against the 16 dp default, e.g. 20 gives 20*100/16
    // = 125; null or non-positive sizes keep the default zoom, and below API 14 no zoom is
    // applied.
    if (textSize != null && textSize > 0) {
      setTextZoom(settings, (int)(textSize*100/fontSize));
    }
  }

  public static DisplayMetrics getDisplayMetrics(Activity activity) {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm;
  }

  /**
   * Converts by the ratio of the two densities, e.g. 14 sp with scaledDensity 2.6 and density 2.0
   * gives 18.2, truncated to 18.
   */
  public static int textSizeSpToDp(float sp, DisplayMetrics dm) {
    return (int)(sp * dm.scaledDensity/dm.density);
  }

  /**
   * Divides by density and truncates, e.g. 42 px at density 3.0 gives 14.
   */
  public static int textSizePxToDp(float px, DisplayMetrics dm) {
    return (int)(px/dm.density);
  }

  public static void setMixedContentModeAlwaysAllow(WebView webView) {
    // Below API 21 nothing changes and the WebView keeps its default mixed-content behaviour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setMixedContentModeAlwaysAllowLollipop(webView);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void setMixedContentModeAlwaysAllowLollipop(WebView webView) {
    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
  }

  public static void onPause(WebView webView) {
    // Before API 11 pause and resume are no-ops.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      onPauseHoneycomb(webView);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static void onPauseHoneycomb(WebView webView) {
    webView.onPause();
  }

  public static void onResume(WebView webView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      onResumeHoneycomb(webView);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static void onResumeHoneycomb(WebView webView) {
    webView.onResume();
  }

  private static void setDisplayZoomControls(WebSettings settings, boolean enabled) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setDisplayZoomControlsHoneycomb(settings, enabled);
    }
  }
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setDisplayZoomControlsHoneycomb(WebSettings settings, boolean enabled) {
    settings.setDisplayZoomControls(enabled);
  }

  private static void setTextZoom(WebSettings settings, int textZoom) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      setTextZoomIceCreamSandwich(settings, textZoom);
    }
  }
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private static void setTextZoomIceCreamSandwich(WebSettings settings, int textZoom) {
    settings.setTextZoom(textZoom);
  }

  private static float cssPtToDp(float cssPt) {
    return CSS_PT_PER_DP * cssPt;
  }

  private static void logDebug(String message) {
    Log.d(TAG, message);
  }

}
