/*
 * Drives a Facebook sign-in to Dasher and reports the outcome to the host activity through
 * Callbacks. FacebookLogin first produces an FbLoginRequest, which is sent through the host's
 * AuthClient; the server's answer is observed on the main thread and handled by loginOkAction or
 * loginErrorAction. If the server rejects the request with a phone "required" error,
 * FacebookCompleteActivity is started with the stored request and phone. Its result comes back
 * through onActivityResult and goes through the same success handler. The host must forward
 * onActivityResult and onPause here, and must call doFacebookLogin first so that phone and
 * lastFbLoginRequest are set.
 */
package com.brateria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.model.ErrorResponse;
import com.brateria.model.FbLoginRequest;
import com.brateria.model.LoginResponse;
import com.brateria.net.AuthClient;
import com.brateria.util.GsonUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.TaggedLog;

import im.dasher.R;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class FacebookLoginHelper {

    /**
     * Implemented by the host activity itself: the constructor casts the activity to this type, so
     * an activity that does not implement it fails with ClassCastException.
     */
    interface Callbacks {
        /**
         * Called after this helper successfully logged in to Dasher.
         *
         * @param isNewAccount return true if a new Dasher account was created
         */
        void onFacebookLoginSuccess(boolean isNewAccount);

        /**
         * Called after this helper didn't get a Dasher auth token or aborted the login
         */
        void onFacebookLoginCancel();

        AuthClient getAuthClient();
    }

    /**
     * Marks results from FacebookCompleteActivity; onActivityResult checks it only after
     * FacebookLogin has declined the result.
     */
    private final static int REQUEST_CODE_COMPLETE_FB = 8359;

    private static final TaggedLog log =
            TaggedLog.of(FacebookLoginHelper.class);

    private Activity activity;
    private FacebookLogin facebookLogin;
    private Callbacks cb;
    /**
     * Kept from doFacebookLogin so it can be passed to FacebookCompleteActivity when the server
     * asks for a phone.
     */
    private String phone;

    public FacebookLoginHelper(Activity activity) {
        facebookLogin = new FacebookLogin(activity);
        this.activity = activity;
        this.cb = (Callbacks) activity;
    }

    /**
     * The 401 error dialog, held so onPause can dismiss it; null while none is showing.
     */
    private Dialog facebookErrorDialog = null;

    public void onPause() {
        if (facebookErrorDialog != null) {
            facebookErrorDialog.dismiss();
            facebookErrorDialog = null;
        }
        facebookLogin.onPause();
    }

    /**
     * @return true if the result was handled.
     */
    public boolean onActivityResult(int req, int res, Intent data) {
        // FacebookLogin gets the first chance at every result; only when it returns false is the
        // completion request code checked.
        if (facebookLogin.onActivityResult(req, res, data)) {
            return true;
        }
        // Any other result code under this request code is still reported as handled, but no
        // callback fires.
        if (req == REQUEST_CODE_COMPLETE_FB) {
            if (res == Activity.RESULT_CANCELED) {
                cb.onFacebookLoginCancel();
            } else if (res == Activity.RESULT_OK) {
                try {
                    // The completion activity returns the server's LoginResponse as JSON in an
                    // extra; feeding it to loginOkAction ends this path the same way as a direct
                    // login, and any failure while reading or parsing it is reported as a cancel.
                    LoginResponse response = GsonUtils.uniqueInstance().fromJson(
                            data.getStringExtra(FacebookCompleteActivity.EXTRA_LOGIN_RESPONSE),
                            LoginResponse.class);
                    loginOkAction.call(response);
                } catch (Exception e) {
                    fbLoginErrorAction.call();
                    log.e("Error parsing the loginResponse from FacebookCompleteActivity", e);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the Facebook login process and notifies
     * {@link com.brateria.ui.FacebookLoginHelper.Callbacks} on success.
     *
     * @param phone the phone number of the user
     */
    public void doFacebookLogin(String phone) {
        this.phone = phone;
        // The outcome arrives asynchronously through the two actions; this method returns before
        // any callback fires.
        facebookLogin.logIn(fbLoginOkAction, fbLoginErrorAction);
    }

    /**
     * Kept so the same request can be handed to FacebookCompleteActivity if the server requires a
     * phone number.
     */
    private FbLoginRequest lastFbLoginRequest = null;

    private Action1<FbLoginRequest> fbLoginOkAction = new Action1<FbLoginRequest>() {
        @Override
        public void call(FbLoginRequest request) {
            lastFbLoginRequest = request;
            log.d("fbLogin.dasher start");
            // Observing on the main thread lets the handlers start activities, show dialogs and
            // call the host safely from the UI thread.
            cb.getAuthClient().fbLogin(true, request)
                    .observeOn(AndroidSchedulers.mainThread()) // always schedule calls on main thread
                    .subscribe(loginOkAction, loginErrorAction);
        }
    };

    private Action0 fbLoginErrorAction = new Action0() {
        @Override
        public void call() {
            cb.onFacebookLoginCancel();
        }
    };

    private Action1<LoginResponse> loginOkAction = new Action1<LoginResponse>() {
        @Override
        public void call(LoginResponse res) {
            String authToken = res.getAuthToken();
            // Both the success flag and a non-null token are required; the host is told it is a
            // new account only when getCreated() is non-null.
            if (res.getSuccess() && authToken != null) {
                // setup credentials for future API requests
                DasherApplication.app(activity).completeLogin(res);
                log.d("fbLogin.dasher ok");
                cb.onFacebookLoginSuccess(res.getCreated() != null);
            } else {
                log.e("fbLogin.dasher missing dasher auth token", null);
                cb.onFacebookLoginCancel();
            }
        }
    };

    private Action1<Throwable> loginErrorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable error) {
            if (error instanceof RetrofitError) {
                RetrofitError retrofitError = (RetrofitError) error;
                // This path returns without a cancel callback or error log; the flow resumes in
                // onActivityResult with REQUEST_CODE_COMPLETE_FB.
                if (isErrorDueToRequiredPhone(retrofitError)) {
                    activity.startActivityForResult(FacebookCompleteActivity.startIntent(activity, lastFbLoginRequest, phone), REQUEST_CODE_COMPLETE_FB);
                    return;
                } else {
                    cb.onFacebookLoginCancel();
                    // On 401 the Facebook session is logged out and a dialog is shown, then the
                    // method returns before the generic error log that other failures reach.
                    if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 401) {
                        FacebookLogin.logOut();
                        facebookErrorDialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.welcome_facebook_error_dialog_title)
                                .setMessage(R.string.welcome_facebook_error_server)
                                .setNeutralButton(R.string.welcome_facebook_error_dialog_ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                })
                                .create();
                        facebookErrorDialog.show();
                        return;
                    }
                }
            } else {
                cb.onFacebookLoginCancel();
            }
            log.e("fbLogin.dasher http client error: " + LogUtils.throwableToString(error), error);
        }
    };

    /**
     * True only when the body parses as ErrorResponse whose errors value is a JSON object holding
     * a "phone" array with the string "required", e.g. {"phone":["required"]}. Any exception, such
     * as a missing body or null error, is logged and yields false.
     */
    private boolean isErrorDueToRequiredPhone(RetrofitError error) {
        try {
            ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
            JsonElement errors = errorResponse.getError().getErrors();
            if (errors != null && errors.isJsonObject()) {
                JsonObject errorsObject = errors.getAsJsonObject();
                if (errorsObject.has("phone")) {
                    JsonElement phoneElement = errorsObject.get("phone");
                    if (phoneElement.isJsonArray()) {
                        JsonArray phoneArray = phoneElement.getAsJsonArray();
                        for (int i = 0; i < phoneArray.size(); i++) {
                            // Non-primitive array entries are skipped, so only string or primitive
                            // elements can match.
                            if (phoneArray.get(i).isJsonPrimitive() && "required".equals(phoneArray.get(i).getAsString())) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.e("Error processing the error " + error, ex);
        }
        return false;
    }
}
