/*
 * Hosts the options panel for a chat: add people, notification toggle, rename, leave or delete,
 * block-and-delete, and a member list with an edit mode. onCreateView inflates the layout, and
 * onStart binds each option row and sorts the rows into one-to-one, one-to-one-non-pending and
 * group collections. updateUsers later picks which of those collections is visible from the member
 * counts. Each action is forwarded to a ChatOptionsListener, looked up on every event, and is
 * dropped when none is found. The notification switch shares a flag with
 * setNotificationsCurrentStatus so that changes made by code are not reported back as user
 * choices.
 */
package com.brateria.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brateria.model.User;
import com.brateria.util.FragmentUtils;
import com.brateria.util.Log;
import com.brateria.util.ViewUtils;
import com.brateria.util.emoji.EmojiUtils;
import com.brateria.view.UsersView;
import com.brateria.widget.CheckableFrameLayout;

import im.dasher.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChatOptionsFragment extends Fragment
	implements UsersView.OnUsersActionsListener {

	private ViewGroup mChatOptionsFragmentView;
	private ViewGroup mOptionAddPeople;
	private ViewGroup mOptionLeave;
	private View mOptionNotifications;
	private ViewGroup mOptionDelete;
	private ViewGroup mOptionBlockAndDelete;
	private View mLoadingView;
	private CheckableFrameLayout mPeopleEditModeToggle;

	private ImageView mOptionNotificationsIcon;
	private TextView mOptionNotificationsText;
	private SwitchCompat mOptionNotificationsSwitch;
	/**
	 * Whether the notification row accepts taps; it stays false until
	 * setNotificationsCurrentStatus receives a known, non-null status.
	 */
	private boolean mOptionNotificationsEditable = false;
	/**
	 * Set just before the switch is changed from code, and cleared by the checked-change callback,
	 * so that the callback can tell a programmatic change from a user tap.
	 */
	private boolean mOptionNotificationsChangedByCode = false;

	private View.OnClickListener mOptionClickListener;
	private UsersView mUsersView;
	/**
	 * Views shown when the chat has exactly one member and no pending members, or exactly one
	 * entry in total; updateUsers toggles each collection as a whole.
	 */
	private Collection<View> mOneToOneOptionsViews;
	/**
	 * Views shown only in the single member, no pending case, so block-and-delete is hidden when
	 * the sole entry is a pending user.
	 */
	private Collection<View> mOneToOneNonPendingOptionsViews;
	private Collection<View> mGroupOptionsViews;

	private boolean mPeopleEditMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mChatOptionsFragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_options, container, false);

		// Consuming background clicks keeps taps on empty space from reaching whatever view lies
		// beneath the panel.
		mChatOptionsFragmentView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View view) {
				// swallows clicks on the background
			}
		});

		return mChatOptionsFragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();

		mOptionClickListener = new ChatOptionsOnClickListener();

		mOneToOneOptionsViews = new ArrayList<View>();
		mOneToOneNonPendingOptionsViews = new ArrayList<View>();
		mGroupOptionsViews = new ArrayList<View>();

		// One holder is reused for every row, so its fields describe only the most recent
		// setupListControl call and must be read before the next call.
		ListControlHolder mTempHolder = new ListControlHolder();

		mOptionAddPeople = setupListControl(
			mChatOptionsFragmentView,
			R.id.chat_opts_add_people_row,
			R.drawable.ic_menu_add_user,
			R.string.chat_options_add_users_button,
			mOptionClickListener, false, mTempHolder);
		mOneToOneOptionsViews.add(mOptionAddPeople);
		mGroupOptionsViews.add(mOptionAddPeople);

		mOptionNotifications = setupListControl(
			mChatOptionsFragmentView,
			R.id.chat_opts_notifications_row,
			R.drawable.ic_menu_notifications_on,
			R.string.chat_options_notifications_button,
			mOptionClickListener, true, mTempHolder);
		// Read right after the notifications row is set up; the next call would overwrite the
		// holder, and rows without a switch leave switchView null.
		mOptionNotificationsSwitch = mTempHolder.switchView;
		mOptionNotificationsSwitch.setOnCheckedChangeListener(
			onCheckedChangeListener);
		mOptionNotificationsIcon = mTempHolder.iconView;
		mOptionNotificationsText = mTempHolder.textView;
		mOneToOneOptionsViews.add(mOptionNotifications);
		mGroupOptionsViews.add(mOptionNotifications);

		EditText nameEditText = (EditText) mChatOptionsFragmentView.findViewById(R.id.chat_opts_name_edit);
		nameEditText.setOnEditorActionListener(onEditorActionListener);
		mGroupOptionsViews.add(nameEditText);
		mOneToOneOptionsViews.add(nameEditText);

		mOptionLeave = setupListControl(
			mChatOptionsFragmentView,
			R.id.chat_opts_leave_row,
			R.drawable.ic_menu_delete,
			R.string.chat_options_leave_chat_button,
			mOptionClickListener, false, mTempHolder);
		mGroupOptionsViews.add(mOptionLeave);

		mOptionDelete = setupListControl(
			mChatOptionsFragmentView,
			R.id.chat_opts_delete_row,
			R.drawable.ic_menu_delete,
			R.string.chat_options_delete_chat_button,
			mOptionClickListener, false, mTempHolder);
		mOneToOneOptionsViews.add(mOptionDelete);

		mOptionBlockAndDelete = setupListControl(
			mChatOptionsFragmentView,
			R.id.chat_opts_block_delete_row,
			R.drawable.ic_menu_block,
			R.string.chat_options_delete_chat_block_user_button,
			mOptionClickListener, false, mTempHolder);
		mOneToOneNonPendingOptionsViews.add(mOptionBlockAndDelete);

		mLoadingView = mChatOptionsFragmentView.findViewById(R.id.chat_opts_loading);

		View peopleBar = mChatOptionsFragmentView.findViewById(R.id.chat_opts_people_bar);
		mGroupOptionsViews.add(peopleBar);

		mPeopleEditModeToggle = (CheckableFrameLayout) peopleBar.findViewById(R.id.chat_opts_people_edit);

		mPeopleEditModeToggle.setOnClickListener(mOptionClickListener);

		mUsersView = (UsersView) mChatOptionsFragmentView.findViewById(R.id.chat_opts_people_layout);
		mUsersView.setMode(UsersView.MODE_EDITABLE_DELETE);

		mUsersView.setOnUsersActionsListener(this);
		mGroupOptionsViews.add(mUsersView);

	}

	/**
	 * Finds the row by id, fills in its icon and text, and shows or hides its switch. The holder
	 * receives the row's child views, and switchView is null when showSwitch is false. Rows get
	 * the fragment's shared click listener only when that listener already exists, which is why
	 * onStart creates it first.
	 */
	private ViewGroup setupListControl(ViewGroup parent, int layoutId, int iconDrawableRId,
			int textStringId, View.OnClickListener onClickListener, boolean showSwitch,
			ListControlHolder holder) {

		ViewGroup ctrlLayout = (ViewGroup) parent.findViewById(layoutId);
		holder.iconView = (ImageView) ctrlLayout.findViewById(R.id.list_control_icon);
		holder.iconView.setImageResource(iconDrawableRId);
		holder.textView = (TextView) ctrlLayout.findViewById(R.id.list_control_text);
		holder.textView.setText(textStringId);
		holder.switchView = (SwitchCompat) ctrlLayout.findViewById(R.id.list_control_switch);
		if (showSwitch) {
			holder.switchView.setVisibility(View.VISIBLE);
		} else {
			holder.switchView.setVisibility(View.GONE);
			holder.switchView = null;
		}
		if (mOptionClickListener != null) {
			ctrlLayout.setOnClickListener(mOptionClickListener);
		}
		return ctrlLayout;
	}

	private static class ListControlHolder {
		public ImageView iconView;
		public TextView textView;
		public SwitchCompat switchView;
	}

	private class ChatOptionsOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			// With no listener found, every tap is ignored, including the notification toggle and
			// the local edit-mode toggle.
			final ChatOptionsListener listener = getListener();
			if (listener == null) return;
			if (mOptionAddPeople.equals(view)) {
				listener.onAddPeopleClicked();
			} else if (mOptionNotifications.equals(view)) {
				// Toggling the switch here fires onCheckedChanged with the code flag cleared, so
				// the tap is reported as a user change and a toast is shown.
				if (isNotificationsToggleEnabled()) {
					mOptionNotificationsSwitch.toggle();
					setNotificationsIconAfterCheckedChange();
				}
			} else if (mOptionLeave == view || mOptionDelete == view) {
				listener.onLeaveConversationClicked();
			} else if (mOptionBlockAndDelete.equals(view)) {
				listener.onBlockAndDeleteClicked();
			} else if (mPeopleEditModeToggle.equals(view)) {
				// Edit mode lives only in this field; the toggle's checked state and the member
				// list's delete mode are both updated to match it.
				mPeopleEditMode = !mPeopleEditMode;
				Log.d("ep", "click done to " + mPeopleEditMode);
				mPeopleEditModeToggle.setChecked(mPeopleEditMode, true);
				mUsersView.setEditableDeleteModeOn(mPeopleEditMode);
			}
		}

	}

	public interface ChatOptionsListener {
		public void onAddPeopleClicked();
		public void onLeaveConversationClicked();
		public void onBlockAndDeleteClicked();
		public void onConversationRename(String title);
		public void onNotificationsTurned(boolean active);
		public void onUserAvatarClicked(User userInChannel);
		public void onUserDeleteClick(String userId);
	}

	private ChatOptionsListener getListener() {
		return FragmentUtils.findTargetInstance(this, ChatOptionsListener.class);
	}

	private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent key) {
			// Only the Done action renames. Returning true consumes the action after the text is
			// sent and cleared; returning false leaves other actions, or a missing listener, to
			// the default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				final ChatOptionsListener listener = getListener();
				if (listener != null) {
					listener.onConversationRename(EmojiUtils.unicodeToEcs(view.getText().toString()));
					view.setText("");
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	};

	/**
	 * A null status means it is unknown, so the toggle is greyed out and disabled. A known status
	 * enables the toggle, syncs the switch and refreshes the icon.
	 */
	public void setNotificationsCurrentStatus(Boolean notifEnabled) {
		if (notifEnabled != null) {
			if (mOptionNotifications != null) {
				if (!isNotificationsToggleEnabled()) {
					setNotificationsToggleEnabled(true);
				}
			}
			if (mOptionNotificationsSwitch != null) {
				Log.d("notif", "setNotificationsCurrentStatus to: " + notifEnabled);
				// The code flag is raised only when the state really changes; if setChecked did
				// not fire the callback, a stale flag would swallow the user's next tap.
				if (mOptionNotificationsSwitch.isChecked() != notifEnabled) {
					mOptionNotificationsChangedByCode = true;
					mOptionNotificationsSwitch.setChecked(notifEnabled);
				}
				setNotificationsIconAfterCheckedChange();
			}
		} else {
			if (mOptionNotifications != null) {
				if (mOptionNotificationsEditable) {
					setNotificationsToggleEnabled(false);
				}
			}
		}
	}

	public void setNotificationsToggleEnabled(boolean enabled) {
		if (mOptionNotifications != null) {
			mOptionNotificationsEditable = enabled;
			// A disabled row is drawn at half opacity (0.5) instead of full (1.0).
			ViewUtils.setAlpha(mOptionNotificationsText, enabled ? 1.0f : 0.5f);
			if (mOptionNotificationsSwitch != null) {
				mOptionNotificationsSwitch.setEnabled(enabled);
			}
		}
	}

	private boolean isNotificationsToggleEnabled() {
		return mOptionNotifications != null && mOptionNotificationsEditable;
	}

	private void setNotificationsIconAfterCheckedChange() {
		if (mOptionNotificationsSwitch != null) {
			Log.d("notif", "setNotificationsIconAfterCheckedChange");
			mOptionNotificationsIcon.setImageResource(
				mOptionNotificationsSwitch.isChecked() ?
				R.drawable.ic_menu_notifications_on :
				R.drawable.ic_menu_notifications_off);
		}
	}

	private void tellTheUserNotificationStatusChange(boolean status) {
		Toast.makeText(
			getActivity(), status ?
			R.string.chat_options_notifications_unmuted :
			R.string.chat_options_notifications_muted,
			Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each path clears the code flag, so it affects only one change. A user change shows a mute or
	 * unmute toast and reports the new state; a code change is only logged.
	 */
	private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
		new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final ChatOptionsListener listener = getListener();
				if (listener == null) {
					mOptionNotificationsChangedByCode = false;
				} else {
					if (mOptionNotificationsChangedByCode) {
						Log.d("notif", "onCheckedChanged by code to: " + isChecked);
						mOptionNotificationsChangedByCode = false;
					} else {
						Log.d("notif", "onCheckedChanged manually to: " + isChecked);
						mOptionNotificationsChangedByCode = false;
						tellTheUserNotificationStatusChange(isChecked);
						listener.onNotificationsTurned(isChecked);
					}
				}
			}
		};

	/**
	 * Builds one list of members followed by pending members, each flagged as pending or not, and
	 * chooses the option set from the counts. For example, 1 member and 0 pending shows the
	 * one-to-one options including block-and-delete; 0 members and 1 pending gives a total of 1,
	 * which shows the one-to-one options without block-and-delete; any other count, including 0
	 * and 0, shows the group options.
	 */
	public void updateUsers(List<User> usersInChannel, List<User> pendingUsersInChannel) {

		List<UsersView.UserData> userDatas = new ArrayList<>(usersInChannel.size() + pendingUsersInChannel.size());

		for (User userInChannel : usersInChannel) {
			userDatas.add(new UsersView.UserData(userInChannel, false));
		}

		for (User pendingUserInChannel : pendingUsersInChannel) {
			userDatas.add(new UsersView.UserData(pendingUserInChannel, true));
		}

		Log.d("userself", "pendingUsersInChannel.size()=" + pendingUsersInChannel.size() +
			" usersInChannel.size()=" + usersInChannel.size() +
			" userDatas.size()=" + userDatas.size());

		// The loading view is hidden here for good, since nothing in this class shows it again.
		mLoadingView.setVisibility(View.GONE);
		if (pendingUsersInChannel.size() == 0 && usersInChannel.size() == 1) {
			// a single member and no pending ones: show the one-to-one options
			ViewUtils.setVisibilityForAll(mGroupOptionsViews, View.GONE);
			ViewUtils.setVisibilityForAll(mOneToOneOptionsViews, View.VISIBLE);
			ViewUtils.setVisibilityForAll(mOneToOneNonPendingOptionsViews, View.VISIBLE);
		} else {
			if (userDatas.size() == 1) {
				ViewUtils.setVisibilityForAll(mGroupOptionsViews, View.GONE);
				ViewUtils.setVisibilityForAll(mOneToOneNonPendingOptionsViews, View.GONE);
				ViewUtils.setVisibilityForAll(mOneToOneOptionsViews, View.VISIBLE);
			} else {
				ViewUtils.setVisibilityForAll(mOneToOneOptionsViews, View.GONE);
				ViewUtils.setVisibilityForAll(mOneToOneNonPendingOptionsViews, View.GONE);
				ViewUtils.setVisibilityForAll(mGroupOptionsViews, View.VISIBLE);
			}
		}

		mUsersView.setUserDatas(userDatas);
		// The list is refreshed after the option views switch, so the member list shows the new
		// entries whichever layout is visible.
		mUsersView.notifyDataSetChanged();

	}

	@Override
	public void onDeleteClick(String userId) {
		final ChatOptionsListener listener = getListener();
		if (listener != null) {
			listener.onUserDeleteClick(userId);
		}
	}

	@Override
	public void onUserSelected(String userId) {
	}

	@Override
	public void onUserAvatarClicked(User userInChannel) {
		final ChatOptionsListener listener = getListener();
		if (listener != null) {
			listener.onUserAvatarClicked(userInChannel);
		}
	}

}
