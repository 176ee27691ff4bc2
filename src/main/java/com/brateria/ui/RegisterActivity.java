/*
 * Drives a two-step sign-up: a first panel takes first and last name plus an optional profile
 * image, and a second takes email, phone and password, with a Facebook button on the first panel
 * as another path. The inner Views helper slides between the panels and records which one is
 * showing, and back and home step from the second panel to the first. doRegister validates locally
 * and calls the auth client's register, and a response carrying a uuid triggers a login with the
 * same credentials. A good login completes app login, queues the picked avatar, may upload
 * contacts and hands off to WelcomeActivity. Server 400 errors are mapped onto fields by coloring
 * them gold and focusing them, edits turn fields back to purple, and the held register and login
 * subscriptions are cancelled on finish and destroy.
 */
package com.brateria.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.brateria.model.ErrorResponse;
import com.brateria.model.LoginResponse;
import com.brateria.model.RegisterResponse;
import com.brateria.model.SystemMessage;
import com.brateria.model.pending.PendingAvatarUpdate;
import com.brateria.net.AuthClient;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.img.PickImageDialogFragment;
import com.brateria.ui.img.PickImageSource;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.ErrorResponseHelper;
import com.brateria.ui.util.PhoneNumberFormattingTextWatcher;
import com.brateria.ui.util.ServerUrlMenuHelper;
import com.brateria.util.IoUtils;
import com.brateria.util.PermissionUtils;
import com.brateria.util.PhoneNumberUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;
import com.brateria.util.ga.GaEvent;
import com.brateria.util.ga.GaScreenNameProvider;

import im.dasher.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Subscription;
import rx.functions.Action1;

import static com.brateria.net.ClientFactory.makeAuthClient;
import static com.brateria.ui.util.ErrorResponseHelper.errResId;
import static com.brateria.ui.util.ErrorResponseHelper.errorMappings;
import static com.brateria.ui.util.SystemMessageUtils.getSystemMessage;
import static com.brateria.ui.util.SystemMessageUtils.showSystemMessage;
import static com.brateria.util.ApplicationUtils.isPublicBuild;
import static com.brateria.util.LogUtils.logErrorAction;
import static com.brateria.util.LogUtils.logOkAction;
import static com.brateria.util.LogUtils.retrofitErrorToString;
import static com.brateria.util.PhoneNumberUtils.formatPhoneForUi;
import static com.brateria.util.StringUtils.fakeEmail;
import static com.brateria.util.StringUtils.fakeFirstName;
import static com.brateria.util.StringUtils.fakeLastName;
import static com.brateria.util.StringUtils.random2Digit;
import static com.brateria.util.StringUtils.validFakePhone;
import static com.brateria.util.ValidationUtils.isValidEmail;
import static com.brateria.util.ValidationUtils.isValidPhone;
import static com.brateria.util.ViewUtils.focusAndSelect;
import static retrofit.RetrofitError.Kind.NETWORK;
import static rx.android.schedulers.AndroidSchedulers.mainThread;

/*
 * On registration screen 0, Name/Profile Image Screen, we log you into
 * Facebook if you tap on that button.
 */

