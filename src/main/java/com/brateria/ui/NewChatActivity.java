/*
 * Screen for picking users, either to start a new channel or to add them to an existing one. The
 * launch extras pick the mode: a "channel_uuid" extra means an existing chat, whose Done button
 * sends the selection to subscriptionManager.channelUserAdd. Otherwise a non-empty selection
 * reveals the composer bar, and sending anything from it creates the channel and returns its name,
 * UUID and the pending content as the activity result. Channel creation waits for the user search
 * fragment to load, parking the content filler in willCreateOnContactsLoaded until
 * onUserSearchContactsLoaded. The static helpers let a caller launch this screen and turn its
 * result into a ChatActivity launch carrying the same send_* extra.
 */
package com.brateria.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brateria.data.Contact;
import com.brateria.data.ContactKey;
import com.brateria.data.SubscriptionManager;
import com.brateria.data.UserSelfManager;
import com.brateria.model.Channel;
import com.brateria.model.Subscription;
import com.brateria.model.User;
import com.brateria.model.UserContactInvite;
import com.brateria.model.UsersInvite;
import com.brateria.ui.compose.ComposerBarActions;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.EmptinessListener;
import com.brateria.util.Log;
import com.brateria.util.LogUtils;
import com.brateria.util.ga.GoogleAnalytics;

