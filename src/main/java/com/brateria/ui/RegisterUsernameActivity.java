/*
 * Lets the user set their username and submit it to the server. While the activity is resumed it
 * listens on the main bus, and a UserSelfEvent prefills the field only if it is still empty.
 * Submitting runs a local whitespace check, shows progress and sends a UserSelf holding only the
 * username through UsersClient, with results observed on the main scheduler. Success triggers a
 * user sync, sets RESULT_OK and finishes. Failures become an error message, taken from field
 * errors in HTTP 400 bodies where possible. The inner Views class holds the view references, and
 * the progress bar's visibility doubles as the in-flight flag.
 */
package com.brateria.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.brateria.data.Buses;
import com.brateria.data.Handlers;
import com.brateria.data.UserSelfManager;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.net.UsersClient;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.ErrorResponseHelper;
import com.brateria.util.IoUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;
import com.squareup.otto.Subscribe;

import im.dasher.R;

import retrofit.RetrofitError;

import rx.Subscription;
import rx.functions.Action1;

public class RegisterUsernameActivity extends ActivityCompat {
    private static final TaggedLog log = TaggedLog.of(RegisterUsernameActivity.class);

    private InputMethodManager imm;

    private Buses buses;
    private Handlers handlers;
    private UsersClient uc;
    private UserSelfManager usm;

    /**
     * The in-flight update request; cancelRequests unsubscribes it.
     */
    private Subscription subSubmit;

    private Views views;

    /**
     * Both stay -1 until onCreate loads them from resources.
     */
    private int colorGoldText = -1;
    private int colorLightPurpleText = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On this early return views stays null, which is why onDestroy checks it.
        if (isFinishing())
            return;

