/*
 * Shows a web authorization page in a full-screen overlay and turns the redirect it produces into
 * a server call that completes account linking. linkVenmo adds a redirect_uri to the configured
 * auth URL, installs a WebViewClient that catches navigation to that redirect, loads the page
 * while the overlay is hidden, and asks for consent in a dialog before revealing it. A code in the
 * redirect is sent through the client built in onActivityCreated: a 3xx answer closes the overlay
 * and runs the caller's callback, and anything else goes to linkVenmoError. rootView visibility is
 * the shared state: GONE when idle, INVISIBLE while consent is pending, VISIBLE while linking.
 * linkVenmo needs onCreateView and onActivityCreated to have run first.
 */
package com.brateria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.brateria.DasherApplication;
import com.brateria.net.ClientFactory;
import com.brateria.net.VenmoAuthClient;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.Log;
import com.brateria.util.LogUtils;
import com.brateria.util.StringUtils;

import im.dasher.R;

import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * 'fragment' showing 'venmo linking' UI
 */
public class VenmoLinkFragment extends Fragment {

    private static final String TAG = VenmoLinkFragment.class.getSimpleName();

    /**
     * Performs the code exchange. It is built in onActivityCreated, so it is null until that
     * callback runs.
     */
    private VenmoAuthClient venmoAuthClient = null;
    private WebView webView_body = null;
    private ImageButton imageButton_close = null;
    private ProgressBar progressBar_loading = null;
    private View rootView = null;
    /**
     * These three dialog fields let onPause dismiss whatever is open, and let a new dialog replace
     * an older one instead of stacking on it.
     */
    private Dialog errorDialog = null;
    private Dialog linkDialog = null;
    private Dialog progressDialog = null;
    /**
     * Kept so that onDestroyView can unsubscribe, which stops the response callbacks from touching
     * views that have been torn down.
     */
    private Subscription linkSubscription = null;

    public VenmoLinkFragment() { }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // The application's stored login response must already exist at this point, or this call
        // chain fails.
        String authToken = DasherApplication.app(getActivity()).loginResponse().getAuthToken();
        ClientFactory clientFactory = new ClientFactory(authToken, activity);
        venmoAuthClient = clientFactory.makeClient(VenmoAuthClient.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_venmo_link, container);
        // Stays GONE until linkVenmo makes it INVISIBLE and then, after consent, VISIBLE.
        rootView.setVisibility(View.GONE);
        webView_body = findViewById(rootView, R.id.venmolink_webView_body);
        imageButton_close = findViewById(rootView, R.id.venmolink_imageButton_close);
        progressBar_loading = findViewById(rootView, R.id.venmolink_progressBar_loading);

