/*
 * Runs a sign-in screen with one field for an email, phone number or username and one for a
 * password, checks both locally, then calls AuthClient.login and handles the result on the main
 * thread. Views looks up the widgets once and holds the form state; whether a request is running
 * is read back from the progress bar's visibility, which blocks double submissions. Text watchers
 * restore field colors and enable the log-in button only when both fields are non-blank. On
 * success the application completes the login and WelcomeActivity finishes the flow; on failure
 * the HTTP status picks the message shown. A reset-password screen can be opened, and the email it
 * returns fills in the form.
 */
package com.brateria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brateria.model.ErrorResponse;
import com.brateria.model.LoginResponse;
import com.brateria.model.SystemMessage;
import com.brateria.net.AuthClient;
import com.brateria.net.ClientFactory;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.ServerUrlMenuHelper;
import com.brateria.ui.util.SystemMessageUtils;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.PhoneNumberUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ValidationUtils;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import retrofit.RetrofitError;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LogInActivity extends ActivityCompat implements 
		SystemMessageDialogFragment.OnExitClickedListener {
	
	private static final TaggedLog log = TaggedLog.of(LogInActivity.class);

	/**
	 * Intent extra written by withPhone and read in onCreate to pre-fill the email/phone field.
	 */
	private static final String EXTRA_PHONE = "phone";
	
	/**
	 * Matched in onActivityResult to recognise the result coming back from ResetPasswordActivity.
	 */
	private static final int REQUEST_CODE_RESET_PASSWORD = 51661;
	
	/**
	 * Replaced with a new client in every onResume, so a click handled after resume always uses a
	 * fresh one.
	 */
	private AuthClient authClient = null;

	private InputMethodManager imm = null;
	
	private PhoneNumberUtils phoneNumberUtils = null;
	
	private ServerUrlMenuHelper serverUrlMenuHelper = null;
	
	private Views views = null;
	
	/**
	 * Stay -1 until onCreate loads them; gold marks a field that failed validation and light
	 * purple is the normal text color.
	 */
	private int colorGoldText = -1;
	private int colorLightPurpleText  = -1;
	
	/**
	 * Holds the only login request in flight; cancelRequests unsubscribes it on finish, on destroy
	 * and before the reset-password screen opens.
	 */
	private Subscription subLogin = null;
	
	/**
	 * One listener serves both buttons and dispatches on the view id.
	 */
	private final View.OnClickListener doClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.login_button_logIn:
				doLogIn(view);
				break;
			case R.id.login_button_forgotPassword:
				doForgotPassword(view);
				break;
			}
		}
	};
	
	/**
	 * Turns progress off first so the form works again. If isNonNetworkRetrofitError is false, the
	 * throwable is logged and shown as a network error; otherwise it is cast to RetrofitError and
	 * its HTTP status picks the message.
	 */
	private final Action1<Throwable> onLoginErrorAction = new Action1<Throwable>() {
		@Override
		public void call(Throwable t) {
			views.setInProgress(false);
			if (!IoUtils.isNonNetworkRetrofitError(t)) {
				LogUtils.logErrorAction(log.tag, "http client error")
					.call(t);
				views.setError(getString(R.string.login_error_network));
			} else {
				final RetrofitError re = (RetrofitError)t;
				final int status = IoUtils.retrofitHttpStatus(re);
				if (status == 401) {
					views.setError(getString(
							R.string.login_error_wrong_password));
				} else if (status == 400) {
					// Starts from the wrong-password text and replaces it only if the body parses;
					// any exception while parsing is logged and the default stays, so a 400 with
					// an unreadable body still shows wrong password.
					String error = getString(
							R.string.login_error_wrong_password);
					try {
						// the body may carry a system message to show instead
						final SystemMessage sysMsg = 
							SystemMessageUtils.getSystemMessage(
								IoUtils.retrofitHttpBodyJson(re));
						// A non-null result from the manager is shown as a dialog and its text
						// goes in the error line; on null, the message inside the ErrorResponse
						// body is used.
						final SystemMessage check =
							app().deps().systemMessageManager()
								.checkSystemMessage(sysMsg);
						if (check != null) {
							SystemMessageUtils.showSystemMessage(
								LogInActivity.this, check);
							error = check.getText();
						} else {
							final ErrorResponse er = (ErrorResponse) re.getBodyAs(
								ErrorResponse.class);
							error = er.getError().getMsg();
						}
					} catch (Exception ex) {
						LogUtils.logErrorAction(
								log.tag, "error parsing server response")
							.call(ex);
					}
					views.setError(error);
				} else {
					// Any other status, such as 500, is logged and shown as a generic server
					// error.
					LogUtils.logErrorAction(log.tag, "http client error")
						.call(t);
					views.setError(getString(R.string.login_error_server));
				}
			}
		}
	};
	
	private final Action1<LoginResponse> onLoginOkAction = new Action1<LoginResponse>() {
		@Override
		public void call(LoginResponse r) {
			// A response counts as success only if the success flag is set and the token is
			// non-null; on success progress stays on because the screen is being finished.
			if (!r.getSuccess() || r.getAuthToken() == null) {
				views.setInProgress(false);
				views.setError(getString(R.string.login_error_server));
			} else {
				app().completeLogin(r);
				WelcomeActivity.finishSuccess(LogInActivity.this, false);
			}
		}
	};
	
	public static Intent withPhone(Intent i, String phone) {
		// A null intent or null phone returns the intent unchanged, so callers can always pass the
		// result on.
		if (i == null || phone == null) {
			return i;
		} else {
			return i.putExtra(EXTRA_PHONE, phone);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the activity is already finishing after super.onCreate, layout and wiring are skipped
		// and views stays null, which is why onDestroy checks for null.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_login);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(0f);
		}
		
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		phoneNumberUtils = new PhoneNumberUtils(this);
		serverUrlMenuHelper = new ServerUrlMenuHelper(this);
		views = new Views();
		
		colorGoldText = ContextCompat.getColor(this, R.color.goldText);
		colorLightPurpleText = ContextCompat.getColor(this, R.color.purpleText);
		
		// The keyboard action on the password field submits the form.
		views.editTextPassword.setOnEditorActionListener(
				editorActionLogIn);
		// Each field gets its own recolor watcher plus the shared watcher that enables the log-in
		// button.
		for (EditText e : editTexts(views.editTextEmailPhone,
				views.editTextPassword)) {
			e.addTextChangedListener(clearErrorIndicatorsOnTextChange(e));
			e.addTextChangedListener(checkReqFieldsOnTextChange);
		}
		
		final String preFillPhone = 
			(getIntent() != null) ?
				getIntent().getStringExtra(EXTRA_PHONE) : null;
		// With a phone supplied, focus moves straight to the password.
		if (preFillPhone != null) {
			views.editTextEmailPhone.setText(preFillPhone);
			ViewUtils.focusAndSelect(views.editTextPassword, true);
		}
		
		views.buttonLogIn.setOnClickListener(doClick);
		views.buttonForgotPassword.setOnClickListener(doClick);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		authClient = ClientFactory.makeAuthClient(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		final View focusedView = getWindow().getCurrentFocus();
		if (hasFocus && focusedView instanceof EditText) {
			// The keyboard request is posted so that it runs after the focus change has been
			// handled.
			focusedView.post(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(focusedView, 0);
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The server URL submenu is offered only in builds that are not public.
		if (!ApplicationUtils.isPublicBuild(this)) {
			serverUrlMenuHelper.createSubMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancelling before reset means no login callback touches the views after teardown starts.
		cancelRequests();
		if (views != null) {
			views.reset();
		}
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// Covers every way of leaving: success, the up button and the exit action of the
		// system-message dialog.
		cancelRequests();
		super.finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The server URL helper gets first claim on menu items; the up button ends the screen with
		// RESULT_CANCELED.
		if (!serverUrlMenuHelper.onItemSelected(item)) {
			switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_RESET_PASSWORD:
			// Three cases: a returned email that differs from the field replaces it and focuses
			// the password; otherwise a non-empty field keeps its text and focuses the password;
			// an empty field gets focus itself. Null data or other request codes do nothing.
			if (data != null) {
				final String resetEmail = data.getStringExtra("email");
				if (resetEmail != null && resetEmail.length() > 0 &&
						!resetEmail.equals(views.editTextEmailPhone
								.getText().toString())) {
					views.editTextEmailPhone.setText(resetEmail);
					if (views.editTextPassword.requestFocus()) {
						views.editTextPassword.selectAll();
					}
				} else if (views.editTextEmailPhone.getText()
						.toString().length() > 0) {
					if (views.editTextPassword.requestFocus()) {
						views.editTextPassword.selectAll();
					}
				} else {
					views.editTextEmailPhone.requestFocus();
				}
			}
			break;
		}
	}

	public void doForgotPassword(View view) {
		cancelRequests();
		final Intent intent = new Intent(getApplicationContext(), 
				ResetPasswordActivity.class);
		// The current text is sent under "email" even when it is a phone number or username.
		if (views.editTextEmailPhone.getText().length() > 0) {
			intent.putExtra("email", views.editTextEmailPhone
					.getText().toString());
		}
		startActivityForResult(intent, REQUEST_CODE_RESET_PASSWORD);
	}

	public void doLogIn(View view) {
		// The progress bar's visibility doubles as the busy flag, so repeated taps or Enter
		// presses start one request.
		if (views.isInProgress()) {
			return;
		}
		views.setInProgress(true);
		views.setError(null);
		// Both validators run so that both fields get recolored; since each writes the error line,
		// the email/phone message replaces the password one when both fail.
		final boolean validPassword = validatePassword();
		final boolean validEmailPhone = validateEmailPhone();
		if (validEmailPhone && validPassword) {
			final String emailPhone = views.editTextEmailPhone.getText()
					.toString();
			final String password = views.editTextPassword.getText().toString();
			subLogin = authClient.login(emailPhone, password)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(onLoginOkAction, onLoginErrorAction);
		} else {
			// Validation failed, so the form is re-enabled right away without a request.
			views.setInProgress(false);
		}
	}
	
	private boolean validatePassword() {
		boolean result = true;
		if (StringUtils.isBlank(views.editTextPassword.getText().toString())) {
			views.setError(getString(R.string.login_password_error_required));
			views.editTextPassword.setTextColor(colorGoldText);
			result = false;
		}
		return result;
	}
	
	/**
	 * Accepts an email, a phone number checked against the locale's example mobile number, or a
	 * username; the invalid message includes that example formatted for display.
	 */
	private boolean validateEmailPhone() {
		boolean result = false;
		final String emailPhone =
			views.editTextEmailPhone.getText().toString();
		if (StringUtils.isBlank(emailPhone)) {
			views.setError(getString(R.string.login_email_phone_error_required));
			views.editTextEmailPhone.setTextColor(colorGoldText);
		} else {
			final String examplePhone =
					phoneNumberUtils.exampleMobileNumber();
			if (ValidationUtils.isValidEmail(emailPhone) ||
					ValidationUtils.isValidPhone(emailPhone, examplePhone) ||
					ValidationUtils.isValidUsername(emailPhone)) {
				views.editTextEmailPhone.setTextColor(colorLightPurpleText);
				result = true;
			} else {
				final String errorMsg = getString(
						R.string.login_email_phone_error_invalid,
						PhoneNumberUtils.formatPhoneForUi(examplePhone));
				views.setError(errorMsg);
				views.editTextEmailPhone.setTextColor(colorGoldText);
			}
		}
		return result;
	}
	
	private boolean checkReqField(EditText editText) {
		return !StringUtils.isBlank(editText.getText().toString());
	}
	
	private void cancelRequests() {
		if (subLogin != null) {
			// After unsubscribing, neither the success action nor the error action runs for that
			// request.
			subLogin.unsubscribe();
		}
	}
	
	private TextWatcher clearErrorIndicatorsOnTextChange(final EditText editText) {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit undoes the gold error color on that field.
				editText.setTextColor(colorLightPurpleText);
			}
		};
	}
	
	private TextWatcher checkReqFieldsOnTextChange = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Runs after each edit to either field; until the first edit the button keeps the
			// state set in the layout.
			final boolean haveEmailPhone =
				checkReqField(views.editTextEmailPhone);
			final boolean havePassword =
				checkReqField(views.editTextPassword);
			final boolean enable = haveEmailPhone && havePassword;
			views.buttonLogIn.setEnabled(enable);
		}
	};
	
	private final TextView.OnEditorActionListener editorActionLogIn = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean result = false;
			// IME_NULL is reported for the Enter key; doLogIn is called with null because it never
			// reads its view.
			if (view == views.editTextPassword &&
					actionId == EditorInfo.IME_NULL) {
				doLogIn(null);
				result = true;
			}
			return result;
		}
	};
	
	private EditText[] editTexts(EditText ... editTexts) {
		return editTexts;
	}
	
	/**
	 * The return type is inferred from the field being assigned.
	 */
	private <V> V viewById(int id) {
		return ViewUtils.findViewById(this, id);
	}
	
	/**
	 * The field initializers look up widgets on construction, so a Views must be created only
	 * after setContentView.
	 */
	private class Views {
		final Button buttonLogIn =
			LogInActivity.this.viewById(R.id.login_button_logIn);
		final Button buttonForgotPassword =
			LogInActivity.this.viewById(R.id.login_button_forgotPassword);
		
		final EditText editTextEmailPhone =
			LogInActivity.this.viewById(R.id.login_editText_email);
		final EditText editTextPassword =
			LogInActivity.this.viewById(R.id.login_editText_password);
		
		final ProgressBar progressBarLogIn =
			LogInActivity.this.viewById(R.id.login_progressBar_login);
		
		final TextView textViewError =
			LogInActivity.this.viewById(R.id.login_textView_error);
		
		void setError(CharSequence errorText) {
			textViewError.setText(errorText);
			textViewError.setVisibility(errorText != null ?
					View.VISIBLE : View.INVISIBLE);
		}
		
		/**
		 * Turning progress off re-enables the log-in button even if a field is blank, until the
		 * next edit runs the required-field check again.
		 */
		void setInProgress(boolean inProgress) {
			progressBarLogIn.setVisibility(
					inProgress ? View.VISIBLE : View.INVISIBLE);
			editTextEmailPhone.setEnabled(!inProgress);
			editTextPassword.setEnabled(!inProgress);
			buttonLogIn.setEnabled(!inProgress);
		}
		
		boolean isInProgress() {
			return progressBarLogIn.getVisibility() == View.VISIBLE;
		}
		
		/**
		 * Clears the error and restores the normal color on both fields; views here refers to this
		 * same instance.
		 */
		void reset() {
			setError(null);
			views.editTextEmailPhone.setTextColor(
					LogInActivity.this.colorLightPurpleText);
			views.editTextPassword.setTextColor(
					LogInActivity.this.colorLightPurpleText);
		}
	}

	@Override
	public void onExitClicked() {
		finish();
	}
}
