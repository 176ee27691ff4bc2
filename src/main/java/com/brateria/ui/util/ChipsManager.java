package com.brateria.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.data.ContactKey;
import com.brateria.model.User;
import com.brateria.ui.UserAdapter;
import com.brateria.util.FlowLayout;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @class ChipsManager
 * @implements MVC
 *
 * The Chips Manager manages all the user selection functionality
 *
 */

public class ChipsManager {

    /**
     * @aggregates mChipsManagementController
     * @aggregates mChipsManagementModel
     * @aggregates mChipsManagementView
     */
    private ChipsManagementController mChipsManagementController;
    private ChipsManagementModel mChipsManagementModel;
    private ChipsManagementView mChipsManagementView;

    /**
     * Sentinel meaning no chip is focused. Keys start at this value instead of null and are
     * compared with equals.
     */
    public static final ContactKey NO_USER_SELECTED = new ContactKey();

    /**
     * @constructor
     * @param activity an Activity
     * @param searchBoxLayout Edit text box layout where the user will search for user
     * @param editTextForBackspaceDetect Edit Text box where we detect if the backspace key was pressed
     * @param selectedUsersLayout Flow layout where we will group selected users
     * @param usersAdapter Adapter where we are going to get user information and keep their selection
     * @param imm Input Method manager
     */
    public ChipsManager(
            Activity activity, ViewGroup searchBoxLayout, EditText editTextForBackspaceDetect,
            FlowLayout selectedUsersLayout, UserAdapter usersAdapter, InputMethodManager imm) {
        // The three parts reference each other in a cycle: controller to model, model to view,
        // view to controller. Every setter here must run before any add, select or remove call,
        // because none of these paths check for a missing part.
        this.mChipsManagementController = new ChipsManagementController();
        this.mChipsManagementModel = new ChipsManagementModel();
        this.mChipsManagementView = new ChipsManagementView();
        this.mChipsManagementController.setManagementModel(mChipsManagementModel);
        this.mChipsManagementModel.setManagementView(mChipsManagementView);
        this.mChipsManagementView.setManagementController(mChipsManagementController);
        this.mChipsManagementView.setEditTextForBackspaceDetect(editTextForBackspaceDetect);
        this.mChipsManagementView.setActivity(activity);
        this.mChipsManagementView.setSearchBoxLayout(searchBoxLayout);
        this.mChipsManagementView.setSelectedUsersLayout(selectedUsersLayout);
        this.mChipsManagementView.setImm(imm);
        this.mChipsManagementModel.setUsersAdapter(usersAdapter);
    }

    /**
     * Returns the selected users into a Map
     * @return Selected Users (Map: Key<String,User>)
     */
    public Map<ContactKey, User> getSelectedUsers() {
        return mChipsManagementModel.getSelectedUsers();
    }

    public void clearAllSelections() {
        mChipsManagementModel.clearAllSelections();
    }

    /**
     * When forceRefresh is true, the focused chip is also cleared before the chips are rebuilt.
     */
    public void remove(ContactKey userKey, boolean forceRefresh) {
        mChipsManagementModel.remove(userKey, forceRefresh);
    }

    /**
     * Adds a chip to the current selected users
     * @param userKey userKey
     * @param user user
     */
    public void addChip(ContactKey userKey, User user) {
        mChipsManagementController.addChip(userKey, user);
    }

    /**
     * Returns the Chip Selected user Key
     * @return ContactKey chip selected user Key
     */
    public ContactKey getSelectedChipUserKey() {
        return mChipsManagementModel.getSelectedChipUserKey();
    }

    /**
     * Focus the last chip in the view
     */
    public void focusLastChip() {
        mChipsManagementController.focusLastChip();
    }

    /**
     * Unfocus the focused chip
     */
    public void unfocusChip() {
        mChipsManagementController.unfocusChip();
    }

    /**
     * @class ChipsManagementController
     * @implements MVC
     *
     * The Chips Management Controller comunicates with the view and the model of the chips manager
     *
     */
    private static class ChipsManagementController {

        /**
         * @aggregates mChipsManagementModel
         */
        private ChipsManagementModel mChipsManagementModel;