        setContentView(R.layout.activity_register_username);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_close_purple);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setElevation(0);
        }

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        views = new Views();

        // add padding to the username so it doesn't draw underneath the prefix
        int paddingLeftUsername = ViewUtils.measureTextWidth(views.textViewUsernamePrefix.getPaint(),
                views.textViewUsernamePrefix.getText());
        ViewUtils.addPaddingLeft(views.editTextUsername, paddingLeftUsername);

        colorGoldText = getResources().getColor(R.color.goldText);
        colorLightPurpleText = getResources().getColor(R.color.purpleText);

        views.editTextUsername.setOnEditorActionListener(editorActionSubmit);
        // One watcher clears the gold error colour on any edit; the other enables Submit only
        // while the field has text.
        views.editTextUsername.addTextChangedListener(clearErrorIndicatorsOnTextChange(views.editTextUsername));
        views.editTextUsername.addTextChangedListener(checkReqFieldsOnTextChange);
        views.editTextUsername.requestFocus();

        views.buttonCancel.setOnClickListener(doClick);
        views.buttonSubmit.setOnClickListener(doClick);

        // buses must be set here, because onResume registers on it.
        buses = app().deps().buses();
        handlers = app().deps().handlers();
        uc = app().deps().usersClient();
        usm = app().deps().userSelfManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so bus events reach this activity only
        // while it is in the foreground.
        buses.main().register(this);
    }

    @Override
    protected void onPause() {
        buses.main().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onUserSelfEvent(UserSelfEvent event) {
        final UserSelf usrSelf = event.userSelf;

        // because this is asynchronous we must check for an empty username field
        if (StringUtils.isEmpty(views.editTextUsername.getText().toString())
                && usrSelf.getUsername() != null) {

            views.editTextUsername.setText(usrSelf.getUsername());
            ViewUtils.selectEnd(views.editTextUsername);
        }
    }

    /**
     * Shows the soft keyboard for a focused EditText once the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final View focusedView = getWindow().getCurrentFocus();

        if (hasFocus && (focusedView instanceof EditText)) {
            // Posting defers the request until the current focus change has been handled, so the
            // keyboard is shown for a view that is already focused.
            focusedView.post(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(focusedView, 0);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home/up arrow, shown as a close icon, finishes without setting a result.
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        cancelRequests();
        // views is null if onCreate returned early because the activity was finishing.
        if (views != null)
            views.reset();

        super.onDestroy();
    }

    @Override
    public void finish() {
        cancelRequests();
        super.finish();
    }

    public void doSubmit(View v) {
        // A second tap while a request is in flight returns here, since the progress bar is still
        // visible.
        if (views.isInProgress())
            return;

        // Progress is shown before validation and switched back off when validation fails, so no
        // request leaves with invalid input.
        views.setInProgress(true);
        views.setError(null);

        boolean valid = validateUsername();
        if (!valid) {
            views.setInProgress(false);
            return;
        }

        String username = views.editTextUsername.getText().toString();

        UserSelf updates = new UserSelf();
        updates.setUsername(username);

        // observeOn the main scheduler makes OkAction and ErrorAction touch the views on the UI
        // thread.
        subSubmit = uc
                .updateUserSelf(updates)
                .observeOn(handlers.schedMain())
                .subscribe(new OkAction(),
                        new ErrorAction());
    }

    public void doCancel(View v) {
        finish();
    }

    /**
     * Called from finish() and onDestroy(), so every exit path releases subSubmit: home, cancel,
     * a successful submit and destruction without finish.
     */
    private void cancelRequests() {
        if (subSubmit != null)
            subSubmit.unsubscribe();
    }

    private void onSubmitComplete() {
        // Syncs the user, then returns RESULT_OK to the caller; finish also cancels the already
        // finished subscription.
        usm.sync();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Reads error.errors.username from the 400 body and maps each server code to a string, with
     * "1" passed as the minLength argument. A missing key makes a later call fail, and the
     * caller's catch handles that. A null result hides the error line.
     */
    private String processErrors(JsonObject body) {
        ErrorResponseHelper err = new ErrorResponseHelper(this, R.string.register_username_error_invalid);

        String errorMessage = err
                .fieldError(body.getAsJsonObject("error").getAsJsonObject("errors").getAsJsonArray("username"),
                        R.string.register_username_username_field,
                        ErrorResponseHelper.errorMappings(
                                ErrorResponseHelper.errResId("required", R.string.register_username_username_error_required),
                                ErrorResponseHelper.errResId("minLength", R.string.register_username_username_error_min_length, "1"),
                                ErrorResponseHelper.errResId("username", R.string.register_username_username_error_invalid),
                                ErrorResponseHelper.errResId("unique", R.string.register_username_username_error_unique)));

        if (errorMessage != null) {
            // Only a username error refocuses the field, selects its text and turns it gold.
            ViewUtils.focusAndSelect(views.editTextUsername, true);
            views.editTextUsername.setTextColor(colorGoldText);
        }

        return errorMessage;
    }

    private boolean validateUsername() {
        boolean result = true;
        // All whitespace is stripped first, so "   " counts as empty while " a " passes.
        boolean usernameEmpty = views.editTextUsername.getText().toString().replaceAll("\\s", "").length() < 1;
        if (usernameEmpty) {
            // username field is required. check if they still have spaces when trimmed
            views.setError(getString(R.string.register_username_username_error_required));
            views.editTextUsername.setTextColor(colorGoldText);

            result = false;
        } else {
            views.editTextUsername.setTextColor(colorLightPurpleText);
        }

        return result;
    }

    private boolean checkReqField(EditText view) {
        return !StringUtils.isEmpty(view.getText().toString());
    }

    private TextWatcher clearErrorIndicatorsOnTextChange(final EditText view) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit drops the gold error colour back to purple.
                view.setTextColor(colorLightPurpleText);
            }
        };

        return textWatcher;
    }

    private TextWatcher checkReqFieldsOnTextChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean filled = checkReqField(views.editTextUsername);
            // Re-evaluated after every edit, so clearing the field disables Submit again.
            views.buttonSubmit.setEnabled(filled);
        }
    };

    private class OkAction implements Action1<UserSelf> {
        @Override
        public void call(UserSelf userSelf) {
            onSubmitComplete();
        }
    }

    private class ErrorAction implements Action1<Throwable> {
        @Override
        public void call(Throwable error) {
            // Re-enables the field and button before the error text is chosen.
            views.setInProgress(false);

            String errorMessage;
            // Errors this IoUtils check accepts start with the generic server message, and only
            // HTTP 400 responses are parsed for field errors. A parse failure is logged and keeps
            // the server message; all other throwables are logged and shown as a network error.
            if (IoUtils.isNonNetworkRetrofitError(error)) {
                RetrofitError rerr = (RetrofitError) error;
                errorMessage = getString(R.string.register_username_error_server);

                if (IoUtils.retrofitHttpStatus(rerr) == 400) {
                    try {
                        JsonObject body = IoUtils.retrofitHttpBodyJson(rerr);
                        errorMessage = processErrors(body);
                    } catch (Exception e) {
                        LogUtils.logErrorAction(log.tag, "error parsing server response")
                                .call(e);
                    }
                }

                views.setError(errorMessage);
            } else {
                LogUtils.logErrorAction(log.tag, "http client error")
                        .call(error);

                views.setError(getString(R.string.register_username_error_network));
            }
        }
    }

    private final View.OnClickListener doClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons and dispatches on the view id.
            switch (v.getId()) {
                case R.id.registerUsername_button_submit:
                    RegisterUsernameActivity.this.doSubmit(v);
                    break;
                case R.id.registerUsername_button_cancel:
                    RegisterUsernameActivity.this.doCancel(v);
                    break;
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionSubmit = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean doEditorAction = false;

            // IME_NULL is the action id an Enter key press reports, so Enter in the username field
            // submits, and returning true consumes it.
            if (v == views.editTextUsername && actionId == EditorInfo.IME_NULL) {
                doEditorAction = true;
                doSubmit(null);
            }

            return doEditorAction;
        }
    };

    /**
     * Holds the layout's views, found once in onCreate, plus the progress and error display state.
     */
    private class Views {
        final Button buttonSubmit;
        final Button buttonCancel;
        final EditText editTextUsername;
        final ProgressBar progressBarSubmit;
        final TextView textViewError;
        final TextView textViewMessage;
        final TextView textViewUsernamePrefix;
        /**
         * The message's original colours are saved so reset can restore them.
         */
        final ColorStateList textViewMessageColor;

        Views() {
            buttonSubmit = viewById(R.id.registerUsername_button_submit);
            buttonCancel = viewById(R.id.registerUsername_button_cancel);
            editTextUsername = viewById(R.id.registerUsername_editText_username);
            progressBarSubmit = viewById(R.id.registerUsername_progressBar_submit);
            textViewError = viewById(R.id.registerUsername_textView_error);
            textViewMessage = viewById(R.id.registerUsername_textView_message);
            textViewUsernamePrefix = viewById(R.id.registerUsername_textView_usernamePrefix);
            textViewMessageColor = textViewMessage.getTextColors();
        }

        void setError(CharSequence message) {
            textViewError.setText(message);
            // INVISIBLE rather than GONE keeps the error line's space in the layout, so showing it
            // does not shift other views.
            textViewError.setVisibility(message != null ? View.VISIBLE : View.INVISIBLE);
        }

        void setInProgress(boolean inProgress) {
            progressBarSubmit.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
            // The field and Submit are disabled while a request is in flight.
            editTextUsername.setEnabled(!inProgress);

            buttonSubmit.setEnabled(!inProgress);
        }

        boolean isInProgress() {
            return progressBarSubmit.getVisibility() == View.VISIBLE;
        }

        /**
         * Called from onDestroy to put every view back into its idle state.
         */
        void reset() {
            setError(null);
            setInProgress(false);
            views.editTextUsername.setTextColor(colorLightPurpleText);
            views.textViewMessage.setText(R.string.register_username_hint);
            views.textViewMessage.setTextColor(textViewMessageColor);
        }
    }

    /**
     * The cast is unchecked, so a wrong view type only fails as a ClassCastException where the
     * result is assigned; an unknown id throws IllegalStateException showing the numeric id.
     */
    private <A> A viewById(int id) {
        //noinspection unchecked
        View view = findViewById(id);
        if (view == null) {
            throw new IllegalStateException("view not found '" + id + "'");
        }

        return (A) view;
    }
}
