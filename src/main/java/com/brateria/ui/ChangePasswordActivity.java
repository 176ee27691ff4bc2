/*
 * Lets the user change their password. Three fields are checked locally, then the current and new
 * values go to UsersClient.changePassword, and the result comes back on the main thread. Live
 * watchers on the new and confirmation fields flag a confirmation that can no longer match, and
 * Save repeats the full check. While a request is in flight, savingPassword is set and the fields
 * are disabled. Success closes the screen with a toast, while failure maps the server's error JSON
 * onto field errors or a toast and re-enables the fields.
 */
package com.brateria.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brateria.model.UserSelf;
import com.brateria.net.UsersClient;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.Log;
import com.brateria.widget.DasherActionBar;

import im.dasher.R;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ChangePasswordActivity extends ActivityCompat {

    // Collaborators
    private UsersClient mUsersClient;

    // State
    private EditText mCurrentPwd;
    private EditText mNewPwd;
    private EditText mConfirmPwd;
    /**
     * True between progressStart and progressEnd, and blocks a second save while a request is
     * pending.
     */
    private boolean savingPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) return;

        setContentView(R.layout.activity_change_password);

        // Text
        mCurrentPwd = (EditText)findViewById(R.id.change_password_current);
        mNewPwd = (EditText)findViewById(R.id.change_password_new);
        mConfirmPwd = (EditText)findViewById(R.id.change_password_confirm);

        // Apply "don't match" validator
        mNewPwd.addTextChangedListener(mNewPwdValidateTextWatcher);
        // Together with the watcher above, editing either field re-checks the pair through
        // confirmPasswordValidate.
        mConfirmPwd.addTextChangedListener(mConfirmPwdValidateTextWatcher);

        // Dependencies
        mUsersClient = app().deps().usersClient();

        // Setup action bar
        DasherActionBar actionBar = DasherActionBar.getDasherActionBar(this, true);
        actionBar.getOriginalActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Close activity
                super.onBackPressed();
            } break;
            case R.id.save: {
                // Nothing happens while a save is pending or when local validation fails.
                // Validation runs only when no save is pending, so field errors are not redrawn
                // mid-request.
                if (!savingPassword && validateAndShowIfErrors()) {

                    progressStart();

                    // Results are delivered on the main thread because both actions touch views
                    // and show toasts. SuccessAction finishes the screen; ErrorAction reports the
                    // failure and calls progressEnd.
                    mUsersClient.changePassword(
                            mCurrentPwd.getText().toString(),
                            mNewPwd.getText().toString())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessAction(), new ErrorAction());
                }
            } break;
            default: {
                handled = super.onOptionsItemSelected(item);
            } break;
        }
        return handled;
    }

    // ... Helpers

    private void progressStart() {
        // Disabling the fields keeps the submitted values from being edited while the request
        // runs.
        savingPassword = true;
        mCurrentPwd.setEnabled(false);
        mNewPwd.setEnabled(false);
        mConfirmPwd.setEnabled(false);
    }

    private void progressEnd() {
        // Called only from ErrorAction, because the success path finishes the activity instead.
        savingPassword = false;
        mCurrentPwd.setEnabled(true);
        mNewPwd.setEnabled(true);
        mConfirmPwd.setEnabled(true);
    }

    /** Flags the confirmation field when it can no longer match the new password */
    private void confirmPasswordValidate(String pwd, String confirm) {

        // If invalid, do not override an existing error
        if (!confirm.isEmpty() && !pwd.isEmpty()
                && (confirm.length() > pwd.length() || !pwd.startsWith(confirm))) {
            // The condition fails a confirmation that is longer than the new password or is not a
            // prefix of it. With new "secret", "sec" passes, while "sex" and "secrets" fail. If
            // either field is empty, the error is cleared instead.
            if (mConfirmPwd.getError() == null) {
                mConfirmPwd.setError(getString(R.string.update_password_confirm_new_password_error_mismatch));
            }
        } else if (mConfirmPwd.getError() != null){
            // Clearing also removes a mismatch error left by validateAndShowIfErrors once the
            // confirmation becomes a valid prefix again.
            mConfirmPwd.setError(null);
        }
    }

    private TextWatcher mNewPwdValidateTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {

            String pwd = s.toString();
            String confirm = mConfirmPwd.getText().toString();
            confirmPasswordValidate(pwd, confirm);

        }
    };

    private TextWatcher mConfirmPwdValidateTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {

            String pwd = mNewPwd.getText().toString();
            String confirm = s.toString();
            confirmPasswordValidate(pwd, confirm);

        }
    };

    // ... Validation

    private boolean validateAndShowIfErrors() {
        // Every check runs even after a failure, so all failing fields show their errors at once.
        boolean valid = true;

        if (mCurrentPwd.getText().length() < 1) {
            mCurrentPwd.setError(getString(R.string.update_password_old_password_error_required));
            valid = false;
        }
        if (mNewPwd.getText().length() < 1) {
            mNewPwd.setError(getString(R.string.update_password_new_password_error_required));
            valid = false;
        }

        // Not equal
        if (!mNewPwd.getText().toString().equals(mConfirmPwd.getText().toString())) {
            // Unlike the live watcher, Save needs an exact match, so a confirmation that is only a
            // prefix fails here.
            mConfirmPwd.setError(getString(R.string.update_password_confirm_new_password_error_mismatch));
            valid = false;
        }

        return valid;
    }

    // ... For testing

    public void setUsersClient(UsersClient client) {
        // onCreate assigns mUsersClient from app().deps(), so a client set before onCreate runs is
        // replaced.
        mUsersClient = client;
    }

    // ... Async actions

    private class SuccessAction implements Action1<UserSelf> {
        @Override
        public void call(UserSelf userSelf) {
            // Finishing without progressEnd leaves the fields disabled, which has no effect
            // because the screen closes.
            finish();
            Toast.makeText(ChangePasswordActivity.this, R.string.update_password_submit_success, Toast.LENGTH_SHORT).show();
        }
    }

    private void showGenericError() {
        Toast.makeText(ChangePasswordActivity.this, R.string.update_password_submit_failure, Toast.LENGTH_SHORT).show();
    }

    private class ErrorAction implements Action1<Throwable> {
        @Override
        public void call(Throwable e) {

            // NETWORK failures and any error that is not a RetrofitError get the network toast.
            // Only other Retrofit error kinds have their body parsed.
            if (e instanceof RetrofitError
                    && ((RetrofitError) e).getKind() != RetrofitError.Kind.NETWORK) {

                RetrofitError retrofitError = (RetrofitError) e;

                // Try to parse error
                JsonObject responseJson = null;
                // A body that cannot be read as a JSON object is logged and leaves responseJson
                // null, which leads to the server-error toast.
                try {
                    responseJson = ((JsonElement) retrofitError.getBodyAs(JsonElement.class)).getAsJsonObject();
                } catch (Exception e2) {
                    Log.e("ChangePassword", "Error happened parsing the json error: " + e2.getMessage(), e2);
                }

                if (responseJson != null
                        && responseJson.has("error")
                        && responseJson.get("error").isJsonObject()) {

                    JsonObject error = responseJson.get("error").getAsJsonObject();
                    // The expected shape is
                    // {"error":{"errors":{"new_password":[...],"old_password":[...]}}}. Anything
                    // else ends in the server-error toast.
                    if (error.has("errors")
                            && error.get("errors").isJsonObject()) {


                        // Process
                        if (!processOldAndNewPasswordErrors(error.get("errors").getAsJsonObject())) {
                            // errors was an object but held neither array, so a generic failure
                            // toast is shown.
                            showGenericError();
                        }
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, R.string.update_password_error_server, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(ChangePasswordActivity.this, R.string.update_password_error_server, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(ChangePasswordActivity.this, R.string.update_password_error_network, Toast.LENGTH_SHORT).show();
            }

            // Runs on every error path, re-enabling the fields and allowing another save.
            progressEnd();
        }


        private boolean processOldAndNewPasswordErrors(JsonObject errors) {
            // Becomes true when either known key holds an array, even an empty one.
            boolean handled = false;

            if (errors.has("new_password")
                    && errors.get("new_password").isJsonArray()) {

                // Iterate
                JsonArray array = errors.get("new_password").getAsJsonArray();
                if (array.size() > 0) {

                    boolean anyHandled = false;
                    for (int index=0; index < array.size(); index++) {

                        // A "minLength" code wins over other codes in any order. It sets its
                        // message and stops later unknown codes from overwriting it, while an
                        // unknown code before it is overwritten. So ["x","minLength"] and
                        // ["minLength","x"] both show the min-length error.
                        if (array.get(index).getAsString().equals("minLength")) {
                            mNewPwd.setError(getString(R.string.update_password_new_password_error_min_length));
                            anyHandled = true;
                        } else if (!anyHandled) {
                            // Default message regardless
                            mNewPwd.setError(getString(R.string.update_password_new_password_error_invalid));
                        }
                    }
                } else {
                    // An empty array still marks the field with the generic invalid message.
                    mNewPwd.setError(getString(R.string.update_password_new_password_error_invalid));
                }

                handled = true;
            }
            if (errors.has("old_password")
                    && errors.get("old_password").isJsonArray()) {

                // Iterate
                JsonArray array = errors.get("old_password").getAsJsonArray();
                if (array.size() > 0) {

                    boolean anyHandled = false;
                    for (int index=0; index < array.size(); index++) {

                        // Both branches set the same message, so any old_password code shows the
                        // invalid-password error.
                        if (array.get(index).getAsString().equals("invalid")) {
                            mCurrentPwd.setError(getString(R.string.update_password_old_password_error_invalid));
                            anyHandled = true;
                        } else if (!anyHandled) {
                            // Default message regardless
                            mCurrentPwd.setError(getString(R.string.update_password_old_password_error_invalid));
                        }
                    }
                } else {
                    mCurrentPwd.setError(getString(R.string.update_password_old_password_error_invalid));
                }

                handled = true;
            }

            return handled;
        }


    }
}