import im.dasher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class NewChatActivity extends ActivityCompat
		implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, ComposerBarFragment.Callbacks,
		UserSearchFragment.Callbacks, EmptinessListener {

	final private static String TAG = "NewChatActivity";
	/**
	 * Key for an optional user UUID that is handed to the search fragment;
	 * startNewChatActivityForResult only sets it when non-null.
	 */
	public static final String EXTRA_CONVERSATION_STARTER_USER_UUID =
			NewChatActivity.class.getName() + ":starterUuid";

	public static final String NEW_CHAT_NAME = "name";
	public static final String CHANNEL_UUID = "channelUUID";
	public static final String IS_FOR_ADDING_USERS = "add";
	public static final String USERS_ADDED = "usersAdded";
	public static final String CHAT_CREATED = "chatCreated";
	public static final int USERS_ADDED_CODE = 1;
	public static final int NEW_CHAT_OK = 1;
	/**
	 * Request code used both when launching and when matching results in
	 * processNewChatActivityResult, so the two must stay equal.
	 */
	public static final int REQ_CHANNEL_CREATE = 10212;

	private String channelUUID;
	/**
	 * True when the launch intent carried "channel_uuid". It switches what Done does, what Back
	 * returns and how a non-empty selection changes the screen.
	 */
	private boolean isAnExistingChat;
	/**
	 * Set true only in existing-chat mode and reset by onEmpty; in new-chat mode it stays false,
	 * so the Done button stays hidden.
	 */
	private boolean showDoneNewChat = false;
	public SubscriptionManager subscriptionManager = null;
	public UserSelfManager userSelfManager = null;

	private String conversationStarterUserUuid = null;

	private UserSearchFragment userSearchFragment;
	private ComposerBarFragment composerBarFragment;

	private RuntimePermissionHelper locationPermHelper;
	/**
	 * Content filler for a send attempted before contacts loaded. Only one is kept, so a later
	 * early send replaces an earlier one.
	 */
	private Action1<Intent> willCreateOnContactsLoaded = null;

	/**
	 * Every send variant here creates the channel and packs its content into the result intent
	 * under a send_* key rather than sending it; ChatActivity receives it later. Typing and
	 * payment hooks do nothing on this screen.
	 */
	private ComposerBarActions composerBarActionsNewChat = new ComposerBarActions() {
		@Override
		public void doSendTypingEvent() {

		}

		@Override
		public void doSendEndTypingEvent() {

		}

		@Override
		public void doSendImage(final LocalImageSource imageSrc) {
			createNewChat(new Action1<Intent>() {
				@Override
				public void call(Intent intent) {
					intent.putExtra("send_img", imageSrc);
				}
			});
		}

		@Override
		public void doSendMessage(EditText editTextMessage) {
			// The text is read now, so the callback, which may run after contacts load, carries
			// what was typed at the moment of sending.
			final String text = editTextMessage.getText().toString();
			createNewChat(new Action1<Intent>() {
				@Override
				public void call(Intent intent) {
					intent.putExtra("send_txt", text);
				}
			});
		}

		@Override
		public void doSendGif(EditText editTextGif) {
			final String text = editTextGif.getText().toString();
			createNewChat(new Action1<Intent>() {
				@Override
				public void call(Intent intent) {
					intent.putExtra("send_gif", text);
				}
			});
		}

		@Override
		public void doSendPoll(EditText editTextPollC) {
			final String text = editTextPollC.getText().toString();
			createNewChat(new Action1<Intent>() {
				@Override
				public void call(Intent intent) {
					intent.putExtra("send_poll", text);
				}
			});
		}

		@Override
		public void doSendOmw() {
			// Without location permission it stops here; onRequestPermissionsResult calls
			// doSendOmw again once the helper accepts the grant.
			if (!locationPermHelper.checkPermission())
				return;

			createNewChat(new Action1<Intent>() {
				@Override
				public void call(Intent intent) {
					intent.putExtra("send_omw", true);
				}
			});
		}

		@Override
		public void doSendPayment(User user, EditText editTextAmount, EditText editTextPaymentDescription) {

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup is skipped when the activity is already finishing, and then the managers and
		// fragments stay null.
		if (!isFinishing()) {
			setContentView(R.layout.activity_new_chat);
			userSelfManager = app().deps().userSelfManager();
			subscriptionManager = app().deps().subscriptionManager();

			setupActivityOnExtras();

			// Writes the mode flag into this activity's own launch intent under CHAT_CREATED; the
			// value is whether a chat already exists.
			getIntent().putExtra(CHAT_CREATED, isAnExistingChat);

			FragmentManager fragmentManager = getSupportFragmentManager();

			userSearchFragment = (UserSearchFragment) fragmentManager.findFragmentById(R.id.user_search_fragment);
			userSearchFragment.setConversationStarterUserUuid(conversationStarterUserUuid);

			// Denied and help prompts are shown against the content root view.
			locationPermHelper = new RuntimePermissionHelper(this, Manifest.permission.ACCESS_FINE_LOCATION,
					R.string.composer_location_permission_denied_prompt, R.string.composer_location_permission_help_prompt,
					findViewById(android.R.id.content));

			composerBarFragment = (ComposerBarFragment) fragmentManager.findFragmentById(R.id.composer_fragment);
			composerBarFragment.setPaymentsEnabled( false );

			// The composer starts hidden; onNonEmpty reveals it only in new-chat mode.
			hideComposerBarFragment();
		}
	}

	private void showComposerBarFragment() {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(
						R.anim.slide_in_bottom,
						R.anim.slide_out_bottom)
				.show(composerBarFragment).commit();
	}

	private void hideComposerBarFragment() {
		getSupportFragmentManager().beginTransaction()
				.hide(composerBarFragment).commit();
	}

	private void setupActivityOnExtras() {
		Intent valuesFromCaller = getIntent();
		channelUUID = valuesFromCaller.getStringExtra("channel_uuid");
		isAnExistingChat = channelUUID != null;
		conversationStarterUserUuid = getIntent().getStringExtra(EXTRA_CONVERSATION_STARTER_USER_UUID);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
			case android.R.id.home:
				// The Up button calls super.onBackPressed directly, so the override below and its
				// setResultIfPossible step do not run on this path.
				super.onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void addUsersToExistingChatOrCreateNewChat() {
		if (isAnExistingChat) {
			addUsersToExistingChat();
		} else {
			createNewChat(null);
		}
	}

	private void addUsersToExistingChat() {
		Map<ContactKey, User> selectedUsers = userSearchFragment.getSelectedUsers();
		UsersInvite usersInvite = usersInviteFromSelectedUsers(selectedUsers);
		// On failure the error is only logged and the activity stays open with the selection
		// intact.
		subscriptionManager.channelUserAdd(channelUUID, usersInvite).subscribe(new SuccessOnAddingUsersAction(),
				LogUtils.logErrorAction(TAG, "addUsersToExistingChat " + channelUUID));
	}

	private class SuccessOnAddingUsersAction implements Action1<Subscription> {
		@Override
		public void call(Subscription subscription) {
			// Self data is synced before the result is returned and the screen closes.
			userSelfManager.sync();

			Log.d(TAG, "success on adding users to chat");

			Intent returnIntent = new Intent();
			returnIntent.putExtra(USERS_ADDED, true);
			setResult(USERS_ADDED_CODE, returnIntent);
			finish();
		}
	}

	public void onDoneClick(View view) {
		addUsersToExistingChatOrCreateNewChat();
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity, or the caller would not
		// receive it.
		setResultIfPossible();
		super.onBackPressed();
	}

	/**
	 * Splits the selection by kind. Phone contacts become UserContactInvite entries with the
	 * selected phone and names, and everyone else goes in by UUID. For example, two app users and
	 * one phone contact give two UUIDs and one contact invite; an empty map gives two empty lists.
	 */
	private UsersInvite usersInviteFromSelectedUsers(Map<ContactKey, User> selectedUsers) {
		Iterator<ContactKey> iter = selectedUsers.keySet().iterator();
		List<String> users = new ArrayList<>();
		List<UserContactInvite> usersForInvite = new ArrayList<>();
		while (iter.hasNext()) {
			User user = selectedUsers.get(iter.next());
			if (UserAdapter.userIsPhoneContact(user)) {
				// The cast relies on every user that passes userIsPhoneContact being a Contact.
				Contact contact = (Contact) user;
				UserContactInvite userContactInvite = new UserContactInvite();
				userContactInvite.setPhone(contact.getPhoneSelected());
				userContactInvite.setFirst_name(contact.getFirstName());
				userContactInvite.setLast_name(contact.getLastName());
				usersForInvite.add(userContactInvite);
			} else {
				users.add(user.getUuid());
			}
		}

		UsersInvite usersInvite = new UsersInvite();
		usersInvite.setUsers(usersForInvite);
		usersInvite.setUserUuids(users);

		return usersInvite;
	}

	/**
	 * Only existing-chat mode sets a result on Back (NEW_CHAT_OK with no extras). In new-chat mode
	 * the result is left unset, so Android reports RESULT_CANCELED.
	 */
	private void setResultIfPossible() {
		if (isAnExistingChat) {
			Intent returnIntent = new Intent();
			setResult(NEW_CHAT_OK, returnIntent);
		}
	}

	private void createNewChat(final Action1<Intent> intentFiller) {
		// Both lists come from the fragment's selection, so creation waits until it has loaded;
		// the filler is parked and replayed by onUserSearchContactsLoaded.
		if (!userSearchFragment.isLoaded()) {
			// TODO better way to wait for load
			willCreateOnContactsLoaded = intentFiller;
			return;
		}
		Map<ContactKey, User> selectedUsers = userSearchFragment.getSelectedUsers();
		UsersInvite usersInvite = usersInviteFromSelectedUsers(selectedUsers);
		Log.d("NewChat", "creating channel..");

		subscriptionManager.channelCreate(usersInvite).subscribe(
				new Action1<Subscription>() {
					@Override
					public void call(Subscription subscription) {
						Log.d("NewChat", "created, syncing...");

						Channel channel = subscription.getChannel();
						Log.d("NewChat", "creating intent..");

						Intent returnIntent = new Intent();
						returnIntent.putExtra(NEW_CHAT_NAME, channel.getName());
						returnIntent.putExtra(CHANNEL_UUID, channel.getUuid());

						Log.d("NewChat", "filling intent..");
						// The filler adds the composer content under its send_* key. Done passes
						// null, so the result then holds only the name and UUID.
						if (intentFiller != null)
							intentFiller.call(returnIntent);

						Log.d("NewChat", "setting Result 1 " + returnIntent);
						// NEW_CHAT_OK is the code processNewChatActivityResult checks before
						// opening the new chat.
						setResult(NEW_CHAT_OK, returnIntent);
						finish();
					}
				}, LogUtils.logErrorAction(TAG, "error creating chat"));
	}

	@Override
	public void onUserSearchContactsLoaded() {
		if (willCreateOnContactsLoaded != null) {
			// The field is cleared before retrying so that a later load event cannot create a
			// second channel.
			Action1<Intent> filler = willCreateOnContactsLoaded;
			willCreateOnContactsLoaded = null;
			createNewChat(filler);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("onKeyDown", "calling");
		// Backspace is only logged. Back goes through onBackPressed here, so the result is set
		// first.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			Log.d("onKeyDown", "backspace pressed");
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}

		super.onKeyDown(keyCode, event);
		// Returns false whatever the key and whatever super reported.
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return super.onKeyLongPress(keyCode, event);
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onEmpty() {
		Log.d(TAG, "onEmpty selection");
		showDoneNewChat = false;
		hideComposerBarFragment();
		userSearchFragment.setDoneButtonVisible(false);
	}

	@Override
	public void onNonEmpty() {
		Log.d(TAG, "onNonEmpty selection");
		// Existing chats offer Done, while new chats show the composer instead and leave Done
		// hidden because the flag stays false.
		if (isAnExistingChat)
			showDoneNewChat = true;
		else
			showComposerBarFragment();
		userSearchFragment.setDoneButtonVisible(showDoneNewChat);
	}

	@Override
	public ComposerBarActions getComposerBarActions() {
		return composerBarActionsNewChat;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// When the helper returns true for this permission result, the "on my way" send is
		// retried.
		if (locationPermHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			composerBarActionsNewChat.doSendOmw();
		}
	}

	@Override
	public void onOMWTimerFinished() {

	}

	@Override
	public void onComposerBarFocusGet() {
		userSearchFragment.showOverlayOnList();
	}

	@Override
	public void onUserSearchFocusGet() {
		userSearchFragment.hideOverlayOnList();
	}

	/**
	 * Fixed answers for the composer: location sharing is reported off and the channel user list
	 * is null.
	 */
	@Override
	public boolean isSharingLocationOn() {
		return false;
	}

	@Override
	public List<User> getChannelUsers() {
		return null;
	}

	@Override
	public GoogleAnalytics.ForActivity ga_() {
		return ga();
	}

    /*
	==================
	Static Utils
	==================
	 */

	public static void startNewChatActivityForResult(Activity fromActivity, String starterUuid) {
		// Launches in create mode, adding the starter UUID only when one is given. The result
		// comes back under REQ_CHANNEL_CREATE.
		Intent intent = new Intent(fromActivity, NewChatActivity.class);
		intent.putExtra(IS_FOR_ADDING_USERS, false);
		if (starterUuid != null)
			intent.putExtra(EXTRA_CONVERSATION_STARTER_USER_UUID, starterUuid);
		fromActivity.startActivityForResult(intent, REQ_CHANNEL_CREATE);
	}

	/**
	 * Returns true only for REQ_CHANNEL_CREATE with NEW_CHAT_OK, after the chat has been opened;
	 * finishAfter then also finishes the caller. Any other code returns false so the caller can
	 * handle it.
	 */
	public static boolean processNewChatActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean finishAfter) {
		boolean processed = false;
		switch (requestCode) {
			case REQ_CHANNEL_CREATE:
				if (resultCode == NEW_CHAT_OK) {
					// channel was created, open chat
					startChatActivityAfterOnResult(activity, requestCode, resultCode, data);
					processed = true;
				}
				break;

			default:
				break;
		}
		if (processed && finishAfter) {
			activity.finish();
		}
		return processed;
	}

	private static void startChatActivityAfterOnResult(Activity fromActivity, int requestCode, int resultCode, Intent data) {
		// ChatActivity receives the channel under "channel_uuid" and "channel_name", copied from
		// this screen's CHANNEL_UUID and NEW_CHAT_NAME extras.
		Intent intent = new Intent(fromActivity, ChatActivity.class);
		intent.putExtra("channel_uuid", data.getStringExtra(NewChatActivity.CHANNEL_UUID));
		intent.putExtra("channel_name", data.getStringExtra(NewChatActivity.NEW_CHAT_NAME));

		Log.d("SendPicFlow", "ChannelListActivity.onActivityResult (REQ_CHANNEL_CREATE) " + requestCode + " " + resultCode);

		// At most one send_* extra is forwarded, checked in this order: text, gif, image, omw,
		// poll. This matches a result that carries one filler's key.
		if (data.hasExtra("send_txt"))
			intent.putExtra("send_txt", data.getStringExtra("send_txt"));
		else if (data.hasExtra("send_gif"))
			intent.putExtra("send_gif", data.getStringExtra("send_gif"));
		else if (data.hasExtra("send_img"))
			intent.putExtra("send_img", (Parcelable)data.getParcelableExtra("send_img"));
		else if (data.hasExtra("send_omw"))
			intent.putExtra("send_omw", data.getBooleanExtra("send_omw", false));
		else if (data.hasExtra("send_poll"))
			intent.putExtra("send_poll", data.getStringExtra("send_poll"));

		fromActivity.startActivity(intent);
	}
}
