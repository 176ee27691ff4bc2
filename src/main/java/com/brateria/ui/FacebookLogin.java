/*
 * Runs a Facebook login for a host activity as a chain of callbacks and turns it into an
 * FbLoginRequest holding the access token and the user's profile. logIn opens or reuses the active
 * Facebook session, makes sure the required read permissions are granted, then fetches the "me"
 * profile and passes it to okAction only when it contains an email. Recoverable failures go
 * through an error dialog whose retry restarts logIn from the beginning. User cancellations skip
 * the dialog and call errorAction directly. The host forwards onActivityResult and onPause so the
 * session and dialog follow its lifecycle.
 */
package com.brateria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brateria.model.FbLoginRequest;
import com.brateria.util.GsonUtils;
import com.brateria.util.TaggedLog;

import im.dasher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;

public class FacebookLogin {
    /**
     * Required permissions, checked before the profile request. FB_PERMS_OPT is only requested
     * when opening the session, and whether it was granted is never checked.
     */
    private static final List<String> FB_PERMS = Arrays.asList("public_profile", "email");
    private static final List<String> FB_PERMS_OPT = Arrays.asList("user_friends");

    private static final TaggedLog log = TaggedLog.of(FacebookLogin.class);
    private final Activity activity;

    /**
     * The dialog shown last, kept so onPause can cancel it.
     */
    private Dialog facebookDialog;

    public FacebookLogin(Activity activity) {
        this.activity = activity;
    }

    public void logIn(final Action1<FbLoginRequest> okAction,
                      final Action0 errorAction) {

        // Retry rebuilds the whole chain with the same callbacks, so the session, permission and
        // profile steps all run again.
        final Action0 retryAction = new Action0() {
            @Override
            public void call() {
                logIn(okAction, errorAction);
            }
        };

        final Action1<LoginError> errorDialogAction = new Action1<LoginError>() {
            @Override
            public void call(LoginError loginError) {
                // A null LoginError marks a user cancellation, which ends the login without a
                // dialog.
                if (loginError != null) {
                    showErrorDialog(loginError, retryAction, errorAction);
                } else {
                    errorAction.call();
                }
            }
        };

        final Action1<Session> requestMeAction = new Action1<Session>() {
            @Override
            public void call(Session session) {
                requestMe(session, okAction, errorDialogAction);
            }
        };

        final Action1<Session> requirePermsAction = new Action1<Session>() {
            @Override
            public void call(Session session) {
                requirePermsOrPrompt(session, requestMeAction, errorDialogAction);
            }
        };

        // The steps run in order (open session, check permissions, request profile), and each
        // passes the session to the next on success.
        doInSession(requirePermsAction, errorDialogAction);
    }

    public static void logOut() {
        // Clearing the token means the next logIn has to open a fresh session.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        // Returns true only when an active session consumed the result; the login UI reports back
        // through the host activity's results.
        return session != null && session.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Call from the host's onPause. It cancels any open error dialog, which ends the login as its
     * cancel does, so none stays attached to a paused activity.
     */
    public void onPause() {
        if (facebookDialog != null) {
            if (facebookDialog.isShowing()) facebookDialog.cancel();
            facebookDialog = null;
        }
    }

    // Without the required permissions the login request cannot be processed,
    // so the user is asked in a dialog to grant them.
    private void requirePermsOrPrompt(final Session session,
                                      final Action1<Session> okAction,
                                      final Action1<LoginError> errorAction) {


        if (isReqPermsGranted(session)) {
            okAction.call(session);
        } else {
            // request required permissions

            final String message = activity.getResources().getString(R.string.welcome_facebook_error_permission);

            // retry
            final Action0 requestReadPermissions = new Action0() {
                @Override
                public void call() {
                    // Waits for OPENED_TOKEN_UPDATED, which the permission request produces, and
                    // removes itself then so it acts once; other states are ignored.
                    session.addCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session changedSession, SessionState state, Exception exception) {
                            if (state == SessionState.OPENED_TOKEN_UPDATED) {
                                changedSession.removeCallback(this);

                                if (!isReqPermsGranted(changedSession)) {
                                    String message = activity.getResources().getString(
                                            R.string.welcome_facebook_error_permission);

                                    // If the user still declines, the same message comes back as a
                                    // retryable error, so the dialog's retry restarts logIn.
                                    errorAction.call(new LoginError(true, message, null));
                                } else {
                                    okAction.call(changedSession);
                                }
                            }
                        }
                    });

                    // display dialog to request the perms from the user
                    session.requestNewReadPermissions(
                            new Session.NewPermissionsRequest(activity, FB_PERMS));
                }

            };

