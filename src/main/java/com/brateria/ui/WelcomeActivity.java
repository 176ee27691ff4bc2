/*
 * Runs the welcome screen shown before the user is logged in: it takes a phone number, validates
 * it locally, and asks the server through authClient.phoneSearch which sign-in path applies. A
 * response carrying a social-login id hands off to fbHelper, a 404 opens registration, and any
 * other success opens email login. Each child screen reports back through onActivityResult, which
 * calls tryCompleteLogin; that checks app().loginResponse(), runs the pending analytics action
 * once, then starts the next screen and finishes. On launcher starts (KitKat and later) it also
 * chains three CustomVideoView intro clips with a logo animation, and the Views holder keeps an
 * in-progress flag that blocks double submits.
 */
package com.brateria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.RawRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.brateria.data.Handlers;
import com.brateria.model.PhoneResponse;
import com.brateria.model.SystemMessage;
import com.brateria.net.AuthClient;
import com.brateria.net.ClientFactory;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.ErrorResponseHelper;
import com.brateria.ui.util.PhoneNumberFormattingTextWatcher;
import com.brateria.ui.util.ServerUrlMenuHelper;
import com.brateria.ui.util.SystemMessageUtils;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.PermissionUtils;
import com.brateria.util.PhoneNumberUtils;
import com.brateria.util.PlayServicesUtils;
import com.brateria.util.ReportingUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ValidationUtils;
import com.brateria.util.ViewUtils;
import com.brateria.util.emoji.EmojiUtils;
import com.brateria.util.ga.GaEvent;

import im.dasher.R;

import java.io.IOException;
import java.util.Date;

import retrofit.RetrofitError;

import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The welcome screen.
 * <p>
 * User hasn't logged in yet.
 */
public class WelcomeActivity extends ActivityCompat implements FacebookLoginHelper.Callbacks {

	/**
	 * Result extra written by finishSuccess and read in onActivityResult, where its default
	 * differs by request code.
	 */
	private static final String EXTRA_IS_NEW_REG = "isNewRegistration";
	/**
	 * Request codes tell onActivityResult which child screen returned; fbHelper gets the first
	 * chance to consume any result.
	 */
	private static final int REQUEST_CODE_LOG_IN = 40111;

	private static final int REQUEST_CODE_REGISTER = 8358;
	private static final int REQ_NO_PHONE = 8360;

	private static final TaggedLog log = TaggedLog.of(WelcomeActivity.class);
    /**
     * Callers may pass a Parcelable Intent under this key; if one is present, tryCompleteLogin
     * launches it instead of the channel list.
     */
    public static final String EXTRA_ONLOGIN_INTENT = WelcomeActivity.class.getName() + ":onLoginIntent";

    /**
     * Created again on every onResume, so it is null until the first resume; doSubmit and
     * getAuthClient depend on resume having run.
     */
    private AuthClient authClient = null;
    private FacebookLoginHelper fbHelper = null;
	private Handlers handlers = null;
	private MenuItem menuItem_prefill = null;
	private PhoneNumberUtils phoneNumberUtils = null;
	private PlayServicesUtils.Helper googleApiHelper = null;

	private ServerUrlMenuHelper serverUrlMenuHelper = null;
	/**
	 * Holds only the most recent phone search; cancelRequests unsubscribes it so its callbacks
	 * stop once the activity finishes or is destroyed.
	 */
	private Subscription subPhoneSearch = null;
	private Views views = null;
    /**
     * Limits ReportingUtils.checkForUpdates to one call per instance in onStart; tryCompleteLogin
     * also sets it.
     */
    private boolean checkedForUpdates = false;
    /**
     * Analytics action picked when a login flow starts, consumed once by tryCompleteLogin and
     * cleared there when no login exists.
     */
    private Action0 loginSuccessAction = null;
    private Intent onLoginIntent = null;

