/*
 * Drives a screen that asks the server to send a password reset mail for one email address.
 * onCreate builds the Views holder after the layout is set, wires the email field's listeners and
 * prefills the field from the EXTRA_EMAIL intent extra. doResetPassword validates the field and
 * subscribes to AuthClient.resetPassword, and the success and error actions update the same Views
 * on the main thread. The in-progress state lives in the progress bar's visibility and blocks a
 * second submit. finish and onDestroy unsubscribe the pending request, and leaving by Up or the
 * cancel button hands the current email text back as the result.
 */
package com.brateria.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

import com.brateria.model.ErrorResponse;
import com.brateria.model.ResetPasswordResponse;
import com.brateria.net.AuthClient;
import com.brateria.net.ClientFactory;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.Log;
import com.brateria.util.LogUtils;
import com.brateria.util.ValidationUtils;

import im.dasher.R;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;
import rx.functions.Action1;

public class ResetPasswordActivity extends ActivityCompat {
    /**
     * Intent key used both to read the prefilled address in onCreate and to return the typed
     * address in done; onCreate reads the same literal "email".
     */
    public static final String EXTRA_EMAIL = "email";
    /**
     * Created in onCreate and again on every onResume, so doResetPassword uses the client made on
     * the latest resume.
     */
    private AuthClient authClient = null;
    private InputMethodManager imm = null;
    private ResetPasswordActivity.Views views = null;
    private int colorGoldText = -1;
    private int colorLightPurpleText = -1;
    /**
     * Handle to the latest reset request; cancelRequests unsubscribes it so its result actions
     * stop reaching the views.
     */
    private Subscription subResetPassword = null;
    private final TextView.OnEditorActionListener editorActionResetPassword = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only EditorInfo.IME_NULL on the email field submits. Other editor
            // actions return false and keep their default handling.
            if(v == ResetPasswordActivity.this.views.editTextEmail
                    && actionId == EditorInfo.IME_NULL) {
                // Passing null is fine because doResetPassword never reads its view argument.
                ResetPasswordActivity.this.doResetPassword(null);
                handled = true;
            }

