/*
 * Shows a vertical list of users, one inflated row each, in either delete-editable or
 * single-select mode. A caller sets the mode, the data, the selected uuid and the listener, then
 * calls notifyDataSetChanged, which rebuilds every row from those fields. Clicks carry their
 * meaning in view tags: a string prefix plus the user uuid for delete and select, or the User
 * object under R.id.tag_user for row clicks in delete mode. The click handlers read the listener
 * through a weak reference, so setOnUsersActionsListener has to be called before any row is
 * clicked.
 */
package com.brateria.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.model.User;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UsersView extends LinearLayout {
	
	/**
	 * Any mode value other than these two builds rows with no click handling and keeps both the
	 * delete button and the check mark.
	 */
	public static final int MODE_EDITABLE_DELETE = 1111;
	public static final int MODE_SINGLE_SELECTABLE_ITEMS = 1112;
	
	private static final String PREFIX_DELETE = "DEL";
	private static final String PREFIX_SELECT = "SEL";
	
	private int mMode;
	private List<UserData> mUserDatas;
	/**
	 * This holds the delete buttons from the last rebuild, so edit-mode toggles can animate them.
	 * It is null when there is no data.
	 */
	private List<View> mUsersDeleteButtons;
	
	private OnUserClickListener onClickListener;
	private WeakReference<OnUsersActionsListener> onUsersActionsListenerRef;

	private boolean editMode = false;
    private String currentSelectedUserUuid;

	public UsersView(Context context) {
		super(context);
	}
	
	public UsersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public UsersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public UsersView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	public void setMode(int mode){
		this.mMode = mode;
	}
	
	public void setUserDatas(List<UserData> userDatas){
		this.mUserDatas = userDatas;
	}
	
	public void notifyDataSetChanged() {
		removeAllViews();
		mUsersDeleteButtons = null;
		if (mUserDatas != null) {
			mUsersDeleteButtons = new ArrayList<View>();
			Context context = getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// The listener is created once and reused across rebuilds.
			onClickListener = onClickListener == null ? new OnUserClickListener() : onClickListener;
			for (UserData userData : mUserDatas) {
				User user = userData.user;
				ViewGroup userInfo = (ViewGroup) inflater.inflate(R.layout.userlist_item_user, this, false);
                TextView userNameView = (TextView) userInfo.findViewById(R.id.display_user_name);
				String userName = user.getName();
				if( userData.isPending) {
					// For pending users, the name goes into a string resource and the whole result
					// is italicised.
					SpannableString ss = SpannableString.valueOf(getContext().getString(R.string.chat_options_pending_user, userName));
					ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);
					userNameView.setText(ss);
				} else {
					userNameView.setText(userName);
				}
                TextView userSubView = (TextView) userInfo.findViewById(R.id.display_user_sub);
                String displayUsername = UserUtils.displayUsername(userData.user, context);
                // When no username is available, the second line is hidden with GONE so it takes
                // no space.
                if( displayUsername != null ) {
                  userSubView.setText(displayUsername);
                  userSubView.setVisibility(VISIBLE);
                } else {
                  userSubView.setText("");
                  userSubView.setVisibility(GONE);
                }
                SimpleDraweeView userImage = (SimpleDraweeView) userInfo.findViewById(R.id.user_image);
                AvatarUtils.applyAvatar(userImage, user);
                userImage.setVisibility(VISIBLE);
				// In delete mode, the check mark is removed from the row. The button's string tag
				// routes its clicks to onDeleteClick, and a click on the row itself goes to
				// onUserAvatarClicked through the User tag.
				if(mMode == MODE_EDITABLE_DELETE){
					View deleteButton = userInfo.findViewById(R.id.user_delete_button); 
					mUsersDeleteButtons.add(deleteButton);
					// When rows are rebuilt while edit mode is on, buttons are shown at once
					// without animation. Otherwise they keep the visibility set in the layout.
					if(editMode)
						deleteButton.setVisibility(View.VISIBLE);
					deleteButton.setTag(PREFIX_DELETE + user.getUuid());
					deleteButton.setOnClickListener(onClickListener);
                    View userSelectedView = userInfo.findViewById(R.id.user_selected_check);
					userInfo.removeView(userSelectedView);
					userInfo.setTag(R.id.tag_user, user);
					userInfo.setBackgroundResource(R.drawable.darker_touched_background);
					userInfo.setClickable(true);
					userInfo.setOnClickListener(avatarOnClickListener);
				}
				else if(mMode == MODE_SINGLE_SELECTABLE_ITEMS){
					userInfo.setBackgroundResource(R.drawable.darker_touched_background);
					userInfo.setClickable(true);
					userInfo.setFocusable(true);
					userInfo.setOnClickListener(onClickListener);
					userInfo.setTag(PREFIX_SELECT + user.getUuid());
					View deleteButton = userInfo.findViewById(R.id.user_delete_button);
					userInfo.removeView(deleteButton);
					if(StringUtils.equals(currentSelectedUserUuid, user.getUuid()))
						userInfo.findViewById(R.id.user_selected_check).setVisibility(View.VISIBLE);
				}
				this.addView(userInfo);
			}
		}
	}
	
	/**
	 * The new state is remembered for later rebuilds, and the current buttons are animated right
	 * away.
	 */
	public void setEditableDeleteModeOn(boolean editMode){
		this.editMode = editMode;
		setDeleteButtonsVisibility(editMode);
	}
	
	private void setDeleteButtonsVisibility(boolean visible) {
		if (mUsersDeleteButtons != null) {
			Context context = getContext();
			for (View deleteButton : mUsersDeleteButtons) {
				if (visible)
					ViewUtils.showWithScale(deleteButton, context);
				else
					ViewUtils.hideWithScale(deleteButton, context);
			}
		}
	}
	
	/**
	 * The selection is only drawn on the next notifyDataSetChanged.
	 */
	public void setCurrentSelectedUserUuid(String uuid) {
		this.currentSelectedUserUuid = uuid;
	}
	
	private class OnUserClickListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			// The uuid is whatever follows the prefix. For example, the tag "DEL" plus "abc" gives
			// substring(3) = "abc".
			if(tag != null && tag instanceof String){
				String tagStr = (String) tag;
				if(tagStr.startsWith(PREFIX_DELETE)){
					String userUuid = tagStr.substring(PREFIX_DELETE.length());
					OnUsersActionsListener onUsersActionsListener = onUsersActionsListenerRef.get();
					if(onUsersActionsListener != null){
						// The button is hidden only when a live listener is about to handle the
						// delete.
						view.setVisibility(INVISIBLE);
						onUsersActionsListener.onDeleteClick(userUuid);
					}
				}
				else if(tagStr.startsWith(PREFIX_SELECT)){
					String userUuid = tagStr.substring(PREFIX_SELECT.length());
					OnUsersActionsListener onUsersActionsListener = onUsersActionsListenerRef.get();
					if(onUsersActionsListener != null){
						onUsersActionsListener.onUserSelected(userUuid);
					}
				}
			}
		}
	}
	
	public void setOnUsersActionsListener(OnUsersActionsListener listener) {
		// A weak reference keeps this view from holding the listener alive. Once it has been
		// collected, clicks are silently ignored.
		this.onUsersActionsListenerRef  = new WeakReference<OnUsersActionsListener>(listener);
	}
	
	private OnClickListener avatarOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only rows built in delete mode carry this tag, so other clicks pass through
			// unhandled.
			if(v.getTag(R.id.tag_user) != null){
				OnUsersActionsListener onUsersActionsListener = onUsersActionsListenerRef.get();
				if(onUsersActionsListener != null)
					onUsersActionsListener.onUserAvatarClicked((User)v.getTag(R.id.tag_user));
			}
		}
	};
	
	public static interface OnUsersActionsListener{
		public void onDeleteClick(String userUuid);
		public void onUserSelected(String userUuid);
		public void onUserAvatarClicked(User user);
	}
	
	public static class UserData {
		
	  	public final User user;
        public final boolean isPending;

        public UserData(User user, boolean isPending) {
            this.user = user;
            this.isPending = isPending;
        }
    }
}