        // The close button takes the same exit as a user denial or a finished link.
        imageButton_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        return rootView;
    }

    /**
     * Each dismiss helper also nulls its field. The pending request is not cancelled here and
     * keeps running until onDestroyView.
     */
    @Override
    public void onPause() {
        dismissErrorDialog();
        dismissLinkDialog();
        dismissProgressDialog();

        super.onPause();
    }

    /**
     * Accepts null, so dismissing a dialog that was never shown, or dismissing one twice, does
     * nothing.
     */
    private void dismissDialog(final Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    private void dismissErrorDialog() {
        dismissDialog(errorDialog);
        errorDialog = null;
    }
    private void dismissLinkDialog() {
        dismissDialog(linkDialog);
        linkDialog = null;
    }
    private void dismissProgressDialog() {
        dismissDialog(progressDialog);
        progressDialog = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unsubscribing first drops any in-flight response before the view references below are
        // cleared.
        if (linkSubscription != null) {
            linkSubscription.unsubscribe();
            linkSubscription = null;
        }

        if (webView_body != null) {
            webView_body.destroy();
        }

        // finish and linkVenmo dereference webView_body, so neither may run after this.
        webView_body = null;
        imageButton_close = null;
        progressBar_loading = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void linkVenmo(final Action0 onLinked) {
        final Activity activity = getActivity();
        final String venmoCallbackUrl = ServerUrlPersistence.getEnvStringRes("venmo.callback_url", activity);
        final String venmoAuthUrl = ServerUrlPersistence.getEnvStringRes("venmo.auth_url", activity);
        // An auth URL that already has a query keeps it, and redirect_uri is appended as one more
        // encoded parameter.
        final Uri.Builder venmoAuthUrlBuilder = Uri.parse(venmoAuthUrl)
                .buildUpon()
                .appendQueryParameter("redirect_uri", venmoCallbackUrl);
        final Uri venmoAuthUrlQualified = venmoAuthUrlBuilder.build();

        // hide linking interface until we have accepted user consent
        rootView.setVisibility(View.INVISIBLE);

        // load url in webview, and intercept callback url to start rest request
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // This is a prefix test, so any URL that starts with the callback string counts as
                // the redirect, query included. Such URLs are never loaded in the WebView.
                if (url.startsWith(venmoCallbackUrl)) {
                    debug("venmo callback '"  + venmoCallbackUrl + "'");
                    final Uri venmoCallbackUriQualified = Uri.parse(url);
                    final String code = venmoCallbackUriQualified.getQueryParameter("code");
                    final String error = venmoCallbackUriQualified.getQueryParameter("error");

                    // When both code and error are present, the code wins.
                    if (!StringUtils.isEmpty(code)) {
                        // have code, so pass it on to the server while showing an indeterminate progress dialog
                        dismissProgressDialog();
                        final ProgressDialog pd = new ProgressDialog(activity);
                        pd.setTitle(R.string.venmo_link_dialog_title);
                        pd.setIndeterminate(true);
                        debug("venmo repeating callback '"  + code + "'");
                        final Action1<Response>action = new Action1<Response>() {
                            @Override
                            public void call(final Response response) {
                                // The spinner closes before either outcome, so it never lingers
                                // after a response.
                                pd.cancel();
                                debug("venmo repeated callback response: " + LogUtils.retrofitResponseToString(response));
                                // check for a redirect, which server will return if everything is ok
                                if (response.getStatus() >= 300 && response.getStatus() < 400) {
                                    // scan the Headers looking for Location
                                    String redirectLocation = null;
                                    // Header names are compared in lowercase with Locale.US, so
                                    // "Location" and "LOCATION" both match on every device locale.
                                    // The value is only logged.
                                    for (final Header header: response.getHeaders()) {
                                        final String headerName = header.getName();
                                        if (headerName != null && "location".equals(headerName.toLowerCase(Locale.US))) {
                                            redirectLocation = header.getValue();
                                            break;
                                        }
                                    }
                                    debug("venmo repeated callback redirect Location: " + redirectLocation);
                                    // finish runs before onLinked, so the overlay is already gone
                                    // and the action bar is back when the caller reacts.
                                    finish();
                                    onLinked.call();
                                } else {
                                    // Any status outside 300 to 399, including 2xx, counts as
                                    // failure and shows the generic message.
                                    linkVenmoError(null);
                                }
                            }
                        };
                        // Results are observed on the main thread because both callbacks touch
                        // dialogs and views.
                        linkSubscription = venmoAuthClient.linkVenmo(code)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        action,
                                        new Action1<Throwable>() {
                                            @Override
                                            public void call(final Throwable error) {
                                                // Any RetrofitError that carries a response,
                                                // whatever its status, is routed through action, so
                                                // a 3xx still succeeds and other statuses fail
                                                // there. Errors without a response, such as network
                                                // failures, take the else branch.
                                                if (error instanceof RetrofitError
                                                        && ((RetrofitError)error).getResponse() != null) {
                                                    // the expected redirect arrives as an error,
                                                    // so handle its response like a regular one
                                                    action.call(((RetrofitError)error).getResponse());
                                                } else {
                                                    pd.cancel();
                                                    LogUtils.logErrorAction(TAG, "venmo error repeating callback: " + code)
                                                            .call(error);
                                                    linkVenmoError(null);
                                                }
                                            }
                                        }
                                );


                        // Stored before show so that onPause can dismiss it.
                        progressDialog = pd;
                        pd.show();
                    } else {
                        // something went wrong, let's deal
                        debug("venmo callback no code: " + error);
                        // For example, "User denied application access" matches and closes the
                        // overlay silently. Any other non-null text becomes the dialog message,
                        // and a null error falls back to the generic message in linkVenmoError.
                        if (error != null && error.matches("^.*[Uu]ser.*[Dd]enied.*[Aa]pplication.*$")) {
                            // ok, not really an error
                            // user saw consent form and cancelled
                            finish();
                        } else {
                            linkVenmoError(error);
                        }
                    }
                } else {
                    debug("loadUrl(" + url + ")");
                    // Other URLs load in this same WebView rather than leaving the app. Returning
                    // true below always skips the WebView's default handling.
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // The loading bar is visible from page start until onPageFinished hides it.
                progressBar_loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                progressBar_loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // WebView errors are only logged. The overlay stays open.
                logError("webView error " + errorCode + ": " + description + " (" + failingUrl + ")", null);
            }

            @Override
            public void onLoadResource(final WebView view, final String url) {
                super.onLoadResource(view, url);
                debug("onLoadResource '" + url + "'");
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The SSL problem is logged after the default handling.
                logError("onRecvdSslError " + error.getPrimaryError() + "  " + error.getCertificate(), null);
            }
        };
        webView_body.setWebViewClient(webViewClient);

        final WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Forwards page JavaScript console output, with its level and source position, to
                // the debug log.
                debug("jsconsole " +
                        consoleMessage.messageLevel().name() + " " +
                        consoleMessage.message() + " [" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "]");
                return super.onConsoleMessage(consoleMessage);
            }
        };
        webView_body.setWebChromeClient(webChromeClient);

        final WebSettings webSettings = webView_body.getSettings();
        // File access is turned off while JavaScript is enabled below for the auth page.
        webSettings.setAllowFileAccess(false);
        // must enable javascript
        webSettings.setJavaScriptEnabled(true);

        // The page loads while the overlay is still INVISIBLE, so it can be ready by the time
        // consent is given.
        webView_body.loadUrl(venmoAuthUrlQualified.toString());

        // prompt user for permission to link
        dismissLinkDialog();
        // The positive button hides the action bar, shows the overlay and moves focus into the
        // WebView. The negative button only cancels the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.venmo_link_dialog_title);
        builder.setMessage(R.string.venmo_link_dialog_body);
        builder.setPositiveButton(R.string.venmo_link_dialog_link_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // hide the action bar while the linking ui is shown
                final ActionBar actionBar = ((ActivityCompat)activity).getSupportActionBar();
                // Some activities have no support action bar, so a null one is skipped.
                if (actionBar != null) {
                    actionBar.hide();
                }

                // show linking ui
                rootView.setVisibility(View.VISIBLE);

                dialog.dismiss();

                // force focus away from some other view and into webview
                final View focusChild = activity.getCurrentFocus();
                // Clearing focus and hiding the soft keyboard lets typing go to the web page's
                // fields.
                if (focusChild != null) {
                    focusChild.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusChild.getWindowToken(), 0);
                }
                webView_body.requestFocus();
            }
        });
        builder.setNegativeButton(R.string.venmo_link_dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The overlay stays INVISIBLE and the page stays loaded, so isActive still reports
                // false.
                dialog.cancel();
            }
        });
        linkDialog = builder.create();
        linkDialog.show();
    }


    /**
     * Hides the overlay and shows errorMessage, or a generic string when it is null or empty. The
     * OK button cancels the dialog, and every cancel, including the back key, runs finish to reset
     * the WebView and restore the action bar.
     */
    private void linkVenmoError(final String errorMessage) {
        // hide linking interface
        rootView.setVisibility(View.GONE);

        String messageString = errorMessage;
        if (StringUtils.isEmpty(errorMessage)) {
            messageString = getString(R.string.venmo_link_dialog_error);
        }

        dismissErrorDialog();
        final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
        errorBuilder.setTitle(R.string.venmo_link_dialog_title);
        errorBuilder.setMessage(messageString);
        errorBuilder.setNegativeButton(R.string.venmo_link_dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        errorBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });
        errorDialog = errorBuilder.create();
        errorDialog.show();
    }

    /**
     * Only VISIBLE counts as active, so the INVISIBLE consent stage reports false.
     */
    public boolean isActive() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the overlay, blanks the WebView and shows the action bar again. It can be called
     * repeatedly.
     */
    public void finish() {
        rootView.setVisibility(View.GONE);
        // stop loading in background
        webView_body.loadUrl("about:blank");
        // show ActionBar again
        final ActionBar actionBar = ((ActivityCompat)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * The cast is unchecked, so a wrong V makes the ClassCastException appear at the caller's
     * assignment.
     */
    private <V> V findViewById(final View view, final int id) { return (V)view.findViewById(id); }

    private static void debug(final String string) { Log.d(TAG, string); }
    private static void logError(final String string, final Throwable throwable) { Log.e(TAG, string, throwable); }
}