        /**
         * ChipsManagementController's setter for model
         * @param chipsManagementModel ChipsManagementModel instance
         */
        public void setManagementModel(ChipsManagementModel chipsManagementModel) {
            mChipsManagementModel = chipsManagementModel;
        }

        /**
         * Called by the view to add a chip for the given user
         * @param userKey user key
         * @param user user
         */
        public void addChip(ContactKey userKey, User user) {
            mChipsManagementModel.add(userKey, user);
        }
        /**
         * Does nothing.
         */
        public void removeChip() {

        }

        /**
         * Called by the view to focus the chip of the given user
         * @param usersChipsView View of the selected chip users
         * @param forceRefresh when true, the chip views are not updated by the model
         */
        public void focusChip(View usersChipsView, boolean forceRefresh) {
            // The key comes from the tag set in createUserChip. A view without that tag yields a
            // null key.
            ContactKey userKey = (ContactKey) usersChipsView.getTag(R.id.tag_uuid);
            // The touch listener has already focused the view itself, so forceRefresh is true here
            // and only the model's marks change.
            mChipsManagementModel.selectChip(userKey, forceRefresh);
        }

        /**
         * Focuses the last chip
         */
        public void focusLastChip() {
            // Passing false lets the model update the view as well.
            mChipsManagementModel.selectLastChip(false);
        }

        /**
         * Unfocuses the  current focused chip
         */
        public void unfocusChip() {
            mChipsManagementModel.deselectChip();
        }
    }

    /**
     * @class ChipsManagementModel
     * @implements MVC
     *
     * The Chips Management Model controls all data used in the chips manager
     *
     */
    private static class ChipsManagementModel {

        /**
         * @aggregates mChipsManagementView ChipsManagementView instance, used for view changes depending on the model
         */
        private ChipsManagementView mChipsManagementView;

        /**
         * @var mMarkedUsersMap Map<ContactKey,Boolean> to hold the selected users
         */
        private Map<ContactKey, Boolean> mMarkedUsersMap = new HashMap<>();

        /**
         * Holds the keys in the order they were added. Chips are rebuilt in this order, and the
         * last entry is the last chip.
         */
        private List<ContactKey> mSelectedUsersQueue;
        private ContactKey mChipSelectedUserKey = NO_USER_SELECTED;
        private Map<ContactKey, User> mSelectedUsersMap;
        /**
         * Caches the first user the adapter returned for each key. Chips can then be rebuilt after
         * the adapter stops returning that user.
         */
        private Map<ContactKey, User> mUsersUsedAtLeastOnce = new HashMap<>();
        private UserAdapter mUsersAdapter;

        public ChipsManagementModel() {
            mSelectedUsersMap = new HashMap<>();
            mSelectedUsersQueue = new ArrayList<>();
        }

        public ContactKey getSelectedChipUserKey() {
            return mChipSelectedUserKey;
        }

        public void setUsersAdapter(UserAdapter usersAdapter) {
            mUsersAdapter = usersAdapter;
        }

        public void add(ContactKey userKey, User user) {
            // A key added twice appears twice in the queue but only once in the map, and it gets
            // two chips.
            mSelectedUsersMap.put(userKey, user);
            mSelectedUsersQueue.add(userKey);
            // Mark the chip as unfocused
            mMarkedUsersMap.put(userKey, false);
            // always create unfocused chips
            mChipsManagementView.createUserChip(user, false, true);
        }


        public void selectLastChip(boolean forceRefresh) {
            // Does nothing when no users are selected.
            if (!mSelectedUsersQueue.isEmpty()) {
                ContactKey lastKey = mSelectedUsersQueue.get(mSelectedUsersQueue.size() - 1);
                selectChip(lastKey, forceRefresh);
            }
        }