public class RegisterActivity extends ActivityCompat implements FacebookLoginHelper.Callbacks,
        SystemMessageDialogFragment.OnExitClickedListener,
        PickImageDialogFragment.PickImageListener,
        GaScreenNameProvider {

    /**
     * Intent extra key; withPhone stores a number under it, and onCreate reads it back to fill and
     * hide the phone field.
     */
    private static final String EXTRA_PHONE = "phone";

    private static final TaggedLog log = TaggedLog.of(RegisterActivity.class);

    /**
     * Built in every onResume by makeAuthClient and used by doRegister, doLogin and getAuthClient,
     * so it is null until the first resume.
     */
    private AuthClient authClient = null;
    /**
     * Panel switcher; it and the helpers below are created in onCreate only when the activity is
     * not already finishing, and the callbacks assume that setup ran.
     */
    private Views views = null;
    private NameProfile nameProfile = null;
    private EmailPhonePassword emailPhonePassword = null;
    private FacebookLoginHelper fbHelper = null;
    /**
     * Image chosen through the picker; when non-null at a successful login, it is queued as a
     * pending avatar update.
     */
    private LocalImageSource profileImage = null;
    /**
     * Created only on non-public builds; onOptionsItemSelected compares items against it by
     * identity, so while it is null no item matches.
     */
    private MenuItem menuItem_prefill = null;
    private PickImageDialogFragment pickImageDialogFragment = null;
    private InputMethodManager imm = null;
    private PhoneNumberUtils phoneNumberUtils = null;
    private ServerUrlMenuHelper serverUrlMenuHelper = null;
    /**
     * Placeholders until onCreate reads the resource colors; gold marks a field with an error and
     * light purple is the normal color that edits restore.
     */
    private int colorGoldText = -1;
    private int colorLightPurpleText = -1;
    /**
     * Kept so cancelRequests can unsubscribe a pending register or login call when the activity
     * finishes or is destroyed.
     */
    private Subscription subRegister = null;
    private Subscription subLogin = null;

    /**
     * One listener shared by the clickable views wired in onCreate; the Facebook button goes to
     * doFacebookLogin and every other id falls through to the public doClick(View), which
     * dispatches by id a second time.
     */
    private final OnClickListener doClick = new OnClickListener() {
        @Override public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.register_button_facebook:
                    doFacebookLogin(view);
                    break;

                default:
                    doClick(view);
                    break;
            }
        }
    };

    /*
     * This register Observable will emit a RegisterResponse if successful.
     */
    private final Action1<Throwable> onRegisterErrorAction = new Action1<Throwable>() {
        // Error path of the register call. Progress is cleared first so the form can be edited
        // again. Retrofit errors that are not network failures get the generic server text,
        // refined from the JSON body for HTTP 400; anything else shows the network text.
        @Override public void call(final Throwable error) {
            final EmailPhonePassword.Views views = emailPhonePassword.views;
            views.setInProgress(false);

            if (IoUtils.isNonNetworkRetrofitError(error)) {
                final RetrofitError retrofitError = (RetrofitError) error;
                String errorMessage = getString(R.string.register_error_server);

                // Only a 400 is parsed for structured errors; other statuses keep the generic
                // server message set above.
                if (IoUtils.retrofitHttpStatus(retrofitError) == 400) {
                    try {
                        final JsonObject body = IoUtils.retrofitHttpBodyJson(retrofitError);

                        SystemMessage systemMessage = getSystemMessage(body);
                        // The manager may return null for the parsed message, and then the
                        // per-field errors are processed instead.
                        systemMessage = app().deps().systemMessageManager()
                            .checkSystemMessage(systemMessage);

                        if (systemMessage != null) {
                            // a system message, if any, is shown instead of the field errors
                            showSystemMessage(RegisterActivity.this, systemMessage);
                            errorMessage = systemMessage.getText();
                        } else {
                            // Returns null when only name fields failed, in which case the
                            // setError below hides the second panel's error line.
                            errorMessage = processErrors(views, body);
                        }

                    } catch (final Exception e2) {
                        // Any failure while parsing is logged and leaves the generic server
                        // message in place.
                        logErrorAction(log.tag, "error parsing server response").call(e2);
                    }
                }

                // This message lands on the second panel even when processErrors has already
                // switched back to the name panel.
                views.setError(errorMessage);
            } else {
                logErrorAction(log.tag, "http client error").call(error);
                views.setError(getString(R.string.register_error_network));
            }
        }

        // Maps the body's error.errors object field by field through ErrorResponseHelper, focusing
        // and coloring each matching field. Checks run password, then phone, then email, and each
        // match overwrites errorMessage, so the last one wins: with both phone and email errors,
        // the email text is returned and the email field ends up focused. Name errors go to the
        // first panel's error line instead and also slide back to that panel.
        private String processErrors(final EmailPhonePassword.Views views, JsonObject jsonObject) {
            final ErrorResponseHelper h = new ErrorResponseHelper(RegisterActivity.this,
                    R.string.register_error_invalid);

            // If either nested key is missing, the following lookup throws and the caller's catch
            // keeps the generic server message.
            jsonObject = jsonObject.getAsJsonObject("error");
            jsonObject = jsonObject.getAsJsonObject("errors");

            String errorMessage = null;

            // any errors with "password" ?
            final String password = h.fieldError(jsonObject.getAsJsonArray("password"), R.string.register_password_field,
                errorMappings(
                    errResId("required", R.string.register_error_required),
                    errResId("minLength", R.string.register_password_error_min_length, "6")));

            if (password != null) {
                focusAndSelect(views.editTextPassword, true);
                views.editTextPassword.setTextColor(colorGoldText);
                errorMessage = password;
            }

            // any errors with "phone" ?
            final String examplePhone = phoneNumberUtils.exampleMobileNumber();
            final String phone = h.fieldError(jsonObject.getAsJsonArray("phone"), R.string.register_phone_field,
                errorMappings(
                    errResId("required", R.string.register_error_required),
                    errResId("phone", R.string.register_phone_error_invalid, PhoneNumberUtils.formatPhoneForUi(examplePhone)),
                    errResId("unique", R.string.register_phone_error_unique)));

            if (phone != null) {
                focusAndSelect(views.editTextPhone, true);
                views.editTextPhone.setTextColor(colorGoldText);
                errorMessage = phone;
            }

            // any errors with "email" ?
            final String email = h.fieldError(jsonObject.getAsJsonArray("email"), R.string.register_email_field,
                errorMappings(
                    errResId("required", R.string.register_error_required),
                    errResId("email", R.string.register_email_error_invalid),
                    errResId("unique", R.string.register_email_error_unique)));

            if (email != null) {
                focusAndSelect(views.editTextEmail, true);
                views.editTextEmail.setTextColor(colorGoldText);
                errorMessage = email;
            }

            // any errors with "first_name" or "last_name" ?
            final String firstName = h.fieldError(jsonObject.getAsJsonArray("first_name"), R.string.register_first_name_field,
                errorMappings(
                    errResId("required", R.string.register_error_required)));

            if (firstName != null) {
                focusAndSelect(nameProfile.views.editTextFirstName, true);
                nameProfile.views.editTextFirstName.setTextColor(colorGoldText);
            }

            final String lastName = h.fieldError(jsonObject.getAsJsonArray("last_name"), R.string.register_last_name_field,
                errorMappings(
                    errResId("required", R.string.register_error_required)));

            if (lastName != null) {
                focusAndSelect(nameProfile.views.editTextLastName, true);
                nameProfile.views.editTextLastName.setTextColor(colorGoldText);
            }

            // prioritize name over email, phone, password errors
            if (firstName != null || lastName != null) {
                // The first-name message takes precedence over the last-name one, and
                // setMode(false) slides back so the user can see it.
                nameProfile.views.setError(firstName != null ? firstName : lastName);
                RegisterActivity.this.views.setMode(false);
            }

            return errorMessage;
        }
    };

    /*
     * This login Observable will emit a LoginResponse if successful.
     */
    private final Action1<LoginResponse> onLoginOkAction = new Action1<LoginResponse>() {
        @Override public void call(final LoginResponse response) {
            // Success needs both the success flag and a non-null auth token; otherwise progress is
            // cleared and the generic server message is shown.
            if (response.getSuccess() && response.getAuthToken() != null) {
                app().completeLogin(response);

                // If the user picked an image, kick off an upload and just ignore when it finishes.
                if (profileImage != null) {
                    app().deps().requestQueue().enqueue(new PendingAvatarUpdate(profileImage));
                }

                // Contacts are uploaded only when READ_CONTACTS is already granted. Nothing is
                // requested here, and the outcome is only logged.
                if (PermissionUtils.checkPermission(RegisterActivity.this, Manifest.permission.READ_CONTACTS)) {
                    app().deps().contactManager().upload().subscribe(
                            logOkAction(log.tag, "contacts upload ok"),
                            logErrorAction(log.tag, "contacts upload error"));
                }

                // Passes true, the same flag onFacebookLoginSuccess passes when the Facebook
                // account already existed.
                WelcomeActivity.finishSuccess(RegisterActivity.this, true);
            } else {
                emailPhonePassword.views.setInProgress(false);
                emailPhonePassword.views.setError(getString(R.string.register_error_server));
            }
        }
    };

    /**
     * Error path of the login that follows a registration. Unlike register errors, a 400 shows the
     * server's own message from the ErrorResponse body rather than mapping it onto fields.
     */
    private final Action1<Throwable> onLoginErrorAction = new Action1<Throwable>() {
        @Override public void call(final Throwable error) {
            emailPhonePassword.views.setInProgress(false);

            // Same split as for register: Retrofit errors other than NETWORK count as server-side,
            // and everything else is reported as a network problem.
            if (error instanceof RetrofitError &&
                    ((RetrofitError) error).getKind() != NETWORK) {

                final RetrofitError retrofitError = (RetrofitError) error;
                String errorMessage = getString(R.string.register_error_server);

                if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 400) {
                    try {
                        final ErrorResponse restError = (ErrorResponse) retrofitError.getBodyAs(
                                ErrorResponse.class);
                        errorMessage = restError.getError().getMsg();
                    } catch (final Throwable t) {
                        // If the body does not parse as an ErrorResponse, the failure is logged
                        // with the Retrofit details and the generic server message stays.
                        log.e("login: http client error: " + retrofitErrorToString(retrofitError), error);
                    }
                }

                emailPhonePassword.views.setError(errorMessage);
            } else {
                log.e("login: http client error", error);
                emailPhonePassword.views.setError(getString(R.string.register_error_network));
            }
        }
    };

    /**
     * An editor action with IME_NULL on the last-name field, as sent when Enter is pressed, acts
     * like the name panel's next button; returning true consumes it.
     */
    private final TextView.OnEditorActionListener editorActionToRegister1 = new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_NULL) {
                doRegister0();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * The same on the password field, where it submits the form through doRegister.
     */
    private final TextView.OnEditorActionListener editorActionRegister = new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_NULL) {
                doRegister();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Attached to both name fields. After any edit it re-checks both and enables the next button
     * only when each holds a non-whitespace character, so first name "  " with last name "Lee"
     * leaves it disabled.
     */
    private TextWatcher checkReqNameProfileFieldsOnTextChange = new TextWatcher() {
        @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override public void afterTextChanged(final Editable s) {
            final boolean hasLastName = checkReqField(nameProfile.views.editTextLastName);
            final boolean hasFirstName = checkReqField(nameProfile.views.editTextFirstName);
            nameProfile.views.buttonToRegister1.setEnabled(hasFirstName && hasLastName);
        }
    };

    /**
     * The same rule for the second panel: register is enabled only when email, phone and password
     * all have non-whitespace text. onCreate sets a pre-filled phone after adding this watcher, so
     * that number counts even while the field is hidden.
     */
    private TextWatcher checkReqEmailPhonePasswordFieldsOnTextChange = new TextWatcher() {
        @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override public void afterTextChanged(final Editable s) {
            final boolean hasEmail = checkReqField(emailPhonePassword.views.editTextEmail);
            final boolean hasPhone = checkReqField(emailPhonePassword.views.editTextPhone);
            final boolean hasPassword = checkReqField(emailPhonePassword.views.editTextPassword);

            emailPhonePassword.views.buttonRegister.setEnabled(hasEmail && hasPhone && hasPassword);
        }
    };

    /**
     * Adds the phone extra only when both intent and phone are non-null, and returns the same
     * intent for chaining, null included.
     */
    public static Intent withPhone(final Intent intent, final String phone) {
        if (intent != null && phone != null) {
            intent.putExtra(EXTRA_PHONE, phone);
        }

        return intent;
    }

    @Override protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing after super.onCreate, setup is skipped and the
        // panels stay null, which is why onDestroy null-checks them.
        if (!isFinishing()) {
            setContentView(R.layout.activity_register);

            final ActionBar ab = getSupportActionBar();

            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setElevation(0);
            }

            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            phoneNumberUtils = new PhoneNumberUtils(this);
            serverUrlMenuHelper = new ServerUrlMenuHelper(this);
            // Must come after setContentView, because Views and the panel classes look up their
            // views and animations in their field initializers.
            views = new Views();
            nameProfile = new NameProfile();
            emailPhonePassword = new EmailPhonePassword();
            NameProfile.Views nvs = nameProfile.views; // name/profile Views
            EmailPhonePassword.Views epps = emailPhonePassword.views; // email/phone/password Views

            nvs.editTextLastName.setOnEditorActionListener(editorActionToRegister1);
            epps.editTextPassword.setOnEditorActionListener(editorActionRegister);

            // Clears any error indicators if the user starts changing any fields.
            for (final EditText editText : editTexts(
                    nvs.editTextFirstName, nvs.editTextLastName, // register1 texts
                    epps.editTextEmail, epps.editTextPhone, epps.editTextPassword)) { // register texts
                // Each watcher is bound to its own field, so an edit restores the normal color
                // only on the field being edited.
                editText.addTextChangedListener(clearErrorIndicatorsOnTextChange(editText));
            }

            // Enables register1 button.
            for (final EditText editText : editTexts(nvs.editTextFirstName, nvs.editTextLastName)) {
                editText.addTextChangedListener(checkReqNameProfileFieldsOnTextChange);
            }

            // Enables register button.
            for (final EditText editText : editTexts(epps.editTextEmail, epps.editTextPhone, epps.editTextPassword)) {
                editText.addTextChangedListener(checkReqEmailPhonePasswordFieldsOnTextChange);
            }

            // international phone number formatter
            epps.editTextPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(phoneNumberUtils));

            // All clickable views share doClick, which routes the Facebook button separately and
            // passes the rest on by id.
            epps.buttonRegister.setOnClickListener(doClick);
            nvs.button_facebook.setOnClickListener(doClick);
            nvs.buttonProfile.setOnClickListener(doClick);
            nvs.imageViewProfile.setOnClickListener(doClick);
            nvs.buttonToRegister1.setOnClickListener(doClick);

            colorGoldText = ContextCompat.getColor(this, R.color.goldText);
            colorLightPurpleText = ContextCompat.getColor(this, R.color.purpleText);
            pickImageDialogFragment = PickImageDialogFragment.findOrCreate(this, "registerPickImage");

            // ok, does the launching intent have a pre-populated phone number?
            final Intent intent = getIntent();
            final String phone = intent != null ? intent.getStringExtra(EXTRA_PHONE) : null;

            if (phone != null) {
                epps.editTextPhone.setText(phone);
                epps.editTextPhone.setVisibility(View.GONE); // keep it simple, pre-populate & hide
            }

            // Created last; onPause and onActivityResult call it directly.
            fbHelper = new FacebookLoginHelper(this);
        }
    }

    @Override protected void onResume() {
        super.onResume();

        // Built on resume rather than in onCreate, so getAuthClient returns null before the first
        // resume.
        authClient = makeAuthClient(this);
    }

    @Override protected void onPause() {
        // Forwards the pause to the Facebook helper before the base class handles it.
        fbHelper.onPause();
        super.onPause();
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to the Facebook helper.
        if (fbHelper.onActivityResult(requestCode, resultCode, data)) {
        }
    }

    /**
     * Supplies the client that onResume last built.
     */
    @NonNull @Override public AuthClient getAuthClient() {
        return authClient;
    }

    /**
     * Contacts are uploaded only when the Facebook account already existed, with no permission
     * check here, and accountExisted is passed on to WelcomeActivity.
     */
    @Override public void onFacebookLoginSuccess(final boolean accountExisted) {
        if (accountExisted) {
            app().deps().contactManager().upload().subscribe(
                    logOkAction(log.tag, "contacts upload ok"),
                    logErrorAction(log.tag, "contacts upload error"));
        }

        WelcomeActivity.finishSuccess(this, accountExisted);
    }

    /**
     * Re-enables the button that doFacebookLogin disabled, so the user can try again.
     */
    @Override public void onFacebookLoginCancel() {
        nameProfile.views.button_facebook.setEnabled(true);
    }

    @Override public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // when the window regains focus, show the keyboard if a text view is focused
            showKeyboardIfTextFocused();
        }
    }

    /**
     * The showSoftInput call is posted, so it runs on a later pass of the UI thread rather than
     * inside the current focus callback.
     */
    private void showKeyboardIfTextFocused() {
        final View view = getWindow().getCurrentFocus();

        if (view instanceof EditText) {
            view.post(new Runnable() {
                @Override public void run() {
                    imm.showSoftInput(view, 0);
                }
            });
        }
    }

    /**
     * Developer-only entries: the server URL submenu and the prefill item are added only when
     * isPublicBuild returns false.
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        if (!isPublicBuild(this)) {
            serverUrlMenuHelper.createSubMenu(menu);

            menuItem_prefill = menu.add(R.string.developer_menu_register_prefill);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills every field with generated test data. The same two-digit token and timestamp go to the
     * name and email generators, so they receive the same inputs. The phone is filled only while
     * its field is visible, which keeps a number passed in through the intent.
     */
    private void prefill() {
        final Date now = new Date();
        final String two = random2Digit();
        nameProfile.views.editTextFirstName.setText(fakeFirstName(two, now));
        nameProfile.views.editTextLastName.setText(fakeLastName(two, now));

        emailPhonePassword.views.editTextEmail.setText(fakeEmail(two, now));

        final EditText et = emailPhonePassword.views.editTextPhone;

        if (et.getVisibility() == View.VISIBLE) {
            et.setText(validFakePhone(phoneNumberUtils, now));
        }

        emailPhonePassword.views.editTextPassword.setText("dropbear");
    }

    @Override protected void onDestroy() {
        // Unsubscribes first so that callbacks from pending requests do not reach views that are
        // being torn down.
        cancelRequests();

        // Null checks cover the case where onCreate skipped setup.
        if (nameProfile != null) {
            nameProfile.views.reset();
        }

        if (emailPhonePassword != null) {
            emailPhonePassword.views.reset();
        }

        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // On the second panel, back slides to the name panel instead of leaving the activity.
        if (views.isModeEmailPhonePassword()) {
            views.setMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The server URL helper handles the item first, then the prefill item is matched by identity,
     * then home acts like back, except that on the name panel it finishes with RESULT_CANCELED.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts true so that an item consumed by the server URL helper reports as handled.
        boolean handled = true;

        if (!serverUrlMenuHelper.onItemSelected(item)) {
            if (item == menuItem_prefill) {
                prefill();
                handled = true;
            } else {
                switch (item.getItemId()) {
                    case android.R.id.home:
                        if (views.isModeEmailPhonePassword()) {
                            views.setMode(false);
                        } else {
                            setResult(RESULT_CANCELED);
                            finish();
                        }

                        handled = true;
                        break;

                    default:
                        handled = super.onOptionsItemSelected(item);
                        break;
                }
            }
        }

        return handled;
    }

    /**
     * Cancels here as well as in onDestroy, so responses that arrive between finish and destroy
     * are dropped.
     */
    @Override public void finish() {
        cancelRequests();
        super.finish();
    }

    @NonNull @Override public String getGaScreenName() {
        // Follows the panel flag; setMode updates the flag before calling sendScreenView, so the
        // reported name matches the panel being shown.
        return views.isEmailPhonePassword ? "AuthAccount" : "AuthProfile";
    }

    /**
     * Analytics only; source types other than camera and gallery send nothing.
     */
    @Override public void onPickImageSource(final PickImageSource type) {
        switch (type) {
            case CAMERA:
                ga().sendEvent(GaEvent.ui.action_sheet.l("signup_camera"));
                break;

            case GALLERY:
                ga().sendEvent(GaEvent.ui.action_sheet.l("signup_photo_library"));
                break;
        }
    }

    @Override public void onPickImageResult(final LocalImageSource src) {
        onProfileImagePicked(src);
        // Puts focus back on a name field so the keyboard returns after the picker closes.
        nameProfile.views.focusDefault();
    }

    /**
     * Keeps the source for the avatar upload at login and swaps the placeholder button for the
     * preview. INVISIBLE keeps the button's layout space, and the log line dereferences the
     * source, so it must be non-null.
     */
    private void onProfileImagePicked(final LocalImageSource src) {
        profileImage = src;
        log.d("profileImage: " + profileImage.uri());
        nameProfile.views.imageViewProfile.setImageURI(src.uri());
        nameProfile.views.buttonProfile.setVisibility(View.INVISIBLE);
        nameProfile.views.imageViewProfile.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches the three non-Facebook buttons by id; other ids are ignored.
     */
    public void doClick(final View v) {
        switch (v.getId()) {
            case R.id.register_button_register:
                doRegister();
                break;

            case R.id.register_button_profile:
            case R.id.register_imageView_profile:
                doPickProfileImage();
                break;

            case R.id.register_button_toRegister1:
                doRegister0();
                break;
        }
    }

    public void doPickProfileImage() {
        pickImageDialogFragment.show();
    }

    /**
     * Validates the last name, then the first name; each failure writes to the same error line, so
     * when both are empty the first-name message is the one left showing, and focus goes to the
     * first name as well. Both valid slides to the second panel.
     */
    public void doRegister0() {
        nameProfile.views.setError(null);

        final boolean lastNameValid = validateLastName();
        final boolean firstNameValid = validateFirstName();

        if (firstNameValid && lastNameValid) {
            views.setMode(true);
        } else if (!firstNameValid) {
            focusAndSelect(nameProfile.views.editTextFirstName, true);
        } else {
            focusAndSelect(nameProfile.views.editTextLastName, true);
        }
    }

    /**
     * The progress bar's visibility serves as the busy flag, so a second tap or Enter during a
     * request is ignored. Validation runs password, phone, email, so when several fail the email
     * message is written last and shown, and focus follows the same priority: email, then phone,
     * then password.
     */
    public void doRegister() {
        if (!emailPhonePassword.views.isInProgress()) {
            emailPhonePassword.views.setInProgress(true);
            emailPhonePassword.views.setError(null);

            final boolean passwordValid = validatePassword();
            final boolean phoneValid = validatePhone();
            final boolean emailValid = validateEmail();

            if (emailValid && phoneValid && passwordValid) {
                final String firstName = nameProfile.views.editTextFirstName.getText().toString();
                final String lastName = nameProfile.views.editTextLastName.getText().toString();
                final String email = emailPhonePassword.views.editTextEmail.getText().toString();
                final String password = emailPhonePassword.views.editTextPassword.getText().toString();
                final Map<String, String> extras = new HashMap<>();
                final String phone = emailPhonePassword.views.editTextPhone.getText().toString();

                // The phone is sent in extras, normalized when the utility returns a value and raw
                // otherwise.
                if (phone != null && phone.length() > 0) {
                    final String normalizedPhone = this.phoneNumberUtils.normalize(phone);
                    extras.put("phone", normalizedPhone == null ? phone : normalizedPhone);
                }

                ga().sendEvent(GaEvent.ui.button_press.l("signup_join"));

                // Results are delivered on the main thread because both handlers touch views;
                // OnRegisterOkAction carries the credentials on to doLogin.
                subRegister = authClient.register(email, firstName, lastName, password, "android", extras)
                    .observeOn(mainThread())
                        .subscribe(new OnRegisterOkAction(email, password), onRegisterErrorAction);
            } else {
                if (!emailValid) {
                    focusAndSelect(emailPhonePassword.views.editTextEmail, true);
                } else if (!phoneValid) {
                    focusAndSelect(emailPhonePassword.views.editTextPhone, true);
                } else {
                    focusAndSelect(emailPhonePassword.views.editTextPassword, true);
                }

                // No request was started, so the busy state is cleared here.
                emailPhonePassword.views.setInProgress(false);
            }
        }
    }

    /**
     * Hides the outgoing panel once its slide ends, so it stops taking space and touches.
     */
    private Animation.AnimationListener animOut(final View view) {
        return new Animation.AnimationListener() {
            @Override public void onAnimationStart(final Animation animation) {

            }

            @Override public void onAnimationEnd(final Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override public void onAnimationRepeat(final Animation animation) {

            }
        };
    }

    /**
     * Makes the incoming panel visible as the slide starts, so it shows while moving in, and
     * focuses that panel's default field when it ends.
     */
    private Animation.AnimationListener animIn(final View view, final boolean isEmailPhonePasswordView) {
        return new Animation.AnimationListener() {
            @Override public void onAnimationStart(final Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationEnd(final Animation animation) {
                if (isEmailPhonePasswordView) {
                    emailPhonePassword.views.focusDefault();
                } else {
                    nameProfile.views.focusDefault();
                }
            }

            @Override public void onAnimationRepeat(final Animation animation) {

            }
        };
    }

    /**
     *
     * @return True if the email is acceptable, false if not. Also, if there's an error,
     * set the error message.
     */
    private boolean validateEmail() {
        boolean isValid = false; // (pre) assume invalid
        final String email = emailPhonePassword.views.editTextEmail.getText().toString();

        // Whitespace-only input counts as missing: "  " has length 0 once the spaces are removed.
        if (email == null || email.replaceAll("\\s", "").length() < 1) {
            emailPhonePassword.views.setError(getString(R.string.register_email_error_required));
            emailPhonePassword.views.editTextEmail.setTextColor(colorGoldText);
        } else if (!isValidEmail(email)) { // check if correct format
            emailPhonePassword.views.setError(getString(R.string.register_email_error_invalid));
            emailPhonePassword.views.editTextEmail.setTextColor(colorGoldText);
        } else { // email is valid!
            emailPhonePassword.views.editTextEmail.setTextColor(colorLightPurpleText);
            isValid = true;
        }

        return isValid;
    }

    /**
     * The phone must pass both the shared format check against the regional example and
     * PhoneNumberUtils' own check. The error message embeds the phone field's label and the
     * formatted example.
     */
    private boolean validatePhone() {
        boolean isValid = true;
        final String phone = emailPhonePassword.views.editTextPhone.getText().toString();

        if (phone == null || phone.replaceAll("\\s", "").length() < 1) {
            emailPhonePassword.views.setError(getString(R.string.register_phone_error_required));
            emailPhonePassword.views.editTextPhone.setTextColor(colorGoldText);
            isValid = false;
        } else {
            final String examplePhone = phoneNumberUtils.exampleMobileNumber();

            if (!isValidPhone(phone, examplePhone) || !phoneNumberUtils.isValidPhone(phone)) {
                emailPhonePassword.views.setError(getString(R.string.register_phone_error_invalid,
                        getString(R.string.register_phone_field), formatPhoneForUi(examplePhone)));
                emailPhonePassword.views.editTextPhone.setTextColor(colorGoldText);
                isValid = false;
            } else {
                emailPhonePassword.views.editTextPhone.setTextColor(colorLightPurpleText);
            }
        }
        return isValid;
    }

    /**
     * Only emptiness is checked, so unlike email and phone a password of only spaces passes; the
     * length rule arrives from server 400 responses handled in processErrors.
     */
    private boolean validatePassword() {
        boolean isValid = true;
        final String password = emailPhonePassword.views.editTextPassword.getText().toString();

        // just make sure it isn't empty
        if (password == null || password.length() < 1) {
            emailPhonePassword.views.setError(getString(R.string.register_password_error_required));
            emailPhonePassword.views.editTextPassword.setTextColor(colorGoldText);
            isValid = false;
        }

        return isValid;
    }

    /**
     * Whitespace-only names pass this check. The watcher keeps the next button disabled for them,
     * but the last-name editor action calls doRegister0 directly.
     */
    private boolean validateFirstName() {
        boolean isValid = true;
        final String firstName = nameProfile.views.editTextFirstName.getText().toString();

        // just make sure it isn't empty
        if (firstName == null || firstName.length() < 1) {
            nameProfile.views.setError(getString(R.string.register_first_name_error_required));
            nameProfile.views.editTextFirstName.setTextColor(colorGoldText);
            isValid = false;
        }

        return isValid;
    }

    private boolean validateLastName() {
        boolean isValid = true;
        final String lastName = nameProfile.views.editTextLastName.getText().toString();

        // just make sure it isn't empty
        if (lastName == null || lastName.length() < 1) {
            nameProfile.views.setError(getString(R.string.register_last_name_error_required));
            nameProfile.views.editTextLastName.setTextColor(colorGoldText);
            isValid = false;
        }

        return isValid;
    }

    // ignores all whitespace, in case only whitespace was typed in by accident
    private boolean checkReqField(final EditText et) {
        final String text = et.getText().toString();
        return text != null && text.replaceAll("\\s+", "").length() > 0;
    }

    /**
     * The button stays disabled until onFacebookLoginCancel re-enables it. The current phone text
     * is passed along, including a hidden pre-filled number.
     */
    public void doFacebookLogin(final View view) {
        nameProfile.views.button_facebook.setEnabled(false);

        final String phone = emailPhonePassword.views.editTextPhone.getText().toString();
        fbHelper.doFacebookLogin(phone);
    }

    /**
     * Second step after a successful register, logging in with the credentials that were just
     * registered.
     */
    private void doLogin(final String email, final String password) {
        subLogin = authClient.login(email, password).observeOn(mainThread())
            .subscribe(onLoginOkAction, onLoginErrorAction);
    }

    /**
     * Either subscription may still be null if that request was never made.
     */
    private void cancelRequests() {
        if (subRegister != null) {
            subRegister.unsubscribe();
        }

        if (subLogin != null) {
            subLogin.unsubscribe();
        }
    }

    /**
     * Returns a watcher that gives the bound field back its normal color on any edit, clearing the
     * gold error marking.
     */
    private TextWatcher clearErrorIndicatorsOnTextChange(final EditText editText) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override public void afterTextChanged(final Editable s) {
                editText.setTextColor(colorLightPurpleText);
            }
        };
    }

    /*
     * We don't need to be logged in to use this activity!
     */
    @Override protected boolean requiresLogin() {
        return false;
    }

    /**
     * Generic so that field initializers can assign the result without a cast; the target type
     * comes from the field.
     */
    private <A> A viewById(@IdRes final int id) {
        return ViewUtils.findViewById(this, id);
    }

    private Animation animById(@AnimRes final int id) {
        return AnimationUtils.loadAnimation(this, id);
    }

    /**
     * Varargs helper that returns its array, so the loops in onCreate can list fields inline.
     */
    private EditText[] editTexts(final EditText... ets) {
        return ets;
    }

    /**
     * Holds the four slide animations and the two panel layouts. The left pair moves the name
     * panel and the right pair moves the second panel, and the listeners set in the constructor
     * handle visibility and focus.
     */
    private class Views {
        final Animation animSlideInLeft = animById(R.anim.slide_in_left);
        final Animation animSlideInRight = animById(R.anim.slide_in_right);
        final Animation animSlideOutLeft = animById(R.anim.slide_out_left);
        final Animation animSlideOutRight = animById(R.anim.slide_out_right);
        final LinearLayout layoutNameProfile = viewById(R.id.register_layout_0);
        final LinearLayout layoutEmailPhonePassword = viewById(R.id.register_layout_1);
        /**
         * The only record of which panel is showing; read by back, home and the analytics screen
         * name.
         */
        private boolean isEmailPhonePassword = false;

        Views() {
            animSlideInLeft.setAnimationListener(animIn(layoutNameProfile, false));
            animSlideInRight.setAnimationListener(animIn(layoutEmailPhonePassword, true));
            animSlideOutLeft.setAnimationListener(animOut(layoutNameProfile));
            animSlideOutRight.setAnimationListener(animOut(layoutEmailPhonePassword));
        }

        /**
         * Starts paired in and out animations for the chosen direction; calling it with the mode
         * already in effect replays them anyway.
         */
        void setMode(final boolean isEmailPhonePassword) {
            this.isEmailPhonePassword = isEmailPhonePassword;

            if (isEmailPhonePassword) {
                layoutEmailPhonePassword.startAnimation(animSlideInRight);
                layoutNameProfile.startAnimation(animSlideOutLeft);
                ga().sendScreenView();
            } else {
                layoutEmailPhonePassword.startAnimation(animSlideOutRight);
                layoutNameProfile.startAnimation(animSlideInLeft);
                ga().sendScreenView();
            }
        }

        boolean isModeEmailPhonePassword() {
            return isEmailPhonePassword;
        }
    }

    /**
     * Keeps the entered credentials for the login after registration; a response without a uuid is
     * treated as failure.
     */
    private class OnRegisterOkAction implements Action1<RegisterResponse> {
        private final String email;
        private final String password;

        OnRegisterOkAction(final String email, final String password) {
            this.email = email;
            this.password = password;
        }

        @Override public void call(final RegisterResponse response) {
            if (response.getUuid() != null) {
                doLogin(email, password);
            } else {
                emailPhonePassword.views.setInProgress(false);
                emailPhonePassword.views.setError(getString(R.string.register_error_server));
            }
        }
    }

    private class NameProfile {
        /**
         * Built when onCreate creates NameProfile, so the layout must already be set.
         */
        Views views = new Views();

        class Views {
            final Button buttonToRegister1 = viewById(R.id.register_button_toRegister1);
            final EditText editTextFirstName = viewById(R.id.register_editText_firstName);
            final EditText editTextLastName = viewById(R.id.register_editText_lastName);
            final SimpleDraweeView imageViewProfile = viewById(R.id.register_imageView_profile);
            final Button buttonProfile = viewById(R.id.register_button_profile);
            final TextView textViewError0 = viewById(R.id.register_textView_error0);
            final Button button_facebook = viewById(R.id.register_button_facebook);

            Views() {

            }

            void setError(final CharSequence error) {
                textViewError0.setText(error);
                // GONE collapses the name panel's error line, while the second panel uses
                // INVISIBLE and keeps its space.
                textViewError0.setVisibility(error != null ? View.VISIBLE : View.GONE);
            }

            /*
             * Clears the error message and the error text colors.
             */
            void reset() {
                setError(null);
                NameProfile.this.views.editTextFirstName.setTextColor(colorLightPurpleText);
                NameProfile.this.views.editTextLastName.setTextColor(colorLightPurpleText);
            }

            /*
             * If both name fields already have text, focus the last name field,
             * otherwise the first name field.
             */
            void focusDefault() {
                final EditText et = editTextFirstName.getText().length() > 0 && editTextLastName.getText().length() > 0
                    ? editTextLastName : editTextFirstName;

                focusAndSelect(et, false);
                showKeyboardIfTextFocused();
            }
        }
    }

    private class EmailPhonePassword {
        Views views = new Views();

        class Views {
            final Button buttonRegister = (Button) viewById(R.id.register_button_register);
            final EditText editTextEmail = (EditText) viewById(R.id.register_editText_email);
            final EditText editTextPhone = (EditText) viewById(R.id.register_editText_phone);
            final EditText editTextPassword = (EditText) viewById(R.id.register_editText_password);
            final TextView textViewError1 = (TextView) viewById(R.id.register_textView_error1);
            final ProgressBar progressBarRegister = (ProgressBar) viewById(R.id.register_progressBar_register);

            Views() {
            }

            void setError(final CharSequence error) {
                textViewError1.setText(error);
                // INVISIBLE keeps the layout steady as errors appear and clear.
                textViewError1.setVisibility(error != null ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * The progress bar's visibility doubles as the busy flag that isInProgress reads, so
             * the two always agree; the name fields on the other panel are not touched.
             */
            void setInProgress(final boolean inProgress) {
                progressBarRegister.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
                editTextEmail.setEnabled(!inProgress);
                editTextPhone.setEnabled(!inProgress);
                editTextPassword.setEnabled(!inProgress);
                buttonRegister.setEnabled(!inProgress);
            }

            boolean isInProgress() {
                return progressBarRegister.getVisibility() == View.VISIBLE;
            }

            /*
             * Clears the error message, the progress state and the error text colors.
             */
            void reset() {
                setError(null);
                setInProgress(false);
                EmailPhonePassword.this.views.editTextEmail.setTextColor(colorLightPurpleText);
                EmailPhonePassword.this.views.editTextPhone.setTextColor(colorLightPurpleText);
                EmailPhonePassword.this.views.editTextPassword.setTextColor(colorLightPurpleText);
            }

            /*
             * If email and password already have text, focus and select the password field,
             * otherwise focus the email field.
             */
            void focusDefault() {
                if (editTextEmail.getText().length() > 0 && editTextPassword.getText().length() > 0) {
                    focusAndSelect(editTextPassword, true);
                } else {
                    focusAndSelect(editTextEmail, false);
                }

                showKeyboardIfTextFocused();
            }
        }
    }

    /**
     * Exiting from a system message dialog cancels registration, the same way home does on the
     * name panel.
     */
    @Override public void onExitClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
