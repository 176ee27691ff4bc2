/*
 * Lists phone contacts so the user can invite them, with a search box that filters the list and an
 * invite action that opens the system share sheet. onStart shows a permission banner when contacts
 * access is missing; otherwise it starts a contacts load whose result arrives in onContactsLoaded.
 * Granting the permission, through the banner or the runtime result, uploads contacts first and
 * then loads them. Typing in the search toolbar filters the adapter, and each finished load
 * reapplies any query already typed.
 */
package com.brateria.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.brateria.data.ContactManager;
import com.brateria.data.ContactsLoaded;
import com.brateria.data.ContactsLoadedListener;
import com.brateria.data.ContactsLoaderTask;
import com.brateria.model.User;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.IntentUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.PermissionUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ga.GaEvent;
import com.brateria.widget.DasherActionBar;
import com.brateria.widget.SearchToolbarWidget;

import im.dasher.R;

import java.util.List;

import rx.functions.Action1;

public class ContactsInviterActivity extends ActivityCompat implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, ContactsLoadedListener {

	private static final TaggedLog log = TaggedLog.of(ContactsInviterActivity.class);

	private ListView mListView;
	private TextView mListEmptyTextView;
	private ContactsInviterItemsAdapter mListAdapter;
	private SearchToolbarWidget mSearchToolbarWidget;

	private MenuItem menuItem_search;
	private ViewGroup layout_permission;
	private RuntimePermissionHelper contactsPermHelper;
	private ContactManager contactManager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views and helpers are set up only when the activity is not already finishing after
		// super.onCreate; otherwise these fields stay null.
		if (!isFinishing()) {

			setContentView(R.layout.activity_contacts_inviter);

			mListView = (ListView) this.findViewById(R.id.contacts_inviter_list);
			mListEmptyTextView = (TextView) this.findViewById(android.R.id.empty);
			layout_permission = (ViewGroup) this.findViewById(R.id.invite_layout_permission);

			setupActionBar();

			mSearchToolbarWidget = new SearchToolbarWidget(
				this, new SearchTextWatcher(), true, null);

			contactsPermHelper = new RuntimePermissionHelper(this,
				Manifest.permission.READ_CONTACTS,
				R.string.invite_contacts_contacts_permission_denied_prompt,
				R.string.invite_contacts_contacts_permission_help_prompt,
				findViewById(android.R.id.content)
			);

			contactManager = app().deps().contactManager();

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new adapter is created on every start, so the list is empty until the next load
		// finishes.
		mListAdapter = new ContactsInviterItemsAdapter(this);
		mListView.setAdapter(mListAdapter);

		if (!PermissionUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
			layout_permission.setVisibility(View.VISIBLE);
		} else {
			layout_permission.setVisibility(View.GONE);
			startContactsLoad();
		}
	}

	private void startContactsLoad() {
		// The list's empty view doubles as the loading indicator until onContactsLoaded replaces
		// its text.
		mListEmptyTextView.setText(R.string.invite_contacts_loading);
		mListEmptyTextView.setVisibility(View.VISIBLE);
		ContactsLoaderTask contactsLoaderTask = new ContactsLoaderTask(
			this, this, ContactsLoaderTask.RetrieveSourceMode.NETWORK_FIRST,
			ContactsLoaderTask.RetrieveSource.PHONE_FILTERED_CONTACTS);
		contactsLoaderTask.execute();
	}

	@Override
	public void onContactsLoaded(@NonNull ContactsLoaded contactsLoaded) {
		// True when at least one contact loaded; it toggles the empty message, the search menu
		// item and fast scrolling together. This needs onCreateOptionsMenu to have run first,
		// since menuItem_search is set there.
		final boolean hasSingleContacts = contactsLoaded.phoneContacts.length >= 1;
		mListEmptyTextView.setText(R.string.invite_contacts_empty_contacts);
		mListEmptyTextView.setVisibility(hasSingleContacts ? View.GONE : View.VISIBLE);
		menuItem_search.setVisible(hasSingleContacts);
		setFastScrollAlwaysVisible(mListView, hasSingleContacts);
		mListAdapter.setContacts(contactsLoaded.phoneContacts);

		// New contacts replace the adapter's data, so a query typed during loading is applied
		// again to keep the list filtered.
		String query = mSearchToolbarWidget.getQuery();
		if (!StringUtils.isBlank(query)) applyFilter(query);
	}

	@SuppressLint("NewApi")
	private void setFastScrollAlwaysVisible(ListView listView, boolean isAlwaysVisible) {
		// Below Honeycomb only fast scrolling can be enabled, because setFastScrollAlwaysVisible
		// needs API level 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFastScrollAlwaysVisibleHoneycomb(listView, isAlwaysVisible);
		} else {
			listView.setFastScrollEnabled(isAlwaysVisible);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setFastScrollAlwaysVisibleHoneycomb(ListView listView, boolean isAlwaysVisible) {
		listView.setFastScrollEnabled(isAlwaysVisible);
		listView.setFastScrollAlwaysVisible(isAlwaysVisible);
	}

	private DasherActionBar setupActionBar() {
		DasherActionBar actionBar = DasherActionBar.getDasherActionBar(this, true);
		actionBar.setTitle(getString(R.string.invite_contacts_title));
		return actionBar;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.invite_opt, menu);
		menuItem_search = menu.findItem(R.id.menuItem_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				super.onBackPressed();
				break;
			case R.id.menuItem_search:
				mSearchToolbarWidget.toggleSearchMode(true);
				break;
			case R.id.menuItem_invite:
				doInvite(null);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search, clearing its query, and leaves the activity only when
		// search is not showing.
		if (mSearchToolbarWidget.isVisible()) {
			mSearchToolbarWidget.clear();
			mSearchToolbarWidget.hide();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Called with a View from the layout and with null from the permission result. If the helper
	 * reports access granted, it hides the banner, shows the loading text and uploads contacts,
	 * then loads them once the upload emits; an upload error is only logged.
	 */
	public void doContactsPermission(final View view) {
		if (contactsPermHelper.checkPermission()) {
			layout_permission.setVisibility(View.GONE);
			mListEmptyTextView.setText(R.string.invite_contacts_loading);
			mListEmptyTextView.setVisibility(View.VISIBLE);
			contactManager.upload().subscribe(new Action1<List<User>>() {
				@Override public void call(List<User> users) {
					startContactsLoad();
				}
			}, LogUtils.logErrorAction(log.tag, "error uploading contacts"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
		@NonNull int[] grantResults) {
		// Proceeds only when the helper reports that this result granted the contacts permission.
		if (contactsPermHelper.onRequestPermissionsResult(
			requestCode, permissions, grantResults))
		doContactsPermission(null);
	}

	public void doInvite(final View view) {
		// Logs the button press before opening a share chooser built from the invite subject, body
		// and title strings.
		ga().sendEvent(GaEvent.ui.button_press.l("invite_user"));
		IntentUtils.startActionSendExcludingDasher(
			this, getString(R.string.invite_dialog_invite_message_subject),
			getString(R.string.invite_dialog_invite_message_body),
			getString(R.string.invite_dialog_title));
	}

	private void applyFilter(String query) {
		Filter filter = mListAdapter.getFilter();
		filter.filter(query);
	}

	private class SearchTextWatcher implements TextWatcher {

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * Filters on every text change, so each keystroke runs the adapter's filter with the full
		 * current text.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			applyFilter(s.toString());
		}

		public void afterTextChanged(Editable s) {
		}

	}
}