        /**
         * The old key is unmarked before the new key is marked. Selecting the already focused key
         * leaves it marked true. With forceRefresh true only the marks change, and the caller
         * updates the view.
         */
        public void selectChip(ContactKey userKey, boolean forceRefresh) {
            // If there was a previously selected chip, we are changing the visual status to be unfocused
            if (!mChipSelectedUserKey.equals(NO_USER_SELECTED)) {
                mMarkedUsersMap.put(mChipSelectedUserKey, false);
            }
            // get the new user key and focus this chip.
            mChipSelectedUserKey = userKey;
            mMarkedUsersMap.put(mChipSelectedUserKey, true);
            if (!forceRefresh) {
                mChipsManagementView.unfocusChip();
                mChipsManagementView.focusChipByKey(mChipSelectedUserKey, true, forceRefresh);
            }
        }

        public void deselectChip() {
            // Does nothing when no chip is focused.
            if (!mChipSelectedUserKey.equals(NO_USER_SELECTED)) {
                mMarkedUsersMap.put(mChipSelectedUserKey, false);
                mChipSelectedUserKey = NO_USER_SELECTED;
                mChipsManagementView.unfocusChip();
            }
        }

        public void remove(ContactKey userKey, boolean forceRefresh) {
            // Unknown keys are ignored, and the adapter is not called for them.
            if (mSelectedUsersMap.containsKey(userKey)) {
                // Unselect the user
                mUsersAdapter.unselectUser(userKey);
                mUsersAdapter.unsetupContactPhone(userKey);
                // Remove the user from the selected users map
                mSelectedUsersMap.remove(userKey);
                mMarkedUsersMap.remove(userKey);
                // Dropping the cached user makes a later re-add look the user up in the adapter
                // again.
                mUsersUsedAtLeastOnce.remove(userKey);
                // Remove the user from the selected users queue
                removeUserInQueue(userKey);
                if (forceRefresh) {
                    // Without forceRefresh the focused key is kept and passed to refresh, so that
                    // chip is redrawn focused.
                    mChipSelectedUserKey = NO_USER_SELECTED;
                    mChipsManagementView.clearLastSelectedChip();
                }
                // Re-build the chips view
                mChipsManagementView.refresh(getUsersForChips(), mChipSelectedUserKey);
            }
        }

        public void clearAllSelections() {
            // Only chip focus is cleared. The selected users stay in the map and the queue, and
            // every chip is redrawn unfocused.
            mChipSelectedUserKey = NO_USER_SELECTED;
            mChipsManagementView.clearLastSelectedChip();
            // Mark the chip as unfocused
            for (ContactKey key : mMarkedUsersMap.keySet()) {
                // Replacing values for existing keys does not change the map's structure, so
                // iterating keySet here does not throw.
                mMarkedUsersMap.put(key, false);
            }
            // Re-build the chips view
            mChipsManagementView.refresh(getUsersForChips(), mChipSelectedUserKey);
        }

        /**
         * Removes only the first matching entry. The loop stops right after the removal, before
         * the iterator's next() could detect the change to the list.
         */
        private void removeUserInQueue(ContactKey userKey) {
            Iterator iterator = mSelectedUsersQueue.iterator();
            boolean userAtQueueHead = false;
            while(iterator.hasNext() && !userAtQueueHead) {
                ContactKey contactKey = (ContactKey) iterator.next();
                userAtQueueHead = contactKey.equals(userKey);
                if (userAtQueueHead)
                    mSelectedUsersQueue.remove(contactKey);
            }
        }

        private List<User> getUsersForChips() {
            Iterator iterator = mSelectedUsersQueue.iterator();
            // Keys that neither the adapter nor the cache can resolve are skipped, so the list can
            // be shorter than the queue.
            ArrayList<User> chips = new ArrayList<>(mSelectedUsersQueue.size());
            while(iterator.hasNext()) {
                ContactKey key = (ContactKey) iterator.next();
                User userFromAdapterOrChips = getUserFromAdapterOrChips(key);
                if (userFromAdapterOrChips != null) {
                    chips.add(userFromAdapterOrChips);
                }
            }
            return chips;
        }

        private User getUserFromAdapterOrChips(ContactKey key) {
            // The adapter's current user wins. The cache keeps the first user seen for the key and
            // is not updated afterwards.
            User user = null;
            if (mUsersAdapter != null) {
                user = mUsersAdapter.getUser(key);
            }
            if (user != null) {
                if (!mUsersUsedAtLeastOnce.containsKey(key)) {
                    mUsersUsedAtLeastOnce.put(key, user);
                }
            } else {
                user = mUsersUsedAtLeastOnce.get(key);
            }
            return user;
        }

