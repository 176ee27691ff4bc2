/*
 * Shows an about screen with the app's version text and three links. Each link opens
 * WebViewActivity with a title and an address, and the action bar's home button goes back. A
 * single listener, made in the constructor, serves all three links and picks the page by the
 * clicked view's id.
 */
package com.brateria.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.ApplicationUtils;

import im.dasher.R;

public class AboutActivity extends ActivityCompat {

	// State
	private AboutsOnClickListener onClickListener;

	public AboutActivity() {
		onClickListener = new AboutsOnClickListener();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stops here when the activity is already finishing, so no layout or listeners are set up.
		if (isFinishing()) return;

		setContentView(R.layout.activity_about);

		TextView versionTextView = (TextView)findViewById(R.id.about_version);
		versionTextView.setText(ApplicationUtils.versionLogString(this));

		// Setup action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.about_terms).setOnClickListener(onClickListener);
		findViewById(R.id.about_privacy).setOnClickListener(onClickListener);
		findViewById(R.id.about_legal).setOnClickListener(onClickListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean  handled = true;
		switch (item.getItemId()) {
			// The up arrow acts like the back button rather than navigating to a parent screen.
			case android.R.id.home: {
				super.onBackPressed();
			} break;
			default: {
				handled = super.onOptionsItemSelected(item);
			} break;
		}
		return handled;
	}

	// ... On click Listener

	private class AboutsOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {

				case R.id.about_terms:
					WebViewActivity.lauchActivity(
							AboutActivity.this,
							getString(R.string.about_terms_conditions),
							getString(R.string.about_terms_conditions_url),
							true);
					break;

				case R.id.about_privacy:
					WebViewActivity.lauchActivity(
							AboutActivity.this,
							getString(R.string.about_privacy_policy),
							getString(R.string.about_privacy_policy_url),
							true);
					break;

				case R.id.about_legal:
					// The legal page gets a fixed about: address, while the other two take their
					// address from string resources.
					WebViewActivity.lauchActivity(
							AboutActivity.this,
							getString(R.string.about_legal_notices),
							"about:legal",
							true);
					break;

			}
		}
	}
}
