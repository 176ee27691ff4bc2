/*
 * Collects the email and phone a Facebook sign-up still needs, then completes the Facebook login
 * on the server with them. The caller builds the launch intent with startIntent, which carries the
 * Facebook request as JSON and optionally a known phone; onCreate parses it back and prefills the
 * fields. Tapping the button or pressing Enter runs doRegister, which validates locally, writes
 * both values into the request's user object and sends it. The result callbacks either return the
 * serialized LoginResponse as RESULT_OK or show a server, field or network error. The progress
 * bar's visibility doubles as the in-flight flag that blocks repeat submissions.
 */
package com.brateria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brateria.model.FbLoginRequest;
import com.brateria.model.LoginResponse;
import com.brateria.model.SystemMessage;
import com.brateria.net.AuthClient;
import com.brateria.net.ClientFactory;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.ErrorResponseHelper;
import com.brateria.ui.util.SystemMessageUtils;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.PhoneNumberUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ValidationUtils;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FacebookCompleteActivity
        extends ActivityCompat
        implements SystemMessageDialogFragment.OnExitClickedListener {

    /**
     * Result extra under which a successful LoginResponse is handed back to the caller as JSON.
     */
    public static final String EXTRA_LOGIN_RESPONSE = "authtkn";
    /**
     * Launch extras written by startIntent and read back in onCreate.
     */
    private static final String EXTRA_FB_LOGIN_REQUEST_JSON = "fbreqjs";
    private static final String EXTRA_PHONE = "phone";

    private static final Gson gson = GsonUtils.uniqueInstance();
    private static final TaggedLog log = TaggedLog.of(FacebookCompleteActivity.class);

    private AuthClient mAuthClient = null;
    private PhoneNumberUtils phoneNumberUtils = null;
    /**
     * Parsed from the launch intent; doRegister adds the "phone" and "email" properties to its
     * user object before sending it.
     */
    private FbLoginRequest mFbLoginRequest = null;

    private EditText mEmailText;
    private EditText mPhoneText;
    private Button mRegisterButton;
    private ProgressBar mProgressBar;
    private TextView mErrorText;
    private MenuItem menuItem_prefill = null;
    /**
     * Resolved in onCreate; gold marks a field that failed validation or was rejected by the
     * server, and light purple marks one that passed.
     */
    private int colorGoldText = -1;
    private int colorLightPurpleText = -1;

    /**
     * The request is serialized with the shared Gson instance so onCreate can rebuild it. A null
     * phone leaves the phone field visible for the user to fill.
     */
    public static Intent startIntent(Activity activity, FbLoginRequest fbLoginRequest, String phone) {
        return new Intent(activity, FacebookCompleteActivity.class)
                .putExtra(EXTRA_FB_LOGIN_REQUEST_JSON, gson.toJson(fbLoginRequest, FbLoginRequest.class))
                .putExtra(EXTRA_PHONE, phone);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate already called finish, the layout and view setup below are skipped.
        if (isFinishing()) return;

        setContentView(R.layout.activity_facebook_complete);

        colorGoldText = ContextCompat.getColor(this, R.color.goldText);
        colorLightPurpleText = ContextCompat.getColor(this, R.color.lightPurpleText);

        phoneNumberUtils = new PhoneNumberUtils(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }

        mEmailText = viewById(R.id.register_editText_email);
        mPhoneText = viewById(R.id.register_editText_phone);
        mRegisterButton = viewById(R.id.register_button_register);
        mProgressBar = viewById(R.id.register_progressBar_register);
        mErrorText = viewById(R.id.register_textView_error1);

        // Both fields share one watcher that re-checks both, so a change in either enables or
        // disables the register button.
        mEmailText.addTextChangedListener(checkReqEmailPhoneFieldsOnTextChange);
        mPhoneText.addTextChangedListener(checkReqEmailPhoneFieldsOnTextChange);
        // Formats the number as it is typed, in addition to the required-field watcher above.
        mPhoneText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mPhoneText.setOnEditorActionListener(editorActionRegister);

        mAuthClient = ClientFactory.makeAuthClient(this);

        Intent intent = getIntent();
        //extract the FB login request
        try {
            String fbLoginRequestJson = intent.getStringExtra(EXTRA_FB_LOGIN_REQUEST_JSON);
            mFbLoginRequest = gson.fromJson(fbLoginRequestJson, FbLoginRequest.class);
            // Gson returns null for a null extra, so a missing request just leaves the email
            // blank. A user object without "email" throws here, and the catch below ends the
            // activity.
            if (mFbLoginRequest != null) {
                mEmailText.setText(mFbLoginRequest.user.get("email").getAsString());
            }
        } catch (Exception e) {
            log.e("Error receiving the facebook login request", e);
            finish();
            return;
        }

        String phoneString = intent.getStringExtra(EXTRA_PHONE);
        // When the phone is already known, the field is hidden but still filled, so validation and
        // the request use the given value.
        if (phoneString != null) {
            mPhoneText.setVisibility(View.GONE);
            mPhoneText.setText(phoneString);
        }

        mRegisterButton.setOnClickListener(doClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // developer menu:
        if (!ApplicationUtils.isPublicBuild(this)) {
            // Only non-public builds get this item. Otherwise menuItem_prefill stays null, and
            // onOptionsItemSelected compares items against it by identity.
            menuItem_prefill = menu.add(R.string.developer_menu_register_prefill);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A null error hides the text as INVISIBLE, not GONE, so its space is kept and the layout does
     * not shift.
     */
    private void setError(CharSequence error) {
        mErrorText.setText(error);
        mErrorText.setVisibility(error != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean consumed = true;

        // Checked before the switch because the developer item was added without an id to switch
        // on.
        if (item == menuItem_prefill) {
            prefill();
        } else {
            switch (item.getItemId()) {
                // The Up button cancels, so the caller receives RESULT_CANCELED with no data.
                case android.R.id.home:
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;

                default:
                    consumed = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return consumed;
    }

    private void prefill() {

        // Math.random() is below 1, so 100 times it rounds to 0–100; min caps it at 99 to keep two
        // digits, and the loop pads single digits, e.g. 0.034 → 3 → "03".
        String numberString = String.valueOf(Math.min(99, Math.round(100 * Math.abs(Math.random()))));
        while (numberString.length() < 2) {
            numberString = "0" + numberString;
        }

        SimpleDateFormat dtf = new SimpleDateFormat("yyyy", Locale.US);
        // Characters 3 to 4 of the four-digit year are its last digit. For example, last digit 7,
        // random digits "03" and MMdd "0605" give 703-555-0605.
        String year = dtf.format(new Date()).substring(3, 4);
        dtf = new SimpleDateFormat("MMdd", Locale.US);
        String dateLike = dtf.format(new Date());

        mPhoneText.setText(year + numberString + "-555-" + dateLike);
    }

    public void doRegister() {
        // Guard: a second tap or Enter while a request is pending does nothing.
        if (isInProgress()) return;
        setInProgress(true);
        setError(null);

        // Both validators run so both fields get their color. Phone is checked first, so when both
        // fail the email message written last is shown, and focus also goes to the email field.
        boolean phoneIsValid = validatePhone();
        boolean emailIsValid = validateEmail();

        if (!emailIsValid || !phoneIsValid) {
            if (!emailIsValid) {
                ViewUtils.focusAndSelect(mEmailText, true);
            } else {
                ViewUtils.focusAndSelect(mPhoneText, true);
            }
            setInProgress(false);

            return;
        }

        String email = mEmailText.getText().toString();
        String phone = mPhoneText.getText().toString();

        // normalize may return null for a number it cannot handle; the typed text is then sent as
        // is.
        if (phone != null && phone.length() > 0) {
            String normalized = phoneNumberUtils.normalize(phone);
            if (normalized != null) {
                // phone number has been normalized by the utils lib
                phone = normalized;
            }
        }

        // addProperty replaces existing values, so the email from Facebook is overwritten by
        // whatever is now in the field.
        mFbLoginRequest.user.addProperty("phone", phone);
        mFbLoginRequest.user.addProperty("email", email);

        // The response is observed on the main thread because both callbacks touch views and may
        // finish the activity.
        mAuthClient.fbLogin(true, mFbLoginRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginOkAction, loginErrorAction);
    }

    /**
     * The progress bar's visibility is the only in-flight state; isInProgress reads it back.
     */
    private void setInProgress(boolean inProgress) {
        mProgressBar.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
        mRegisterButton.setEnabled(!inProgress);
    }

    private boolean isInProgress() {
        return mProgressBar.getVisibility() == View.VISIBLE;
    }

    private Action1<LoginResponse> loginOkAction = new Action1<LoginResponse>() {
        @Override
        public void call(LoginResponse loginResponse) {
            String token = loginResponse.getAuthToken();
            // Success needs both the success flag and a non-null token; the caller then gets the
            // whole response as JSON under EXTRA_LOGIN_RESPONSE.
            if (loginResponse.getSuccess() && token != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_LOGIN_RESPONSE,
                        GsonUtils.uniqueInstance().toJson(loginResponse, LoginResponse.class));
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                log.e("fbLogin.dasher missing dasher auth token", null);
                // Otherwise the form is unlocked again and shows the generic server error.
                setInProgress(false);
                setError(getString(R.string.facebook_register_error_server));
            }

        }
    };

    private Action1<Throwable> loginErrorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            // Unlocks the form first so every branch below leaves it usable.
            setInProgress(false);
            // Only a non-network Retrofit error counts as a server reply; anything else, such as a
            // connection failure, falls to the network-error branch.
            if (IoUtils.isNonNetworkRetrofitError(throwable)) {
                final RetrofitError httpError = (RetrofitError) throwable;
                // Default text, kept when the status is not 400 or the body cannot be parsed.
                String errorText = getString(R.string.facebook_register_error_server);

                if (IoUtils.retrofitHttpStatus(httpError) == 400) {
                    try {
                        final JsonObject respJson = IoUtils.retrofitHttpBodyJson(httpError);
                        final SystemMessage message = SystemMessageUtils.getSystemMessage(respJson);
                        // A non-null result from the system message manager is shown as a dialog,
                        // and its text also fills the error line; a null result falls back to
                        // per-field errors.
                        final SystemMessage storedMessage = app().deps().systemMessageManager().checkSystemMessage(message);

                        if (storedMessage != null) {
                            // show the message
                            SystemMessageUtils.showSystemMessage(FacebookCompleteActivity.this, storedMessage);
                            errorText = storedMessage.getText();
                        } else {
                            // display the field errors
                            errorText = processErrors(mPhoneText, mEmailText, respJson);
                        }
                    } catch (Exception e) {
                        // A malformed body is only logged; the generic server error set above is
                        // still displayed.
                        LogUtils.logErrorAction(log.tag, "error parsing server response").call(e);
                    }
                }

                setError(errorText);
            } else {
                LogUtils.logErrorAction(log.tag, "http client error").call(throwable);
                setError(getString(R.string.facebook_register_error_network));
            }
        }
    };

    private final View.OnClickListener doClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the register button is wired to this listener; the switch ignores other views.
            switch (view.getId()) {
                case R.id.register_button_register:
                    doRegister();
                    break;
            }

        }
    };

    /**
     * Reads error.errors.phone and error.errors.email from a 400 body and maps each error code
     * through the helper to a message. If "error" is absent, the chained call throws and the
     * caller's catch keeps the generic text. Each failing field is colored gold and focused, email
     * after phone, so email ends up focused. Email's message wins as the return value, and null
     * means neither field had a mapped error.
     */
    private String processErrors(EditText phone, EditText email, JsonObject respJson) {
        ErrorResponseHelper erh = new ErrorResponseHelper(this, R.string.facebook_register_error_server);
        JsonObject errors = respJson.getAsJsonObject("error").getAsJsonObject("errors");

        // phone:
        // possible errors: "required", "phone" with example, "unique"
        // remaining errors are not shown
        String phoneExample = phoneNumberUtils.exampleMobileNumber();
        // The "phone" code's message is given the device's example mobile number, formatted for
        // display, as an argument.
        String phoneError = erh.fieldError(errors.getAsJsonArray("phone"), R.string.facebook_register_phone_field,
                ErrorResponseHelper.errorMappings(
                        ErrorResponseHelper.errResId("required", R.string.facebook_register_error_required),
                        ErrorResponseHelper.errResId("phone", R.string.facebook_register_phone_error_invalid,
                                PhoneNumberUtils.formatPhoneForUi(phoneExample)),
                        ErrorResponseHelper.errResId("unique", R.string.facebook_register_phone_error_unique)
                ));

        if (phoneError != null) {
            ViewUtils.focusAndSelect(phone, true);
            phone.setTextColor(colorGoldText);
        }

        // email:
        // possible errors: "required", "email", "unique"
        // remaining errors are not shown
        String emailError = erh.fieldError(errors.getAsJsonArray("email"), R.string.facebook_register_email_field,
                ErrorResponseHelper.errorMappings(
                        ErrorResponseHelper.errResId("required", R.string.facebook_register_error_required),
                        ErrorResponseHelper.errResId("email", R.string.facebook_register_email_error_invalid),
                        ErrorResponseHelper.errResId("unique", R.string.facebook_register_email_error_unique)
                ));

        if (emailError != null) {
            ViewUtils.focusAndSelect(email, true);
            email.setTextColor(colorGoldText);
        }

        return emailError != null ? emailError : phoneError;
    }

    private TextWatcher checkReqEmailPhoneFieldsOnTextChange = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of either field; the button is enabled only while both contain
            // non-whitespace text.
            final boolean emailValid = checkReqField(mEmailText);
            final boolean phoneValid = checkReqField(mPhoneText);
            mRegisterButton.setEnabled(emailValid && phoneValid);
        }


        // A field counts as filled in if it has any non-whitespace characters.
        private boolean checkReqField(EditText field) {
            String val = field.getText().toString();
            return !(val == null || val.replaceAll("\\s+", "").length() <= 0);
        }

    };

    private final TextView.OnEditorActionListener editorActionRegister = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // IME_NULL is what the editor reports for the Enter key, so Enter submits; other
            // actions return false and get the default handling.
            if (actionId == EditorInfo.IME_NULL) {
                doRegister();
                return true;
            }
            return false;
        }
    };

    @SuppressWarnings("unchecked")
    private <A> A viewById(int id) {
        View v = findViewById(id);
        if (v == null) {
            throw new IllegalStateException("view not found '" + id + "'");
        }
        return (A) v;
    }

    /**
     * Returns false for input that is blank once whitespace is removed, or when either phone check
     * rejects it. On failure it sets the error text and gold color; on success it sets light
     * purple.
     */
    private boolean validatePhone() {
        boolean isValid = true;
        String phone = mPhoneText.getText().toString();

        if (phone == null || phone.replaceAll("\\s", "").length() < 1) {
            setError(getString(R.string.facebook_register_phone_error_required));
            mPhoneText.setTextColor(colorGoldText);
            isValid = false;
        } else {
            String phoneExample = phoneNumberUtils.exampleMobileNumber();
            // The pattern check against the example number and phoneNumberUtils must both accept
            // the number.
            boolean phoneValid = ValidationUtils.isValidPhone(phone, phoneExample)
                    && phoneNumberUtils.isValidPhone(phone);

            if (!phoneValid) {
                setError(getString(R.string.facebook_register_phone_error_invalid,
                        getString(R.string.facebook_register_phone_field), PhoneNumberUtils.formatPhoneForUi(phoneExample)));

                mPhoneText.setTextColor(colorGoldText);
                isValid = false;
            } else {
                mPhoneText.setTextColor(colorLightPurpleText);
            }
        }

        return isValid;
    }

    /**
     * Blank input gets the required message and a rejected address the invalid message, both in
     * gold. Only an accepted address turns light purple and returns true.
     */
    private boolean validateEmail() {
        String email = mEmailText.getText().toString();
        boolean isValid = false;

        if (email == null || email.replaceAll("\\s", "").length() < 1) {
            setError(getString(R.string.facebook_register_email_error_required));
            mEmailText.setTextColor(colorGoldText);
        } else if (!ValidationUtils.isValidEmail(email)) {
            setError(getString(R.string.facebook_register_email_error_invalid));
            mEmailText.setTextColor(colorGoldText);
        } else {
            mEmailText.setTextColor(colorLightPurpleText);
            isValid = true;
        }

        return isValid;
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    public void onExitClicked() {
        finish();
    }
}