        /**
         * User Map Getter
         * @return Map<ContactKey, User>
         */
        public Map<ContactKey, User> getSelectedUsers() {
            // Returns the live map, so changes made by a caller change the model.
            return mSelectedUsersMap;
        }

        /**
         * Model's setter method for Management View
         * @param chipsManagementView ChipsManagementView instance
         */
        public void setManagementView(ChipsManagementView chipsManagementView) {
            mChipsManagementView = chipsManagementView;
        }
    }

    /**
     * @class ChipsManagementView
     * @implements MVC
     *
     * The Chips Management View is in charge of the Users selection UI
     *
     */
    private static class ChipsManagementView {

        /**
         * The search box is always a child of the layout, so a child count of 1 means there are no
         * chips.
         */
        private static final int SELECTED_USERS_LAYOUT_MIN_COUNT = 1;

        /**
         * @aggregates managementController ChipsManagementController instance
         * @aggregates mSearchBoxLayout ViewGroup of the search box, kept after the chips
         * @aggregates mEditTextForBackspaceDetect Edit text to detect the backspace key was pressed
         * @aggregates mSelectedUsersLayout Flow layout where we will group user selections
         */
        private ChipsManagementController managementController;
        private ViewGroup mSearchBoxLayout;
        private EditText mEditTextForBackspaceDetect;
        private FlowLayout mSelectedUsersLayout;
        /**
         * Held weakly so the chips do not keep the activity alive. Once it is collected,
         * createUserChip adds nothing.
         */
        private WeakReference<Activity> activityRef = null;

        private View mChipLastSelected;
        private InputMethodManager imm;


