/*
 * Welcome screen offering login by email through LogInActivity or by Facebook through
 * FacebookLoginHelper. Both paths end in WelcomeActivity.finishSuccess with a flag for whether the
 * account is new. Email results arrive in onActivityResult under REQ_LOGIN or REQ_REGISTER, while
 * Facebook results arrive through the helper's callbacks. A phone number attached with withPhone
 * is forwarded to the email login screen, and an analytics submit event is sent only when the app
 * already holds a login response.
 */
package com.brateria.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brateria.net.AuthClient;
import com.brateria.net.ClientFactory;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.LogUtils;
import com.brateria.util.PermissionUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;
import com.brateria.util.ga.GaEvent;

import im.dasher.R;

public class OldWelcomeActivity extends ActivityCompat implements FacebookLoginHelper.Callbacks {
	private static final TaggedLog log = TaggedLog.of( OldWelcomeActivity.class );

	private static final String EXTRA_PHONE = "phone";
	private static final int REQ_REGISTER = 8358;
	private static final int REQ_LOGIN = 40111;

	private AuthClient authClient = null;
	private FacebookLoginHelper fbHelper = null;
	private Views views = null;

	/**
	 * Returns the intent unchanged when either argument is null; otherwise adds the phone under
	 * EXTRA_PHONE.
	 */
	public static Intent withPhone( Intent intent, String phone ) {
		if( intent == null || phone == null ) {
			return intent;
		}
		return intent.putExtra( EXTRA_PHONE, phone );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// When finishing, setup is skipped and the client, helper and views stay null.
		if( !isFinishing() ) {
			setTitle( "" );
			setContentView( R.layout.activity_oldwelcome );

			authClient = ClientFactory.makeAuthClient( this );
			fbHelper = new FacebookLoginHelper( this );
			views = new Views();
			// A single listener serves both buttons and dispatches on the view id.
			views.buttonLogInEmail.setOnClickListener( doClick );
			views.buttonLogInFb.setOnClickListener( doClick );
		}
	}

	@Override
	protected void onPause() {
		fbHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// The Facebook helper sees each result first, and only results it does not consume reach
		// the switch.
		if( !fbHelper.onActivityResult( requestCode, resultCode, data ) ) {
			switch( requestCode ) {
				case REQ_LOGIN:
					if( app().loginResponse() != null ) {
						ga().sendEvent( GaEvent.c( "auth" ).a( "submit" )
								.l( "login" ) );
					}
					// Completion is attempted whether or not a login response exists; login passes
					// newAccount false and registration passes true.
					tryCompleteLogin( false );
					break;
				case REQ_REGISTER:
					if( app().loginResponse() != null ) {
						ga().sendEvent( GaEvent.c( "auth" ).a( "submit" )
								.l( "signup" ) );
					}
					tryCompleteLogin( true );
					break;
			}
		}
	}

	@Override
	public AuthClient getAuthClient() {
		return authClient;
	}

	@Override
	public void onFacebookLoginSuccess( boolean newAccount ) {
		// Contacts are uploaded only for a new account with READ_CONTACTS granted. The upload's
		// outcome is only logged and does not hold back completion.
		if( newAccount && PermissionUtils.checkPermission( this, Manifest.permission.READ_CONTACTS ) ) {
			app().deps().contactManager().upload().subscribe( LogUtils.logOkAction( log.tag, "contacts upload ok" ),
					LogUtils.logErrorAction( log.tag, "contacts upload error" ) );
		}
		if( app().loginResponse() != null ) {
			ga().sendEvent( GaEvent.c( "auth" ).a( "submit" ).l( "fb" ) );
		}
		tryCompleteLogin( newAccount );
	}

	@Override
	public void onFacebookLoginCancel() {
		// A cancel restores the buttons that were disabled when the Facebook login started.
		views.setInProgress( false );
	}

	private void tryCompleteLogin( boolean newAccount ) {
		WelcomeActivity.finishSuccess( this, newAccount );
	}

	private void doEmailLogin() {
		Intent current = getIntent();
		String phone = ( current != null ) ? current.getStringExtra( EXTRA_PHONE ) : null;
		// The phone may be null, either when the launch intent lacks it or when there is no
		// intent.
		startActivityForResult( LogInActivity.withPhone( new Intent( this, LogInActivity.class ), phone ), REQ_LOGIN );
	}

	private void doFacebookLogin() {
		ga().sendEvent( GaEvent.ui.button_press.l( "facebook_signin" ) );
		fbHelper.doFacebookLogin( null );
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}

	/**
	 * The return type is inferred at each call site, so callers need no cast.
	 */
	private <V> V viewById( @IdRes int viewId ) {
		return ViewUtils.findViewById( this, viewId );
	}

	/**
	 * The field initializers look views up at construction, so Views must be created after
	 * setContentView, as onCreate does.
	 */
	private class Views {
		final Button buttonLogInEmail = viewById( R.id.welcome_button_loginEmail );
		final Button buttonLogInFb = viewById( R.id.welcome_button_loginFb );
		final ImageView imageViewLoginFb = viewById( R.id.welcome_imageView_loginFb );
		final ProgressBar progressBarLoginFb = viewById( R.id.welcome_progressBar_loginFb );

		/**
		 * In progress, both buttons are disabled and the Facebook icon is swapped for the spinner,
		 * keeping its layout space because INVISIBLE is used.
		 */
		void setInProgress( boolean inProgress ) {
			buttonLogInEmail.setEnabled( !inProgress );
			buttonLogInFb.setEnabled( !inProgress );
			imageViewLoginFb.setVisibility( inProgress ? View.INVISIBLE : View.VISIBLE );
			progressBarLoginFb.setVisibility( inProgress ? View.VISIBLE : View.INVISIBLE );
			buttonLogInFb
					.setText( inProgress ? R.string.oldwelcome_login_facebook_button_in_progress : R.string.oldwelcome_login_facebook_button );
		}
	}

	private final View.OnClickListener doClick = new View.OnClickListener() {
		@Override
		public void onClick( View view ) {
			switch( view.getId() ) {
				case R.id.welcome_button_loginEmail:
					doEmailLogin();
					break;
				case R.id.welcome_button_loginFb:
					// The UI enters the in-progress state before the login starts;
					// onFacebookLoginCancel reverts it.
					views.setInProgress( true );
					doFacebookLogin();
					break;
			}
		}
	};
}