            return handled;
        }
    };
    /**
     * Keeps the reset button enabled only while the email field has at least one non-whitespace
     * character, so "  " leaves it disabled.
     */
    private TextWatcher checkReqFieldsOnTextChange = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            boolean hasRequiredFields = ResetPasswordActivity.this.checkReqField(ResetPasswordActivity.this.views.editTextEmail);
            ResetPasswordActivity.this.views.buttonResetPassword.setEnabled(hasRequiredFields);
        }
    };

    public ResetPasswordActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when finish was already called during super.onCreate; views then stays
        // null, which is why onDestroy checks it.
        if(!this.isFinishing()) {
            this.setContentView(R.layout.activity_reset_password);
            final ActionBar actionBar = this.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setElevation(0.0F);
            }

            this.imm = (InputMethodManager)this.getSystemService("input_method");
            // Must come after setContentView: every Views field is looked up with viewById, which
            // throws IllegalStateException if the layout lacks the id.
            this.views = new ResetPasswordActivity.Views();
            this.views.buttonResetPassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ResetPasswordActivity.this.doResetPassword(v);
                }
            });
            this.colorGoldText = ContextCompat.getColor(this, R.color.goldText);
            this.colorLightPurpleText = ContextCompat.getColor(this, R.color.lightPurpleText);
            this.views.editTextEmail.setOnEditorActionListener(this.editorActionResetPassword);
            // Two watchers on one field: the first restores the text color after a validation
            // error, the second re-evaluates whether the reset button is enabled.
            this.views.editTextEmail.addTextChangedListener(this.clearErrorIndicatorsOnTextChange(this.views.editTextEmail));
            this.views.editTextEmail.addTextChangedListener(this.checkReqFieldsOnTextChange);
            String email = this.getIntent().getStringExtra("email");
            // The extra is applied only if it is a non-empty valid address that differs from the
            // field's current text; otherwise the field just takes focus with its text unchanged.
            if(email != null && email.length() > 0 && ValidationUtils.isValidEmail(email) && !email.equals(this.views.editTextEmail.getText().toString())) {
                this.views.editTextEmail.setText(email);
                if(this.views.editTextEmail.requestFocus()) {
                    // Places the cursor after the last character, e.g. index 6 for a six-character
                    // address, so typing appends.
                    this.views.editTextEmail.setSelection(email.length());
                }
            } else {
                this.views.editTextEmail.requestFocus();
            }

            this.authClient = ClientFactory.makeAuthClient(this);
        }

    }

    protected void onResume() {
        super.onResume();
        this.authClient = ClientFactory.makeAuthClient(this);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Shows the soft keyboard whenever the window regains focus with an EditText focused; the
        // call is posted so it runs after the focus change has been dispatched.
        final View focusedView = this.getWindow().getCurrentFocus();
        if(hasFocus && focusedView instanceof EditText) {
            focusedView.post(new Runnable() {
                public void run() {
                    ResetPasswordActivity.this.imm.showSoftInput(focusedView, 0);
                }
            });
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // The action bar Up arrow ends the screen the same way as the cancel button, returning
            // the current email.
            case android.R.id.home:
                this.done();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected void onDestroy() {
        // Unsubscribes before resetting the views so a late response cannot write into them
        // afterwards.
        this.cancelRequests();
        if(this.views != null) {
            this.views.reset();
        }

        super.onDestroy();
    }

    /**
     * Reports the field's current text, which may be empty or unvalidated, under EXTRA_EMAIL so
     * the caller can reuse it.
     */
    private void done() {
        // RESULT_OK is set for both Up and cancel.
        this.setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, this.views.editTextEmail.getText().toString()));
        this.finish();
    }

    public void doResetPasswordCancel(View view) {
        this.done();
    }

    /**
     * Overridden so every finish path, including done, drops the pending request before the
     * activity goes away.
     */
    public void finish() {
        this.cancelRequests();
        super.finish();
    }

    public void doResetPassword(View view) {
        // While a request is pending the progress bar is visible, so repeated taps or IME submits
        // are ignored until a callback clears it.
        if(!this.views.isInProgress()) {
            // Progress is switched on before validation and off again if validation fails; any old
            // error is cleared first.
            this.views.setInProgress(true);
            this.views.setError(null);
            if(!this.validateEmail()) {
                this.views.setInProgress(false);
            } else {
                final String email = this.views.editTextEmail.getText().toString();
                // observeOn the main thread lets both actions touch views directly; the
                // subscription is kept so it can be cancelled.
                this.subResetPassword = this.authClient.resetPassword(email).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResetPasswordActivity.OnResetPasswordResponseOKAction(), new ResetPasswordActivity.OnResetPasswordErrorAction());
            }
        }

    }

    private void cancelRequests() {
        if(this.subResetPassword != null) {
            this.subResetPassword.unsubscribe();
        }

    }

    /**
     * Shared success path, reached from a normal response or from an error body that carries a
     * sent time: it shows the sent hint in green and relabels the cancel button.
     */
    private void onResetPasswordComplete() {
        this.views.setInProgress(false);
        this.views.textViewMessage.setText(R.string.reset_password_sent_hint);
        this.views.textViewMessage.setTextColor(this.getResources().getColor(R.color.green));
        this.views.buttonCancel.setText(R.string.reset_password_done_button);
    }

    /**
     * Whitespace-only input such as " \t" counts as empty and gets the required error; non-empty
     * text failing ValidationUtils.isValidEmail gets the invalid error. Both color the field gold,
     * and a valid address restores the light purple text.
     */
    private boolean validateEmail() {
        boolean valid = false;
        String email = this.views.editTextEmail.getText().toString();
        if(email != null && email.replaceAll("\\s", "").length() >= 1) {
            if(!ValidationUtils.isValidEmail(email)) {
                this.views.setError(this.getString(R.string.reset_password_email_error_invalid));
                this.views.editTextEmail.setTextColor(this.colorGoldText);
            } else {
                this.views.editTextEmail.setTextColor(this.colorLightPurpleText);
                valid = true;
            }
        } else {
            this.views.setError(this.getString(R.string.reset_password_email_error_required));
            this.views.editTextEmail.setTextColor(this.colorGoldText);
        }

        return valid;
    }

    /**
     * Strips all whitespace before measuring, so "a b" counts as present with length 2.
     */
    private boolean checkReqField(EditText editText) {
        String val = editText.getText().toString();
        return val != null && val.replaceAll("\\s+", "").length() > 0;
    }

    private TextWatcher clearErrorIndicatorsOnTextChange(final EditText editText) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit restores the normal color set aside by validateEmail's gold; the error
            // message itself stays until the next submit.
            public void afterTextChanged(Editable s) {
                editText.setTextColor(ResetPasswordActivity.this.colorLightPurpleText);
            }
        };
    }

    protected boolean requiresLogin() {
        return false;
    }

    /**
     * Unchecked cast to whatever type the caller expects; a wrong view type surfaces as
     * ClassCastException at the call site, a missing id as IllegalStateException naming the
     * numeric id.
     */
    private <A> A viewById(int id) {
        View view = this.findViewById(id);
        if(view == null) {
            throw new IllegalStateException("view not found \'" + id + "\'");
        } else {
            return (A)view;
        }
    }

    private class OnResetPasswordErrorAction implements Action1<Throwable> {
        private OnResetPasswordErrorAction() {
        }

        public void call(Throwable throwable) {
            // Progress is cleared first so the user can retry whichever branch follows.
            ResetPasswordActivity.this.views.setInProgress(false);
            // Only non-network Retrofit errors carry a server body worth parsing; network failures
            // and any other throwable show the network message.
            if(throwable instanceof RetrofitError && ((RetrofitError)throwable).getKind() != RetrofitError.Kind.NETWORK) {
                RetrofitError rfe = (RetrofitError)throwable;
                String msg = ResetPasswordActivity.this.getString(R.string.reset_password_error_server);

                // An error body may still report that the reset mail was sent
                try {
                    if(((ResetPasswordResponse)rfe.getBodyAs(ResetPasswordResponse.class)).getSentAt() != null) {
                        ResetPasswordActivity.this.onResetPasswordComplete();
                        return;
                    }
                } catch (Throwable ignored) {
                }

                // A parse failure or missing body from the sent-time check falls through to here;
                // if this parse also fails, the generic server message stays and the full error is
                // logged.
                try {
                    msg = ((ErrorResponse)rfe.getBodyAs(ErrorResponse.class)).getError().getMsg();
                } catch (Throwable parseError) {
                    Log.e("ResetPasswordActivity", "http client error: " + LogUtils.retrofitErrorToString(rfe), throwable);
                }

                ResetPasswordActivity.this.views.setError(msg);
            } else {
                Log.e("ResetPasswordActivity", "http client error", throwable);
                ResetPasswordActivity.this.views.setError(ResetPasswordActivity.this.getString(R.string.reset_password_error_network));
            }

        }
    }

    private class OnResetPasswordResponseOKAction implements Action1<ResetPasswordResponse> {
        private OnResetPasswordResponseOKAction() {
        }

        /**
         * Any successful response counts as sent; its contents are not inspected.
         */
        public void call(ResetPasswordResponse response) {
            ResetPasswordActivity.this.onResetPasswordComplete();
        }
    }

    /**
     * Holds the screen's views, looked up once as field initializers in declaration order, and
     * keeps the in-progress, error and message states consistent.
     */
    private class Views {
        final Button buttonResetPassword = (Button) ResetPasswordActivity.this.viewById(R.id.resetPassword_button_resetPassword);
        final Button buttonCancel = (Button)ResetPasswordActivity.this.viewById(R.id.resetPassword_button_cancel);
        final EditText editTextEmail = (EditText)ResetPasswordActivity.this.viewById(R.id.resetPassword_editText_email);
        final ProgressBar progressBarReset = (ProgressBar)ResetPasswordActivity.this.viewById(R.id.resetPassword_progressBar_reset);
        final TextView textViewError = (TextView)ResetPasswordActivity.this.viewById(R.id.resetPassword_textView_error);
        final TextView textViewMessage = (TextView)ResetPasswordActivity.this.viewById(R.id.resetPassword_textView_message);
        /**
         * Default message colors captured at construction so reset can restore them after the
         * success path turns the text green.
         */
        final ColorStateList textViewMessageColor;

        Views() {
            this.textViewMessageColor = this.textViewMessage.getTextColors();
        }

        void setError(CharSequence error) {
            this.textViewError.setText(error);
            // The error line keeps its space when hidden, so the layout does not shift.
            this.textViewError.setVisibility(error != null?View.VISIBLE:View.INVISIBLE);
        }

        /**
         * When progress ends the button is re-enabled whatever the field holds;
         * checkReqFieldsOnTextChange adjusts it again on the next edit.
         */
        void setInProgress(boolean inProgress) {
            this.progressBarReset.setVisibility(inProgress?View.VISIBLE:View.INVISIBLE);
            this.editTextEmail.setEnabled(!inProgress);
            this.buttonResetPassword.setEnabled(!inProgress);
        }

        /**
         * Progress bar visibility is the only record of a pending request.
         */
        boolean isInProgress() {
            return this.progressBarReset.getVisibility() == View.VISIBLE;
        }

        /**
         * Returns every view to its initial look; called from onDestroy.
         */
        void reset() {
            this.setError(null);
            this.setInProgress(false);
            ResetPasswordActivity.this.views.editTextEmail.setTextColor(ResetPasswordActivity.this.colorLightPurpleText);
            ResetPasswordActivity.this.views.textViewMessage.setText(R.string.reset_password_hint);
            ResetPasswordActivity.this.views.textViewMessage.setTextColor(this.textViewMessageColor);
            ResetPasswordActivity.this.views.buttonCancel.setText(R.string.reset_password_cancel_button);
        }
    }
}