        private class OnChipTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only when the finger is lifted. The keyboard is shown, and the view is
                // focused directly before the model is told.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    imm.showSoftInput(v, 0);
                    focusChip(v);
                    managementController.focusChip(v, true);
                }
                // return false so that other handlers, such as a long click, still run
                return false;
            }
        }

	    /* [Refresh Method]
	     * ========================================================================================*/

        /**
         * User chips view refresh
         * @param users Users
         * @param selectedUserKey String selected User Key
         */
        public void refresh(List<User> users, ContactKey selectedUserKey) {
            // This also removes the search box. It is added back after the chips so it stays last.
            mSelectedUsersLayout.removeAllViews();
            for (User user : users) {
                ContactKey userKey = ContactKey.fromUser(user);
                boolean isSelected = userKey.equals(selectedUserKey);
                createUserChip(user, isSelected, false);
            }
            mSelectedUsersLayout.addView(mSearchBoxLayout);
        }

        @SuppressLint("InflateParams")
        private void createUserChip(
                User user,
                boolean selected,
                boolean forceLastPosition) {
            Activity activity = activityRef.get();
            if (activity != null) {
                // Inflating with a null parent means layout params from the chip layout's root are
                // not applied. This is the case the lint suppression covers.
                View userView = LayoutInflater.from(activity).inflate(R.layout.contact_chip_closed, null);
                ((TextView) userView.findViewById(R.id.nameText)).setText(user.getShowName());
                userView.setTag(R.id.tag_uuid, ContactKey.fromUser(user));
                userView.setOnTouchListener(new OnChipTouchListener());
                AvatarUtils.applyAvatar((SimpleDraweeView) userView.findViewById(R.id.avatarImageView), user);

                if (selected) {
                    // The untagged slot holds the focus flag. The user key lives under
                    // R.id.tag_uuid.
                    userView.setTag(Boolean.valueOf(true));
                    userView.setBackgroundResource(R.drawable.chip_closed_focused);
                    mChipLastSelected = userView;
                } else {
                    userView.setTag(Boolean.valueOf(false));
                }
                mSelectedUsersLayout.addView(userView);
                if (forceLastPosition) {
                    // Removing and re-adding the search box moves it after the new chip.
                    mSelectedUsersLayout.removeView(mSearchBoxLayout);
                    mSelectedUsersLayout.addView(mSearchBoxLayout);
                }
            }
        }

        /**
         * Sets a chip visually based on its parameters
         * @param chip chip view
         * @param focused boolean flag that defines if the chip should be selected
         */
        public void setFocusedStatusVisually(View chip, boolean focused) {
            chip.setBackgroundResource(focused ?
                    R.drawable.chip_closed_focused : R.drawable.chip_closed_normal);
        }

        /**
         * Finds a specific type of chip by user key
         * @param userKey user key
         * @param markedStatus in this case is uselesss
         * @return return view that has the given tag
         */
        private View findChipByKey(ContactKey userKey, boolean markedStatus) {

            // Searches from the end and checks only ViewGroup children by their key tag. Returns
            // null when no chip matches.
            int userViewCount = mSelectedUsersLayout.getChildCount();
            // if there is only a search box, there are no contacts, so don't try to search through them.
            if (userViewCount > SELECTED_USERS_LAYOUT_MIN_COUNT)
                // Okay, we got at least one chip, so search from the last one
                for (int i = userViewCount - 1; i >= 0; i--) {
                    View userView = mSelectedUsersLayout.getChildAt(i);
                    if (userView instanceof ViewGroup) {
                        if (userKey.equals(userView.getTag(R.id.tag_uuid))) {
                            return userView;
                        }
                    }
                }
            return null;
        }

        public void setActivity(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Focus the chip by key
         * @param userKey user key
         * @param markedStatus in this case is useless
         * @param forceRefresh in this case is useless
         */
        public void focusChipByKey(ContactKey userKey, boolean markedStatus, boolean forceRefresh) {
            int userViewCount = mSelectedUsersLayout.getChildCount();
            // if there is only a search box, there are no contacts, so don't try to search through them.
            if (userViewCount > SELECTED_USERS_LAYOUT_MIN_COUNT) {
                View userView = findChipByKey(userKey, markedStatus);
                if (userView != null)
                    focusChip(userView);
            }
        }

        /**
         * Unfocuses the view chip if it was a selected chip
         */
        public void unfocusChip() {
            if (mChipLastSelected != null) {
                mChipLastSelected.setTag(Boolean.valueOf(false));
                setFocusedStatusVisually(mChipLastSelected, false);
                mChipLastSelected = null;
            }
        }

        /**
         * Focuses the View Chip
         * @param usersChipsView chip view to be selected
         */
        public void focusChip(View usersChipsView) {
            // The previously focused view is reset visually before the new one is marked.
            if (mChipLastSelected != null) {
                mChipLastSelected.setTag(Boolean.valueOf(false));
                setFocusedStatusVisually(mChipLastSelected, false);
            }

            mChipLastSelected = usersChipsView;
            mChipLastSelected.setTag(Boolean.valueOf(true));
            setFocusedStatusVisually(mChipLastSelected, true);
            // Focus moves to the backspace-detecting edit text so that a backspace can act on the
            // focused chip.
            mEditTextForBackspaceDetect.requestFocusFromTouch();
        }

        public void clearLastSelectedChip() {
            // Drops the reference without changing how that view looks.
            mChipLastSelected = null;
        }

        /**
         * View's setter for controller
         * @param controller ChipsManagementController instance
         */
        public void setManagementController(ChipsManagementController controller) {
            managementController = controller;
        }

        /**
         * Setter for search box layout
         * @param searchBoxLayout ViewGroup
         */
        public void setSearchBoxLayout(ViewGroup searchBoxLayout) {
            mSearchBoxLayout = searchBoxLayout;
        }

        /**
         * Selected users layout setter
         * @param selectedUsersLayout FlowLayout
         */
        public void setSelectedUsersLayout(FlowLayout selectedUsersLayout) {
            mSelectedUsersLayout = selectedUsersLayout;
        }

        /**
         * Setter for edit text used for backspace key detection
         * @param editTextForBackspaceDetect EditText
         */
        public void setEditTextForBackspaceDetect(EditText editTextForBackspaceDetect) {
            mEditTextForBackspaceDetect = editTextForBackspaceDetect;
        }

        /**
         * Input method manager
         * @param imm
         */
        public void setImm(InputMethodManager imm) {
            this.imm = imm;
        }
    }
}
