/*
 * Full-screen WebView screen that shows either a page at a given URL or locally rendered legal
 * HTML. lauchActivity packs the title, URL and close flag into intent extras. onCreate reads them,
 * makes a new WebView the content view, loads the content and sets up the action bar. The home
 * button goes back like the device back key.
 */
package com.brateria.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.LegalHelper;

import im.dasher.R;

/**
 * Activity to render some Legal or About html
 */
public class WebViewActivity extends ActivityCompat {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CLOSE_AS_BACK = "close";
    /**
     * This pseudo-URL is matched case-insensitively and is never loaded itself. It selects the
     * locally rendered legal page.
     */
    public static final String URL_ABOUT_LEGAL = "about:legal";

    public static void lauchActivity(final Context context,
                                     final String title,
                                     final String url,
                                     final boolean closeAsPhoneBack) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CLOSE_AS_BACK, closeAsPhoneBack);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops if the base class has already decided to finish.
        if (isFinishing()) { return; }

        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        final boolean close = getIntent().getBooleanExtra(EXTRA_CLOSE_AS_BACK, false);

        final WebView webView = new WebView(this);
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        setContentView(webView);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // These file-URL access settings exist only from API level 16.
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (URL_ABOUT_LEGAL.equalsIgnoreCase(url)) {
            final String refererString = "https://messenger.example";
            final String legalHtml = (new LegalHelper(this)).renderLegalHtml();
            // The base URL lets relative links in the generated HTML resolve. A null history URL
            // means no history entry is tied to it.
            webView.loadDataWithBaseURL(refererString, legalHtml, "text/html", "UTF-8", null);
        } else {
            // A missing URL extra falls back to a fixed default page.
            final String urlFinal = url != null ? url : "http://messenger.example";
            webView.loadUrl(urlFinal);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // show title
            if (title != null) {
                // A null title leaves whatever title the action bar already shows.
                getSupportActionBar().setTitle(title);
            }
            // show close icon instead of the up arrow when requested
            if (close) {
                // Only the icon changes. Pressing it still goes back.
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Home acts like the back key. All other items go to the base class.
            super.onBackPressed();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }
}