            // cancel
            final Action0 cancel = new Action0() {
                @Override
                public void call() {
                    errorAction.call(null);
                }
            };

            // canRetry is true, so the dialog offers retry, which asks for the permissions, and
            // cancel, which ends the login silently through a null error.
            showErrorDialog(new LoginError(true, message, null), requestReadPermissions, cancel);
        }
    }

    private boolean isReqPermsGranted(Session session) {
        for (String perm : FB_PERMS) {
            if (!session.isPermissionGranted(perm)) {
                return false;
            }
        }
        return true;
    }

    private void doInSession(Action1<Session> okAction, Action1<LoginError> errorAction) {
        Session session = Session.getActiveSession();
        // A session that exists but is not open is replaced; an open one is used at once without a
        // status callback.
        if (session == null || !session.getState().isOpened()) {

            Session.StatusCallback onceWhenOpenedCb = onceWhenOpenedCb(okAction, errorAction);

            // With allowLoginUI true this may show Facebook's login screen; its outcome arrives
            // through onActivityResult and then the callback.
            session = Session.openActiveSession(activity, true, allPerms(), onceWhenOpenedCb);
            // statusLogger only logs and is never removed from the session.
            session.addCallback(statusLogger);

        } else {
            okAction.call(session);
        }
    }

    private List<String> allPerms() {
        // The HashSet drops duplicates between the two lists, so the order of the returned list is
        // not fixed.
        final Set<String> perms = new HashSet<>(FB_PERMS);
        perms.addAll(FB_PERMS_OPT);
        return new ArrayList<>(perms);
    }

    private Session.StatusCallback statusLogger = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Cancellations are logged at debug level and other exceptions as errors.
            if (exception == null || exception instanceof FacebookOperationCanceledException) {
                logDebug(state.name());
            } else {
                logError(state.name(), exception);
            }
        }
    };

    private Session.StatusCallback onceWhenOpenedCb(final Action1<Session> okAction, final Action1<LoginError> errorAction) {
        return new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Removes itself on the first failed or opened state so the next step is not
                // triggered twice. A cancelled login maps to a null error, which reaches
                // errorAction with no dialog.
                if (state == SessionState.CLOSED_LOGIN_FAILED) {
                    session.removeCallback(this);
                    errorAction.call(toLoginError(exception));
                } else if (session.isOpened()) {
                    session.removeCallback(this);
                    okAction.call(session);
                }
            }
        };
    }

    private RequestAsyncTask requestMe(final Session session,
                                       final Action1<FbLoginRequest> okAction,
                                       final Action1<LoginError> errorAction) {

        final Bundle params = new Bundle();
        // The Graph "me" request asks only for these fields, including a large profile picture.
        params.putString("fields", "id,email,first_name,last_name,picture.type(large)");

        return new Request(session, "me", params, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                final FacebookRequestError error = response.getError();
                if (error != null) {
                    switch (error.getCategory()) {
                        case AUTHENTICATION_RETRY:
                        case AUTHENTICATION_REOPEN_SESSION:
                            // do not restore this session!
                            session.closeAndClearTokenInformation();
                            break;
                        default:
                            break;
                    }
                    errorAction.call(toLoginError(error));
                } else {
                    final JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
                    logDebug("me response: " + innerJSONObject.toString());
                    // convert the profile to gson:
                    JsonObject gsonObj;
                    try {
                        // Converted to a Gson tree because FbLoginRequest holds a JsonObject; a
                        // conversion failure becomes a retryable error.
                        gsonObj = GsonUtils.orgJsonToGson(innerJSONObject);
                    } catch (JSONException e) {
                        logError("error parsing me response: " + innerJSONObject.toString(), e);
                        errorAction.call(toLoginError(e));
                        return;
                    }

                    // A missing or JSON-null email produces a non-retryable error, so the dialog
                    // shows only OK, and closing it ends the login through errorAction.
                    if (hasEmail(gsonObj)) {
                        // we have an email, proceed.
                        okAction.call(new FbLoginRequest(session.getAccessToken(), gsonObj));
                    } else {

                        final String emailMessage = activity.getResources().getString(R.string.welcome_facebook_error_email_required);
                        final LoginError emailRequired = new LoginError(false, emailMessage, null);
                        errorAction.call(emailRequired);
                    }
                }
            }
        }).executeAsync();
    }

    private boolean hasEmail(JsonObject jo) {
        JsonElement emE = jo.get("email");
        return emE != null && !emE.isJsonNull();
    }

    /**
     * Title and message fall back to defaults when the error lacks them. Retryable errors get
     * Retry and Cancel buttons, others a single OK. Any button other than Retry, and cancelling
     * the dialog, for example with Back, calls cancel. While the activity is finishing, no dialog
     * is shown.
     */
    private void showErrorDialog(LoginError error, final Action0 retry, final Action0 cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    retry.call();
                    // Retry runs before dismiss, while the other buttons dismiss first; dismiss
                    // does not fire the cancel listener, so cancel runs once.
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    cancel.call();
                }
            }
        };

        builder.setTitle(R.string.welcome_facebook_error_dialog_title);
        if (error.title != null) builder.setTitle(error.title);

        builder.setMessage(R.string.welcome_facebook_error_server);
        if (error.message != null) builder.setMessage(error.message);

        if (error.canRetry) {
            builder.setPositiveButton(R.string.welcome_facebook_error_dialog_retry_button, listener)
                    .setNegativeButton(R.string.welcome_facebook_error_dialog_cancel_button, listener);
        } else {
            builder.setNeutralButton(R.string.welcome_facebook_error_dialog_ok_button, listener);
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel.call();
            }
        });

        if (!activity.isFinishing()) {
            facebookDialog = builder.create();
            facebookDialog.show();
        }
    }

    private LoginError toLoginError(FacebookRequestError error) {
        // Transient errors and errors that need a reopened session allow retry; the dialog then
        // uses Facebook's user-facing message and title.
        boolean canRetry = error.getErrorIsTransient() ||
                error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION;

        return new LoginError(canRetry, error.getErrorUserMessage(), error.getErrorUserTitle());
    }

    private LoginError toLoginError(Exception error) {
        // A user cancellation maps to null so it bypasses the dialog. Other exceptions become
        // retryable errors with no message, so the default server text is shown.
        return error instanceof FacebookOperationCanceledException ? null : new LoginError(error);
    }

    private void logDebug(String message) {
        log.d(message);
    }

    private void logError(String message, Throwable throwable) {
        log.e(message, throwable);
    }

    // convey the relevant details of an error
    static class LoginError {
        /**
         * These defaults apply to the throwable constructor: retryable, with no message or title.
         */
        boolean canRetry = true;
        String message = null;
        String title = null;
        Throwable cause = null;

        LoginError(Throwable cause) {
            this.cause = cause;
        }

        LoginError(boolean canRetry, String message, String title) {
            this.canRetry = canRetry;
            this.message = message;
            this.title = title;
        }
    }
}