    /**
     * Lets a child activity report success together with a new-registration flag, which
     * onActivityResult reads back for REQUEST_CODE_REGISTER and REQ_NO_PHONE.
     */
    public static void finishSuccess(Activity activity, boolean isNew) {
        activity.setResult(RESULT_OK, new Intent().putExtra(EXTRA_IS_NEW_REG, isNew));
        activity.finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // When the activity is already finishing after super.onCreate, all setup is skipped, so no
        // layout, helpers or views are built.
        if (!isFinishing()) {
            final Intent intent = getIntent();
            if (intent != null) {
                onLoginIntent = intent.getParcelableExtra(EXTRA_ONLOGIN_INTENT);
            }

            setTitle("");
            setContentView(R.layout.activity_welcome);

            handlers = app().deps().handlers();
            phoneNumberUtils = new PhoneNumberUtils(this);
            serverUrlMenuHelper = new ServerUrlMenuHelper(WelcomeActivity.this);
            googleApiHelper = PlayServicesUtils.newHelper(this);
            fbHelper = new FacebookLoginHelper(WelcomeActivity.this);

            // Views must be built after setContentView because its field initializers look up the
            // widgets at construction.
            views = new Views();
            views.textView_version.setText(ApplicationUtils.versionLogString(this));
            views.editText_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(phoneNumberUtils));
            views.editText_phone.setImeActionLabel(null, EditorInfo.IME_ACTION_DONE);
            views.editText_phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // DONE submits at once. IME_NULL comes from a hardware Enter key: both key
                    // down and key up are consumed, but only an up event that is not a repeat and
                    // not canceled submits. For example, one Enter press sends DOWN (consumed, no
                    // submit) and then UP (submit).
                    boolean go = false;
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE:
                            doSubmit(null);
                            go = true;
                            break;
                        case EditorInfo.IME_NULL:
                            if (isEnterKey(event)) {
                                if (isKeyAction(event)) {
                                    doSubmit(null);
                                }
                                go = true;
                            }
                            break;
                    }
                    return go;
                }

                private boolean isEnterKey(final KeyEvent event) {
                    return (null != event) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                }

                private boolean isKeyAction(final KeyEvent event) {
                    return (null != event) && (event.getAction() == KeyEvent.ACTION_UP) &&
                            (event.getRepeatCount() < 1) && (0 == (event.getFlags() & KeyEvent.FLAG_CANCELED));
                }
            });
            // Needed so the ClickableSpan that validatePhone puts into the tagline reacts to taps.
            views.textView_tagline.setMovementMethod(LinkMovementMethod.getInstance());
            // Both views share the doClick listener, which forwards these two ids to
            // doClick(View).
            findViewById(R.id.welcome_button_noPhone).setOnClickListener(doClick);
            findViewById(R.id.welcome_imageView_logo).setOnClickListener(doClick);
        }
	}

    /**
     * Replaces three ViewStubs with video views and chains them. Video 1 starts at once. When it
     * renders, the cover hides and the logo grows over 1500ms after a 2500ms delay. Then video 1
     * fades out over 500ms while the logo slides to its resting place, and video 2 starts when the
     * fade ends. When video 2 renders, video 1 is hidden, the flash is sized, and video 3 starts
     * 5000ms later. Video 3 loops and hides video 2 once it renders. It can run only once per
     * instance, which onResume enforces through firstRun.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void onCreateIntroLayout() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        final View logo = findViewById(R.id.welcome_imageView_logo);
        final View cover = findViewById(R.id.welcome_view_cover);
        final CustomVideoView introVideo1 = new CustomVideoView(this);
        // The tag appears only in this view's log messages.
        introVideo1.tag = "1";

        // flash to put over the last frame of video 2
        final View flash = new View(this);
        flash.setBackgroundColor(Color.WHITE);
        ViewCompat.setAlpha(flash, 0.0f);
        // The flash starts at 0x0 and fully transparent; it is sized later in video 2's callback,
        // once video 3 has a measured size.
        flash.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        ((ViewGroup) findViewById(R.id.welcome_videoView_intro2).getParent()).addView(flash);

        final CustomVideoView introVideo2 = new CustomVideoView(this);
        introVideo2.tag = "2";
        final CustomVideoView introVideo3 = new CustomVideoView(this);
        introVideo3.tag = "3";

        // prepare to animate in logo
        ViewCompat.setAlpha(logo, 0.0f);
        ViewCompat.setScaleX(logo, 0.1f);
        ViewCompat.setScaleY(logo, 0.1f);

        // figure logo translation
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final Resources res = getResources();
        // The logo starts shifted down and later animates to translationY 0. Traced at one pixel
        // per dp on an 800px-high screen: (800-25)/2 = 387; (800-188-98-81)/9 = 433/9 = 48 with
        // integer division, plus 81 = 129; so the offset is -12 + 387 - 129 = 246 px.
        final int screenHeight = metrics.heightPixels;
        final int statusBarHeight = ViewUtils.dpToPx(res, 98);
        final int btmBtnHeight = ViewUtils.dpToPx(res, 25);
        final int textFieldBarHeight = ViewUtils.dpToPx(res, 56) + btmBtnHeight;
        final int videoHeight = ViewUtils.dpToPx(res, 188);
        // magic number to adjust for line spacing
        final int heightOfSeparator = ViewUtils.dpToPx(res, 12);
        ViewCompat.setTranslationY(logo,
                -heightOfSeparator + (screenHeight - btmBtnHeight) / 2
                        - ((screenHeight - videoHeight - statusBarHeight - textFieldBarHeight) / 9 + textFieldBarHeight));

        // show immediately
        introVideo1.setBackgroundColor(Color.WHITE);
        // Taking over the stub's id and slot lets onResume and onPause find the video later
        // through findViewById.
        swapViewStub(R.id.welcome_videoView_intro1, introVideo1);
        introVideo1.onRenderingStart = new Action0() {
            @Override
            public void call() {
                cover.setVisibility(View.GONE);
                ViewCompat.animate(logo)
                        .scaleX(1.0f) // grow to full size
                        .scaleY(1.0f)
                        .alpha(1.0f)
                        .setStartDelay(2500)
                        .setDuration(1500)
                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final View view) {
                                // The fade and the logo slide both run 500ms with no delay so they
                                // end together; video 2 starts only after the fade's end callback.
                                ViewCompat.animate(introVideo1)
                                        .alpha(0.0f)
                                        .setStartDelay(0)
                                        .setDuration(500) // overlap the logo move to finish at same time
                                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(final View view) {
                                                introVideo2.start();
                                            }
                                        })
                                        .start();
                                ViewCompat.animate(logo)
                                        .translationY(0.0f)
                                        .setStartDelay(0)
                                        .setDuration(500) // overlap fade to finish at same time
                                        .setInterpolator(new OvershootInterpolator(1.0f))
                                        .start();
                            }
                        })
                        .start();
            }
        };

        introVideo2.setBackgroundColor(Color.WHITE);
        swapViewStub(R.id.welcome_videoView_intro2, introVideo2);
        // Keeps the 1080x810 aspect ratio at full width and rounds up. For example, a width of 720
        // gives 540, and a width of 1001 gives 750.75, which becomes 751.
        introVideo2.getLayoutParams().height =
                (int) (Math.ceil(metrics.widthPixels / 1080f * 810));
        introVideo2.onRenderingStart = new Action0() {
            @Override
            public void call() {
                // Video 1 is removed from view only once video 2 is actually drawing frames, so
                // the screen never shows a gap.
                introVideo1.setVisibility(View.GONE);

                // size the flash to cover the video area
                final ViewGroup.LayoutParams layoutParams = flash.getLayoutParams();
                // Video 3 is laid out by now, so its size can be copied to the flash;
                // requestLayout applies the new size.
                layoutParams.width = introVideo3.getWidth();
                layoutParams.height = introVideo3.getHeight();
                flash.requestLayout();

                // start only begins async preparation, so video 3's playback begins when its
                // prepare completes, some time after this 5000ms delay.
                introVideo3.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        introVideo3.start();
                    }
                }, 5000);
            }
        };

        introVideo3.setBackgroundColor(Color.WHITE);
        swapViewStub(R.id.welcome_videoView_intro3, introVideo3);
        introVideo3.getLayoutParams().height =
                (int) (Math.ceil(metrics.widthPixels / 1080f * 810));
        introVideo3.onRenderingStart = new Action0() {
            @Override
            public void call() {
                // hide video 2 once video 3 is rendering
                ViewCompat.setAlpha(introVideo2, 0.0f);
            }
        };
        // Looping is done by the completion listener, which seeks to 0 and restarts unless the
        // player reported an error.
        introVideo3.looping = true;

        // begin
        introVideo1.load(R.raw.intro1);
        introVideo2.load(R.raw.intro2);
        introVideo3.load(R.raw.intro3);
        // Only video 1 gets crop scaling; videos 2 and 3 keep the player's default mode.
        introVideo1.setScalingMode(CustomVideoView.SCALING_MODE_CROP); // preserve aspect ratio
        introVideo1.start();
    }

    /**
     * Replace an existing ViewStub at a given id with another View, which takes over the view stub's id.
     */
    private void swapViewStub(final @IdRes int viewStubId, final View newView) {
        // remove view stub from parent
        final ViewStub viewStub = (ViewStub) findViewById(viewStubId);
        final ViewGroup.LayoutParams layoutParams = viewStub.getLayoutParams();
        final ViewGroup parent = (ViewGroup) viewStub.getParent();
        final int index = parent.indexOfChild(viewStub);
        parent.removeView(viewStub);

        // add the view
        newView.setId(viewStubId);
        parent.addView(newView, index, layoutParams);
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Developer items exist only in non-public builds; otherwise menuItem_prefill stays null
		// and never matches in onOptionsItemSelected.
		if (!ApplicationUtils.isPublicBuild(this)) {
			serverUrlMenuHelper.createSubMenu(menu);
			menuItem_prefill = menu.add(R.string.developer_menu_register_prefill);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
        // Runs EmojiUtils.ecsToSpans off the main thread on every start and discards the result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EmojiUtils.ecsToSpans("", WelcomeActivity.this);
                return null;
            }
        }.execute();
        if (!checkedForUpdates) {
            checkedForUpdates = true;
            ReportingUtils.checkForUpdates(this);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Return early because the activity may already be finishing; tryCompleteLogin can finish
        // it too, hence the second check below.
        if (isFinishing()) return;

		// An existing login completes on resume only when Play Services is available; otherwise
		// the screen stays and the helper shows its error dialog below.
		if (PlayServicesUtils.isApiAvailable(WelcomeActivity.this)) {
			tryCompleteLogin(false);
		}

        if (isFinishing()) return;

        final Intent intent = getIntent();
        // if launched from the launcher on KitKat or later, set up the intro screen
        if (Intent.ACTION_MAIN.equals(intent.getAction()) &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // begin intro sequence
            if (firstRun) {
                firstRun = false;
                onCreateIntroLayout();
            } else {
                // make background video fade in
                final View videoViewGroup = findViewById(R.id.welcome_layout_intro23);
                if (videoViewGroup != null) {
                    ViewCompat.setAlpha(videoViewGroup, 0.0f);
                    videoViewGroup.setVisibility(View.VISIBLE);
                    ViewCompat.animate(videoViewGroup)
                            .alpha(1.0f)
                            .setDuration(500)
                            .start();
                }

                // restart video at least
                final View videoView3 = findViewById(R.id.welcome_videoView_intro3);
                if (videoView3 != null) {
                    // The instanceof check is needed because the id still points at a ViewStub if
                    // the intro was never built.
                    if (videoView3 instanceof CustomVideoView) {
                        ((CustomVideoView) videoView3).seekToStart();
                        ((CustomVideoView) videoView3).unpause();
                    }
                }
            }
        } else {
            // hide white cover
            final View cover = findViewById(R.id.welcome_view_cover);
            cover.setVisibility(View.GONE);
        }
        ga().sendScreenView();
        ReportingUtils.checkForCrashes(WelcomeActivity.this);
        // The app state is reset and a fresh auth client is made on each resume, before any submit
        // can use authClient.
        app().reset();
        authClient = ClientFactory.makeAuthClient(WelcomeActivity.this);
        googleApiHelper.showErrorDialogIfApiUnavailable();
	}
	
	@Override
	protected void onPause() {
		// Pairs with onResume: the video group is hidden and video 3 is paused and rewound, so the
		// next resume can fade it in and unpause it.
		fbHelper.onPause();
		final View videoViewGroup = findViewById(R.id.welcome_layout_intro23);
		if (videoViewGroup != null) {
            videoViewGroup.setVisibility(View.GONE);
		}
        final View videoView3 = findViewById(R.id.welcome_videoView_intro3);
        if (videoView3 != null) {
            if (videoView3 instanceof CustomVideoView) {
                ((CustomVideoView) videoView3).pause();
                ((CustomVideoView) videoView3).seekToStart();
            }
        }
		
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The prefill item and any item taken by serverUrlMenuHelper count as handled; everything
		// else goes to super.
		boolean handled = true;
		if (item == menuItem_prefill) {
			prefill();
		} else if (!serverUrlMenuHelper.onItemSelected(item)) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is ignored; tryCompleteLogin decides by whether a login response exists. For
		// registration, a missing data Intent gives false, while data without the extra gives
		// true. For the no-phone flow the extra defaults to false.
		if (!fbHelper.onActivityResult(requestCode, resultCode, data)) {
			switch (requestCode) {
				case REQUEST_CODE_LOG_IN:
					tryCompleteLogin(false);
					break;
				case REQUEST_CODE_REGISTER:
					tryCompleteLogin(null != data && data.getBooleanExtra(EXTRA_IS_NEW_REG, true));
					break;
				case REQ_NO_PHONE:
					tryCompleteLogin(null != data && data.getBooleanExtra(EXTRA_IS_NEW_REG, false));
					break;
				// For this request code, login is retried only if the Play Services API is now
				// available.
				case 8446:
					if (PlayServicesUtils.isApiAvailable(this)) {
						tryCompleteLogin(false);
					}
					break;
			}
		}
	}

    @Override
    public AuthClient getAuthClient() {
        return authClient;
    }

    /**
     * Callback from fbHelper. New registrations that hold the contacts permission start a contacts
     * upload whose outcome is only logged. The social-login analytics action is then set before
     * tryCompleteLogin, so it is reported once. The progress bar is cleared even though the
     * activity may already be finishing.
     */
    @Override
	public void onFacebookLoginSuccess(final boolean isNewRegistration) {
		// upload contacts
		if (isNewRegistration && PermissionUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
			app().deps().contactManager().upload().subscribe(
					LogUtils.logOkAction(log.tag, "contacts upload ok"),
					LogUtils.logErrorAction(log.tag, "contacts upload error"));
		}
        loginSuccessAction = loginSuccessFb;
		tryCompleteLogin(isNewRegistration);
        views.setInProgress(false);
	}

	/**
	 * Clearing progress lets the user submit again after backing out of the social login.
	 */
	@Override
	public void onFacebookLoginCancel() {
		views.setInProgress(false);
	}

    /**
     * Cleared on the first launcher resume so the one-time intro layout is built only once per
     * instance.
     */
    private boolean firstRun = true;

    /**
     * (Try to) complete the login process.
     *
     * @param isNewRegistration true if the user just registered, false if log in
     */
	private void tryCompleteLogin(boolean isNewRegistration) {
		// With no login response, any pending analytics action is dropped so that a later login
		// through another path is not reported under the wrong label.
		if (null == app().loginResponse()) {
            // no login
            loginSuccessAction = null;
			return;
		}

        // The action is copied and the field cleared before the call, so it runs at most once for
        // each login flow that set it.
        if (loginSuccessAction != null) {
            Action0 loginSuccessAction = this.loginSuccessAction;
            this.loginSuccessAction = null;
            loginSuccessAction.call();
        }

        // A caller-supplied onLoginIntent is used as given and gets no new-registration extras;
        // only the default channel-list intent asks for a username and onboarding on a new
        // registration.
        Intent intent = onLoginIntent;
        if (intent == null) {
            intent = new Intent(this, ChannelListActivity.class);
            if (isNewRegistration) {
                intent.putExtra(ChannelListActivity.EXTRA_REGISTER_USERNAME, true);
                intent.putExtra(ChannelListActivity.EXTRA_SHOW_EDU, true);
            }
        }

        // Deep link: when the launch data has the checked scheme and authority "c", the last path
        // segment is passed as the channel id. For example, a path of /c/1234 passes "1234".
        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            final Uri uri = launchIntent.getData();
            if (uri != null && "dasher".equals(launchIntent.getScheme()) && uri.getAuthority() != null && "c".equals(uri.getAuthority())) {
                intent.putExtra(ChannelListActivity.EXTRA_GO_TO_CHANNEL_UUID, uri.getLastPathSegment());
            }
        }

        startActivity(intent);
		finish();
        // Also marks updates as checked, so a later onStart on this finishing instance skips the
        // update check.
        checkedForUpdates = true;
	}

    /**
     * The no-phone button opens the no-phone flow without a number; tapping the logo reveals the
     * version text set in onCreate.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_button_noPhone: {
                doNoPhoneLogin(null);
            }
            break;
            case R.id.welcome_imageView_logo: {
                views.textView_version.setVisibility(View.VISIBLE);
            }
            break;
        }
    }
    /**
     * Only the two known ids are forwarded; clicks from any other view are ignored.
     */
    private final View.OnClickListener doClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.welcome_button_noPhone:
                case R.id.welcome_imageView_logo:
                    doClick(v);
                    break;
            }
        }
    };

    /**
     * Show the email ui with a phone number (maybe null).
     */
    private void doEmailLogin(final String phoneNumber) {
        // The analytics action is set before the child starts so that it is pending when the
        // result arrives and tryCompleteLogin consumes it.
        loginSuccessAction = loginSuccessEmail;
        final Intent intent = LogInActivity.withPhone(new Intent(WelcomeActivity.this, LogInActivity.class), phoneNumber);
        startActivityForResult(intent, REQUEST_CODE_LOG_IN);
    }
    /**
     * All three actions send category "auth" and action "submit"; they differ only in the label
     * that marks the login path.
     */
    private final Action0 loginSuccessEmail = new Action0() { @Override public void call() {
        ga().sendEvent(GaEvent.c("auth").a("submit").l("login"));
    }};
    private final Action0 loginSuccessFb = new Action0() { @Override public void call() {
        ga().sendEvent(GaEvent.c("auth").a("submit").l("fb"));
    }};
    private final Action0 registerSuccess = new Action0() { @Override public void call() {
        ga().sendEvent(GaEvent.c("auth").a("submit").l("signup"));
    }};

    /**
     * No analytics action is set for this flow; its result reads the new-registration extra with a
     * default of false.
     */
    private void doNoPhoneLogin(final String phoneNumber) {
        final Intent intent = OldWelcomeActivity.withPhone(new Intent(WelcomeActivity.this, OldWelcomeActivity.class), phoneNumber);
        startActivityForResult(intent, REQ_NO_PHONE);
    }

    private void doRegister(final String phoneNumber) {
        loginSuccessAction = registerSuccess;
        final Intent intent = RegisterActivity.withPhone(new Intent(WelcomeActivity.this, RegisterActivity.class), phoneNumber);
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    @Override
    protected void onStartGaScreenView() {
        // we don't send a view for the intro
    }

    private void prefill() {
		// The fake number depends on the current date. A null result leaves the field unchanged;
		// otherwise the cursor moves to the end of the text.
		final String fakePhoneString = StringUtils.validFakePhone(phoneNumberUtils, new Date());
		if (null != fakePhoneString) {
			views.editText_phone.setText(fakePhoneString);
			views.editText_phone.setSelection(fakePhoneString.length());
		}
	}

	/**
	 * The in-progress flag is set before validation and blocks re-entry until a callback or a
	 * failed validation clears it. The view argument is unused; the editor listener passes null.
	 */
	public void doSubmit(final View v) {
		if (views.isInProgress()) return;
		views.setInProgress(true);
		if (!validatePhone()) {
			ViewUtils.focusAndSelect(views.editText_phone, true);
			views.setInProgress(false);
		} else {
			final String phoneNoSpace = views.editText_phone.getText().toString();
            final String normalized = phoneNumberUtils.normalize(phoneNoSpace);
			// If normalization fails, the raw field text is sent as typed.
			final String phone = normalized == null ? phoneNoSpace : normalized;
			// observeOn moves both callbacks to the main scheduler, where they update views and
			// start activities.
			subPhoneSearch = authClient.phoneSearch(phone).observeOn(handlers.schedMain()).subscribe(new Action1<PhoneResponse>() {
				@Override
				public void call(final PhoneResponse phoneResponse) {
					// A social-login id hands off to fbHelper, and progress stays on until its
					// success or cancel callback clears it. Otherwise email login starts and
					// progress is cleared at once.
					if (null != phoneResponse.getFacebookId()) {
						fbHelper.doFacebookLogin(phone);
					} else {
                        doEmailLogin(phone);
						views.setInProgress(false);
					}
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(final Throwable t) {
					// Progress is cleared first on every error. Non-network Retrofit errors branch
					// on HTTP status: 400 carries validation details, 404 means the number is
					// unknown and leads to registration, and any other status shows a generic
					// server error. All other throwables count as network errors.
					views.setInProgress(false);
					if (IoUtils.isNonNetworkRetrofitError(t)) {
						final RetrofitError re = (RetrofitError) t;
						final int status = IoUtils.retrofitHttpStatus(re);
						if (400 == status) {
							try {
								// error 400 is validation error. process errors
								final JsonObject res = IoUtils.retrofitHttpBodyJson(re);
								// If the system message manager returns null, the field errors
								// from the body are shown; otherwise its message appears as a
								// dialog and in the tagline.
								final SystemMessage systemMessage = SystemMessageUtils.getSystemMessage(res);
								final SystemMessage checkedSystemMessage = app().deps().systemMessageManager()
										.checkSystemMessage(systemMessage);
								if (null == checkedSystemMessage) {
									processErrors(res);
								} else {
									SystemMessageUtils.showSystemMessage(WelcomeActivity.this, checkedSystemMessage);
									views.setStatus(checkedSystemMessage.getText(), true);
								}
							} catch (final Exception e) {
								// error parsing server response
								LogUtils.logErrorAction(log.tag, "error parsing server response").call(e);
								views.setStatus(getString(R.string.welcome_error_server), true);
							}
						} else if (404 == status) {
							// phone number not found, continue to registration
							doRegister(phone);
						} else {
							views.setStatus(getString(R.string.welcome_error_server), true);
						}
					} else {
						// network error- http request wasn't sent or received
						LogUtils.logErrorAction(log.tag, "http client error").call(t);
						views.setStatus(getString(R.string.welcome_error_network), true);
					}
				}
			});
		}
	}

	/**
	 * Expects the body to hold error.errors.phone as an array; if a key is missing, Gson's
	 * getAsJsonObject yields null and the chained call throws, which doSubmit catches. Server
	 * codes "phone", "unique" and "required" map to local strings, and the invalid message
	 * includes a formatted example number. A null first error shows nothing.
	 */
	private void processErrors(final JsonObject res) {
		final ErrorResponseHelper ehelper = new ErrorResponseHelper(this, R.string.welcome_error_server);
		final String firstError = ehelper.fieldError(
				res.getAsJsonObject("error").getAsJsonObject("errors").getAsJsonArray("phone"),
				R.string.welcome_phone_field,
				ErrorResponseHelper.errorMappings(ErrorResponseHelper.errResId("phone", R.string.welcome_phone_error_invalid, PhoneNumberUtils.formatPhoneForUi(phoneNumberUtils.exampleMobileNumber())),
						ErrorResponseHelper.errResId("unique", R.string.welcome_phone_error_unique),
						ErrorResponseHelper.errResId("required", R.string.welcome_phone_error_required)));
		if (null != firstError) {
			views.setStatus(firstError, true);
			ViewUtils.focusAndSelect(views.editText_phone, true);
		}
	}

    /**
     * Whitespace-only input counts as empty: for example, "   " becomes "" and yields the required
     * error. Non-empty input must pass both ValidationUtils.isValidPhone against the example
     * number and phoneNumberUtils.isValidPhone. A failure shows the error, a newline and a
     * tappable link that opens the no-phone flow with the typed text, or null if the field is
     * empty. Success restores the default tagline.
     */
    private boolean validatePhone() {
        boolean valid = false;
		final String phone = views.editText_phone.getText().toString();
        // ignore spaces
        if (phone.replaceAll("\\s", "").length() < 1) {
            views.setStatus(getString(R.string.welcome_phone_error_required), true);
        } else {
			final String exampleEuropeanPhone = phoneNumberUtils.exampleMobileNumber();
            if (!ValidationUtils.isValidPhone(phone, exampleEuropeanPhone) ||
                    !phoneNumberUtils.isValidPhone(phone)) {
                final String error = getString(R.string.welcome_phone_error_invalid,
                        getString(R.string.welcome_phone_field),
						PhoneNumberUtils.formatPhoneForUi(exampleEuropeanPhone));
                // append an action to log in without a phone
                SpannableString subtleLink = SpannableString.valueOf(getString(R.string.welcome_login_button));
                subtleLink.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        final String num = views.editText_phone.getText().toString();
                        doNoPhoneLogin(StringUtils.isEmpty(num) ? null : num);
                    }
                }, 0, subtleLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                final CharSequence statusText = TextUtils.concat(error, "\n", subtleLink);
                views.setStatus(statusText, true);
            } else {
                views.resetStatus();
                valid = true;
            }
        }
        return valid;
    }

	@Override
	public void finish() {
		cancelRequests();
		super.finish();
	}
	private void cancelRequests() {
		if (null != subPhoneSearch) {
			subPhoneSearch.unsubscribe();
		}
	}

	@Override
	protected void onDestroy() {
		cancelRequests();
		super.onDestroy();
	}

    /**
     * Reports that this screen does not need a logged-in user.
     */
    @Override
    protected boolean requiresLogin() {
        return false;
    }

    /**
     * The cast is unchecked, so the caller's type argument decides the type; a mismatch fails with
     * ClassCastException where the result is assigned.
     */
    private <A> A viewById(final @IdRes int id) {
        return ViewUtils.findViewById(this, id);
    }

    /**
     * The field initializers run when the holder is built. defaultTagline captures the layout's
     * initial tagline so that setStatus(null, ...) can restore it.
     */
    private class Views {
		final EditText editText_phone = WelcomeActivity.this.<EditText>viewById(R.id.welcome_editText_phone);
		final ProgressBar progressBar = WelcomeActivity.this.<ProgressBar>viewById(R.id.welcome_progressBar);
		final TextView textView_version = WelcomeActivity.this.<TextView>viewById(R.id.welcome_textView_version);
        final TextView textView_tagline = WelcomeActivity.this.<TextView>viewById(R.id.welcome_textView_tagline);
		final CharSequence defaultTagline = textView_tagline.getText();

		private boolean inProgress = false;
		boolean isInProgress() { return inProgress; }

        /**
         * The flag and the progress bar's visibility always change together.
         */
        void setInProgress(boolean inProgress) {
			this.inProgress = inProgress;
			progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		}

        /**
         * A null status restores the default tagline. An error turns both the tagline and the
         * phone text gold; otherwise the tagline uses white_80 and the phone text purpleText.
         */
        private void setStatus(final CharSequence status, final boolean isError) {
            final WelcomeActivity a = WelcomeActivity.this;
            textView_tagline.setText(status == null ? defaultTagline : status);
            textView_tagline.setTextColor(isError ? ContextCompat.getColor(a, R.color.goldText) : ContextCompat.getColor(a, R.color.white_80));
            editText_phone.setTextColor(isError ? ContextCompat.getColor(a, R.color.goldText) : ContextCompat.getColor(a, R.color.purpleText));
        }

		private void resetStatus() {
            setStatus(null, false);
		}
	}

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static class CustomVideoView extends TextureView {
        private String tag = null;
        private MediaPlayer mp = null;
        private boolean looping = false;
        /**
         * Read in onPrepared, so a pause that arrives before preparation finishes still stops
         * playback from starting.
         */
        private boolean paused = false;
        /**
         * Makes start idempotent: prepareAsync is called at most once.
         */
        private boolean preparing = false;
        /**
         * pause, unpause and seekToStart act on the player only after this is set; before then
         * they only record intent or do nothing.
         */
        private boolean prepared = false;
        private Surface surface = null;
        /**
         * Set by load; setScalingMode throws unless it is true.
         */
        private boolean loading = false;
        private Action0 onRenderingStart = null;
        /**
         * Set by the error listener; once set, the completion listener no longer loops.
         */
        private boolean crashed = false;

        public CustomVideoView(Context context) {
            super(context);
            init(context);
        }

        public CustomVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr,
                int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init(context);
        }

        private void init(Context context) {
            mp = new MediaPlayer();
            setSurfaceTextureListener(new SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    // A new Surface is made each time the texture becomes available. The destroyed
                    // callback detaches and releases it and returns true, so the texture is
                    // released as well.
                    surface = new Surface(surfaceTexture);
                    mp.setSurface(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    mp.setSurface(null);
                    surface.release();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {}
            });
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Only the first-frame event is handled, by forwarding it to the
                    // onRenderingStart action; other info events return false.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        onRenderingStart();
                        return true;
                    }
                    return false;
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log.w("CustomVideoView(" + tag +")" + " error " + what + " " + extra, null);
                    crashed = true;
                    // Returning false means MediaPlayer then calls the completion listener; the
                    // crashed flag keeps that call from restarting the clip.
                    return false;
                }
            });
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // onPrepared could happen before pause(), so we have to start() right away or not at all
                    log.d("CustomVideoView(" + tag + ")" + " onPrepared");
                    // The completion listener is installed only once the player is prepared; it
                    // restarts the clip only when looping and not crashed.
                    prepared = true;
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(final MediaPlayer mp) {
                            log.d("CustomVideoView(" + tag + ")" + " onCompletion");
                            if (!crashed) {
                                if (looping) {
                                    log.d("CustomVideoView(" + tag + ")" + " loop");
                                    mp.seekTo(0);
                                    mp.start();
                                }
                            }
                        }
                    });
                    if (!paused) {
                        mp.start();
                    }
                }
            });
        }

        /**
         * These values are passed straight to MediaPlayer.setVideoScalingMode, where 1 scales to
         * fit and 2 scales with cropping.
         */
        public static final int SCALING_MODE_STRETCH = 1;
        public static final int SCALING_MODE_CROP = 2;

        /**
         * @param scalingMode crop or stretch, see members
         *
         * Call after load() and before start().
         * Jelly Bean and above only.
         */
        public void setScalingMode(int scalingMode) {
            // Below Jelly Bean the call passes the load check and then does nothing.
            if (!loading) throw new IllegalStateException("must be called after load()");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setScalingModeJellyBean(scalingMode);
            }
        }

        /**
         * @param scalingMode crop or stretch, see members
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void setScalingModeJellyBean(int scalingMode) {
            mp.setVideoScalingMode(scalingMode);
        }

        @Override
        protected void onDetachedFromWindow() {
            log.d("onDetachedFromWindow");
            // The player is released and never recreated, so this view plays only until it is
            // detached. Failures during release are logged and not rethrown.
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            try {
                mp.release();
            } catch (IllegalStateException e) {
                log.e("mp.release", e);
            }
            super.onDetachedFromWindow();
        }

        public void load(final @RawRes int videoId) {
            final Context context = getContext();
            // Builds a resource URI from the package name and raw id; an IOException is rethrown
            // unchecked, so a bad resource fails in the caller.
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + videoId);
            try {
                mp.setDataSource(context, uri);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            loading = true;
        }

        public void start() {
            // A second call does nothing, even after pause; resuming playback goes through
            // unpause.
            if (!preparing) {
                preparing = true;
                mp.prepareAsync();
            }
        }

        /**
         * Before preparation this only sets the flag, so onPrepared will not start playback.
         */
        public void pause() {
            paused = true;
            if (prepared) {
                if (mp.isPlaying()) {
                    mp.pause();
                }
            }
        }

        /**
         * Before preparation this clears the flag so onPrepared starts playback; afterwards it
         * starts the player if it is not already playing.
         */
        public void unpause() {
            paused = false;
            if (prepared) {
                if (!mp.isPlaying()) {
                    mp.start();
                }
            }
        }

        public void seekToStart() {
            if (prepared) {
                mp.seekTo(0);
            }
        }

        protected void onRenderingStart() {
            if (onRenderingStart != null) {
                onRenderingStart.call();
            }
        }

        /**
         * Formats a measure spec as size and mode; for example, 500 with EXACTLY gives
         * "500(exact)".
         */
        private static String logMSpec(int measuredSpec) {
            int mode = MeasureSpec.getMode(measuredSpec);
            String modeS = mode == MeasureSpec.EXACTLY ? "exact" :
                    mode == MeasureSpec.AT_MOST ? "most" :
                            "unsp";
            return String.format("%d(%s)", MeasureSpec.getSize(measuredSpec), modeS);
        }
    }

    /**
     * Records any player error in a public flag and returns false, so MediaPlayer goes on to call
     * its completion listener.
     */
    private static class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {

        public boolean crashed = false;

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            crashed = true;
            return false;
        }
    }
}
