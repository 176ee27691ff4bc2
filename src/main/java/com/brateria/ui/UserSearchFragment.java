/*
 * Lets the user pick people for a chat by loading Dasher and phone contacts into a list and
 * showing each pick as a chip in a flow layout that also holds the search box. Typing in the box
 * goes through a TextWatcher, and SearchPatternConsumer delays each non-empty pattern by 500 ms.
 * When the delayed SearchRunnable runs, it filters cached contacts locally and also queries the
 * users client, while earlier pending runnables and result callbacks are flagged rejected. The box
 * keeps a one-space dummy prefix, so erasing that space shows up as a delete that focuses or
 * removes the last chip. Picks survive recreation as saved strings reapplied on the first contacts
 * load, and an optional starter uuid locks the box and preselects one user.
 */
package com.brateria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brateria.DasherApplication;
import com.brateria.data.Contact;
import com.brateria.data.ContactKey;
import com.brateria.data.ContactsLoaded;
import com.brateria.data.ContactsLoadedListener;
import com.brateria.data.ContactsLoaderTask;
import com.brateria.data.UserManager;
import com.brateria.data.UserSelfManager;
import com.brateria.model.Channel;
import com.brateria.model.Subscription;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.SubscriptionEvent;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.net.UsersClient;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.ChipsManager;
import com.brateria.ui.util.EmptinessListener;
import com.brateria.ui.util.TextWatcherThatReportsBackspaces;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.FlowLayout;
import com.brateria.util.FragmentUtils;
import com.brateria.util.Log;
import com.brateria.util.LogUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;
import com.brateria.widget.ScrollViewWithMaxHeight;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import im.dasher.R;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Serves as the listener for its own main contacts load and for backspaces reported by the hidden
 * mock edit text wired in initSelectedUsers.
 */
public class UserSearchFragment extends Fragment implements
    ContactsLoadedListener,
    TextWatcherThatReportsBackspaces.OnBackspaceKeyListener
{

  /**
   * The implementer is resolved through FragmentUtils.findTargetInstance at each notification, so
   * when none is found the notification is simply skipped.
   */
  public interface Callbacks {
    /**
     * Called as soon as contacts are loaded.
     */
    void onUserSearchContactsLoaded();

    /**
     * Called when user focus the search box.
     */
    void onUserSearchFocusGet();

  }
  private static final TaggedLog log = TaggedLog.of(UserSearchFragment.class);
  /**
   * Holds one string per selected user: the contact id and chosen phone joined by a colon for a
   * phone contact with a selected number, otherwise the user's uuid.
   */
  private static final String KEY_SELECTED_USERS   = "selectedUsers";

  private UserAdapter mUsersAdapter;
  private ListView mUsersListView;

  private EditText mSearchUsersEditText;
  private View mOverlay;

  private InputMethodManager imm;
  /**
   * Turns true at the end of the first onContactsLoaded; it gates the one-time restore of saved
   * selections, the one-time loaded callback, and the contacts reload that follows an empty search
   * pattern.
   */
  private boolean isLoaded = false;
  /**
   * Read from a string resource; filterUsers also matches a username with this sigil put in front,
   * and both bolding paths retry with the pattern's first character dropped when the pattern
   * starts with it.
   */
  private String usernameSigil;
  /**
   * Set just before the box is reset to the dummy prefix after a pick, and consumed by the next
   * onTextChanged, so that one resulting empty pattern doesn't trigger a contacts reload.
   */
  private boolean mSearchTextClearedBySystem = false;
  /**
   * At most one number picker is kept; it is dismissed before a new one is shown and in onPause.
   */
  private Dialog pickNumberDialog = null;

  /*
   * SEARCH PATTERN STUFF
   */
  private List<SearchRunnable>        searchRunnables;
  /**
   * Together with searchRunnables, these lists hold every result handler created since the last
   * cancelPreviousSearches; that method flags each one rejected and clears the lists, so a late
   * response for an old pattern changes nothing.
   */
  private List<AllUsersAction>        allUsersActions;
  private List<AllUsersErrorAction>   allUsersErrorActions;
  /**
   * The users-client search in flight; each new search unsubscribes the previous one, and
   * onDestroy unsubscribes the last.
   */
  private rx.Subscription                          subSearchUsers;
  private SearchPatternConsumer searchPatternConsumer;
  private ChipsManager chipsManager;
  private FlowLayout mSelectedUsersLayout;
  /**
   * Replaced by each local filter load, so it points at the listener for the most recent pattern.
   */
  private ContactsLoadedListener mOnContactsLoadedForFilterListener;
  //Dasher Client
  private UsersClient usersClient;
  private View mAddFriendsButton;
  private View mStarterOverlay;
  private static final String KEY_STARTER_USER_UUID = "starterUserUuid";

  private View mDoneButton;
  private View mSearchBoxHint;

  /**
   * Read from the activity intent in onCreate; when set, members and pending members of that
   * channel are marked selected and treated as already in the chat.
   */
  private String channelUUID;

  // Use to know what users are already in the chat and so what contacts
  // mark as already selected.
  private List<User> usersInChat;


  /**
   * True from insertDummyPrefixOnSearchText's edit until afterTextChanged clears it; while set, an
   * afterTextChanged that finds no prefix clears the flag instead of inserting the prefix again.
   */
  private boolean dummyPrefixAppendingInProgress = false;
  /**
   * Kept at the start of the search box, and the search pattern is whatever follows it; a box
   * holding " ann" gives the pattern "ann".
   */
  private static final String DUMMY_SEARCH_BOX_PREFIX = " ";
  private static final int DUMMY_SEARCH_BOX_PREFIX_LEN =
      DUMMY_SEARCH_BOX_PREFIX.length();

  /**
   * A non-null value means starter mode: focusOnSearchView and onBackspaceAction do nothing and
   * the box stays disabled until endConversationStarterMode clears it.
   */
  private String conversationStarterUserUuid;
  /**
   * Restored list of selection strings, applied only during the first onContactsLoaded.
   */
  private List<String> saveSelectedUsers;


  /**
   * Saves the starter uuid and encodes the chips for restore; a phone contact with id 42 and
   * chosen number 555 becomes "42:555", while other users are stored by uuid. The list is written
   * only when at least one user is selected.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_STARTER_USER_UUID, conversationStarterUserUuid);
    Map<ContactKey, User> selectedUsers = getSelectedUsers();
    if (!CollectionUtils.isEmptyOrNull(selectedUsers)) {
      outState.putStringArrayList(KEY_SELECTED_USERS, CollectionUtils.newArrayList(CollectionUtils.mapOpt(
          selectedUsers.values(), new Func1<User, String>() {
            @Override public String call(User user) {
              if (user instanceof Contact) {
                Contact contact = (Contact) user;
                String phone = contact.getPhoneSelected();
                if (phone != null) {
                  return contact.getContactId() + ":" + phone;
                }
              }
              return user.getUuid();
            }
          }
      )));
    }
  }

  /**
   * Runs before onActivityCreated, so the search lists and consumer created here already exist
   * when the text watchers that use them are attached.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      conversationStarterUserUuid = savedInstanceState.getString(KEY_STARTER_USER_UUID);
      saveSelectedUsers = savedInstanceState.getStringArrayList(KEY_SELECTED_USERS);
    }
    usersClient = DasherApplication.app(getActivity()).deps().usersClient();

    searchPatternConsumer = new SearchPatternConsumer();
    allUsersActions = new ArrayList<>();
    allUsersErrorActions = new ArrayList<>();
    searchRunnables = new ArrayList<>();
    this.usersInChat = new ArrayList<>();

    channelUUID = getActivity().getIntent().getStringExtra("channel_uuid");

    //This value is used for making comperissons of what is the type of the user searched
    // by nickname or by user name.
    usernameSigil = getString(R.string.username_sigil);


  }

  /**
   * Bus registration is paired with onStop, so the user-self and subscription events are handled
   * only while the fragment is started.
   */
  @Override
  public void onStart() {
    super.onStart();
    DasherApplication.bus.register(this);
  }

  /**
   * Dropping the picker here means a half-made phone choice has to be started again after
   * resuming.
   */
  @Override
  public void onPause() {
    if (pickNumberDialog != null) {
      pickNumberDialog.dismiss();
      pickNumberDialog = null;
    }
    super.onPause();
  }

  /**
   * Turning off touch focus here is undone by focusOnSearchView.
   */
  @Override
  public void onStop() {
    DasherApplication.bus.unregister(this);
    super.onStop();
    mSelectedUsersLayout.setFocusableInTouchMode(false);
    mSearchUsersEditText.setFocusableInTouchMode(false);
  }

  /**
   * Unsubscribing keeps a search response from reaching AllUsersAction after the fragment is
   * destroyed.
   */
  @Override
  public void onDestroy() {
    if (subSearchUsers != null) {
      subSearchUsers.unsubscribe();
      subSearchUsers = null;
    }
    super.onDestroy();
  }

  /**
   * Only inflates the layout; all later view lookups go through the activity, not the returned
   * view.
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    log.d("calling to onCreateView");
    View view =
        inflater.inflate(R.layout.user_search_layout, container, false);

    View view_shadow = view.findViewById(R.id.dasher_action_bar_shadow);

    // The shadow view is hidden only on Lollipop and later, and only when the layout provides it.
    if (view_shadow != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      view_shadow.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * The order matters here. initUserLists must come first because ChipsManager takes the adapter,
   * starter mode needs the search box and add-friends button to be looked up, and the
   * network-first load starts last so onContactsLoaded finds everything wired.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final FragmentActivity activity = getActivity();

    this.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

    initUserLists();
    this.initSelectedUsers();
    mDoneButton = activity.findViewById(R.id.user_search_done);

    // There is an additional overlay to manage touches when other list items are unselectable.
    mOverlay = activity.findViewById(R.id.new_chat_people_list_overlay);
    // On a press the overlay reports focus, moves focus to the search box and hides the keyboard,
    // consuming only the down event.
    mOverlay.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          toggleFocusStatus(true);
          mSearchUsersEditText.requestFocus();
          imm.hideSoftInputFromWindow(mSearchUsersEditText.getWindowToken(), 0);
          return true;
        }
        return false;
      }
    });

    mAddFriendsButton = activity.findViewById(R.id.user_search_add_friends);
    mStarterOverlay =
        activity.findViewById(R.id.new_chat_people_list_starter_overlay);

    if (conversationStarterUserUuid != null) {
      initConversationStarterMode();
    }

    ContactsLoaderTask userLoaderTask = new ContactsLoaderTask(
        activity,
        this,
        ContactsLoaderTask.RetrieveSourceMode.NETWORK_FIRST,
        ContactsLoaderTask.RetrieveSource.DASHER_AND_PHONE_CONTACTS);
    userLoaderTask.execute();

  }

  /**
   * Covers the list with a clickable overlay and disables typing; the add-friends button is made
   * visible later, in autoSelectUserIfConversationStarter, once the starter user is found.
   */
  private void initConversationStarterMode() {
    mStarterOverlay.setVisibility(View.VISIBLE);
    mStarterOverlay.setClickable(true);
    mSearchUsersEditText.setEnabled(false);

    mAddFriendsButton
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            endConversationStarterMode();
          }
        });

  }

  /**
   * Clearing the uuid turns chip backspacing and search focusing back on; both the list overlay
   * and the starter overlay are hidden.
   */
  private void endConversationStarterMode() {
    mStarterOverlay.setClickable(false);
    mAddFriendsButton.setVisibility(View.GONE);
    mSearchUsersEditText.setEnabled(true);
    conversationStarterUserUuid = null;
    hideOverlayOnList();
    ViewUtils.hideWithFade(mStarterOverlay, getActivity());
  }

  /**
   * Looks the starter uuid up among Dasher contacts first, then phone contacts. When the user is
   * found, the prompt is filled and the user selected; selectUser returning false means a direct
   * add, so emptiness is reported here, while a phone contact reports it after the number is
   * chosen.
   */
  private void autoSelectUserIfConversationStarter(ContactsLoaded contacts) {
    if (this.conversationStarterUserUuid != null) {
      User user = find(contacts.dasherContacts, conversationStarterUserUuid);
      if (user == null) {
        user = find(contacts.phoneContacts, conversationStarterUserUuid);
      }

      Activity activity = getActivity();
      if (activity != null) {
        if (user != null) {
          String promptStatement = String.format(activity.getResources().getString(R.string.new_chat_starter_prompt), user.getFirstName());
          TextView promptTextView = (TextView) activity.findViewById(R.id.new_chat_people_list_starter_overlay_text);
          promptTextView.setText(promptStatement);
          promptTextView.setVisibility(View.VISIBLE);
          activity.findViewById(R.id.new_chat_people_list_starter_overlay_icon).setVisibility(View.VISIBLE);
          mAddFriendsButton.setVisibility(View.VISIBLE);

          if (!selectUser(user)) {
            notifyAboutEmptinessToListener();
          }
        } else {
          // we couldn't find the conversation starter
          endConversationStarterMode();
        }
      }
    }
  }

  /**
   * Creates the adapter that ChipsManager and every result handler write into, and routes row taps
   * to OnItemClick.
   */
  private void initUserLists() {
    mUsersListView = (ListView) getActivity().findViewById(R.id.new_chat_people_list);
    mUsersAdapter = new UserAdapter(getActivity());
    mUsersListView.setAdapter(mUsersAdapter);
    mUsersListView.setOnItemClickListener(new OnItemClick());
  }

  /**
   * Handles the main loads, both the network-first load from onActivityCreated and the cache-first
   * reloads started after the box is cleared. Each load adds both contact groups, puts chat
   * members back, merges Dasher contacts into the self manager and asks for a subscription sync of
   * the channel.
   */
  @Override public void onContactsLoaded(ContactsLoaded contacts) {
    mUsersAdapter.addAllContacts(contacts.dasherContacts, true, false);
    mUsersAdapter.addAllContacts(contacts.phoneContacts, false, false);

    // Only the first load that finds the full list empty seeds it, and only with Dasher contacts.
    if (mUsersAdapter.fullContactsListsIsEmpty()) {
      log.d("it should be called once");

      mUsersAdapter.setFullContactsList(contacts.dasherContacts);
    }

    if (!this.usersInChat.isEmpty()) {
      addUsersAlreadyInChatToAdapter();
    }

    FragmentActivity activity = getActivity();
    if (activity != null) {
      UserSelfManager userSelfManager =
          DasherApplication.app(activity)
              .deps()
              .userSelfManager();

      if (userSelfManager != null) {
        userSelfManager.mergeUsers(Arrays.asList(contacts.dasherContacts));
      }

      if (!StringUtils.isBlank(channelUUID)) {
        DasherApplication.app(activity).deps().subscriptionManager()
            .subscriptionSync(channelUUID);
      }
    }

    // we need only the first load
    if (!isLoaded && !CollectionUtils.isEmptyOrNull(saveSelectedUsers)) {
      // Each saved string is first tried as a Dasher uuid. Otherwise it is split at the first
      // colon, so "42:555" gives contact id "42" and phone "555", and the phone must equal one of
      // that contact's numbers exactly; a string failing any step is logged and skipped.
      for (final String next : saveSelectedUsers) {
        User user = CollectionUtils.findFirstWhere(
            Arrays.asList(contacts.dasherContacts),
            new Func1<User, Boolean>() {
              @Override
              public Boolean call(User user) {
                return next.equals(user.getUuid());
              }
            });
        if (user != null) {
          addUserAddToContactsAndChips(user);
          continue;
        }
        int idx = next.indexOf(":");
        if (idx < 0) {
          log.e("failed selecting user '" + next + "', skipping", null);
          continue;
        }
        final String cId = next.substring(0, idx);
        final String phone = next.substring(idx + 1);

        Contact contact = CollectionUtils.findFirstWhere(
            Arrays.asList(contacts.phoneContacts),
            new Func1<Contact, Boolean>() {
              @Override
              public Boolean call(Contact contact) {
                // Contact ids are compared as strings, because the saved form is text.
                return cId.equals("" + contact.getContactId());
              }
            });
        if (contact == null) {
          log.e("failed selecting user '" + next + "', skipping", null);
          continue;
        }

        int phoneSelected = contact.getPhones().indexOf(phone);
        if (phoneSelected < 0) {
          log.e("failed selecting user '" + next + "' phone, skipping", null);
          continue;
        }
        contact.setPhoneSelectedIdx(phoneSelected);
        addUserAddToContactsAndChips(contact);
        this.mUsersAdapter.setupAndShowContactPhone(
            ContactKey.fromUser(contact),
            phoneSelected);
      }

      // Sent once after the whole restore rather than per user.
      notifyAboutEmptinessToListener();
    }

    autoSelectUserIfConversationStarter(contacts);

    // This block runs once, after the restore above, so the callback sees the restored chips.
    if (!isLoaded) {
      isLoaded = true;

      Callbacks callbacks = FragmentUtils.findTargetInstance(
          this,
          Callbacks.class);
      if (callbacks != null) {
        callbacks.onUserSearchContactsLoaded();
      }
    }
  }

  public boolean isLoaded() {
    return isLoaded;
  }

  /**
   * Does a linear scan that returns the first user whose uuid equals the argument, or null; the
   * uuid must be non-null because equals is called on it.
   */
  public User find(User[] array, String uuid) {
    for (User user : array) {
      if (uuid.equals(user.getUuid())) {
        return user;
      }
    }

    return null;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    log.i("onAttach");
  }

  /**
   * Everything wired here is found through the activity: the chips flow layout with the real
   * search box inside it, a hidden mock edit text whose watcher reports backspaces, and a scroll
   * view capped at max_search_box_height.
   */
  private void initSelectedUsers() {
    final FragmentActivity activity = getActivity();
    mSelectedUsersLayout = (FlowLayout) activity.findViewById(R.id.selected_users_layout);
    ViewGroup topSearchBoxLayout = (ViewGroup) activity.findViewById(R.id.search_box_layout);
    mSearchBoxHint = activity.findViewById(R.id.search_view_hint);
    mSearchUsersEditText = (EditText) mSelectedUsersLayout.findViewById(R.id.search_view);
    EditText mockTextView = (EditText) activity.findViewById(R.id.new_chat_mock_edit_text_for_delete_detection);
    mockTextView.addTextChangedListener(new TextWatcherThatReportsBackspaces(mockTextView, this));
    mockTextView.setFocusableInTouchMode(true);

    int maxHeight = (int) getResources().getDimensionPixelSize(R.dimen.max_search_box_height);
    ScrollViewWithMaxHeight scrollLayout = (ScrollViewWithMaxHeight) activity.findViewById(R.id.selected_users_scroll);
    scrollLayout.setMaxHeight(maxHeight);

    // Returns false, so key events are only logged and still reach the edit text.
    mSearchUsersEditText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        log.d("OnKeyListener.onKey triggered for: " + keyCode + " event: " + keyEvent);
        return false;
      }
    });

    // When the box gains focus, the cursor is moved off position 0, ahead of the prefix, and any
    // focused chip is released; only gains reach the callback through toggleFocusStatus.
    mSearchUsersEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        if (view.equals(mSearchUsersEditText) && hasFocus) {
          setSearchUsersTextCursorToSafePosition();
          chipsManager.unfocusChip();
        }

        toggleFocusStatus(hasFocus);
      }
    });

    chipsManager = new ChipsManager(
        activity,
        topSearchBoxLayout,
        mockTextView,
        mSelectedUsersLayout,
        mUsersAdapter,
        this.imm);

    // Drives search from the box text: a delete of the last character works the chips, an empty
    // pattern reloads contacts, and a non-empty pattern starts a delayed search, while
    // afterTextChanged keeps the dummy prefix in place.
    mSearchUsersEditText.addTextChangedListener(new TextWatcher() {
      private void delete() {
        onBackspaceAction();
      }

      private String createSearchPattern(CharSequence s) {
        return removeDummyPrefixIfPresent(s).toString();
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d("TextWatcher", "beforeTextChanged: s:[" + s + "] start:" + start + " count:" + count + " after:" + after);
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d("TextWatcher", "onTextChanged: s:[" + s + "] start:" + start + " count:" + count + " before:" + before);
        // The flag is read and reset first so it affects exactly one change.
        boolean wasClearedBySystem = mSearchTextClearedBySystem;
        mSearchTextClearedBySystem = false;
        // This matches erasing the lone remaining character, normally the dummy space: from " " a
        // backspace gives start 0, before 1, count 0 and an empty result.
        boolean isDelete = start == 0 && count == 0 && before == 1 && s.length() == 0;

        if (isDelete) {
          Log.e("TextWatcher", "delete!!");
        }

        boolean isContactsEmpty = chipsManager.getSelectedUsers().isEmpty();

        // A delete hides the search results, restores contacts from cache and runs the same chip
        // backspace as the mock field; afterTextChanged then puts the prefix back.
        if (isDelete) {
          hidePeople();

          if(isContactsEmpty) mSearchBoxHint.setVisibility(View.VISIBLE);

          // restore phone contacts, when not persisted in db yet
          searchPatternConsumer.cancelPreviousSearches();
          ContactsLoaderTask userLoaderTask = new ContactsLoaderTask(
              activity,
              UserSearchFragment.this,
              ContactsLoaderTask.RetrieveSourceMode.CACHE_FIRST,
              ContactsLoaderTask.RetrieveSource.DASHER_AND_PHONE_CONTACTS);

          userLoaderTask.execute();

          delete();
        } else {
          // Length above 1 means the prefix plus at least one typed character.
          if (s.length() > 1) {
            mSearchBoxHint.setVisibility(View.GONE);
          }

          String pattern = createSearchPattern(s);

          // The pattern empties when the user erases typed text down to the prefix; the box gets
          // the same reload as a delete but without touching chips. A system reset after a pick
          // skips this branch and, with an empty pattern, does nothing.
          if (isLoaded && "".equals(pattern) && !wasClearedBySystem) {
            hidePeople();

            if (isContactsEmpty) mSearchBoxHint.setVisibility(View.VISIBLE);

            // restore phone contacts, when not persisted in db yet
            searchPatternConsumer.cancelPreviousSearches();
            ContactsLoaderTask userLoaderTask = new ContactsLoaderTask(
                activity,
                UserSearchFragment.this,
                ContactsLoaderTask.RetrieveSourceMode.CACHE_FIRST,
                ContactsLoaderTask.RetrieveSource.DASHER_AND_PHONE_CONTACTS);

            userLoaderTask.execute();
          } else {
            // Any typed text cancels chip selection and schedules a search 500 ms later through
            // the consumer.
            if (!"".equals(pattern)) {
              searchPatternConsumer.executeSearch(pattern);
              chipsManager.clearAllSelections();
              focusOnSearchView(true);
            }
          }
        }
      }

      @Override public void afterTextChanged(Editable s) {
        Log.d("TextWatcher",
              "afterTextChanged: [" + s + "][" +
              UserSearchFragment.this.mSearchUsersEditText.getText() + "]");
        // A missing prefix is inserted unless this callback comes from that insertion; in every
        // other case the flag is cleared and a collapsed cursor at 0 is moved to 1.
        if (!isDummyPrefixPresentOnSearchText(s)) {
          Log.d("TextWatcher",
                "                : NOT isDummyPrefixPresentOnSearchText");
          if (!isAddingDummyPrefix()) {
            Log.d("TextWatcher",
                  "                      : NOT isAddingDummyPrefix");
            insertDummyPrefixOnSearchText();
          } else {
            Log.d("TextWatcher",
                  "                      : isAddingDummyPrefix - clearing..");
            clearDummyPrefixBeingAddedEvents();
            setSearchUsersTextCursorToSafePosition();
          }
        } else {
          Log.d("TextWatcher",
                "                : isDummyPrefixPresentOnSearchText - clearing..");
          clearDummyPrefixBeingAddedEvents();
          setSearchUsersTextCursorToSafePosition();
        }
      }
    });

    mSearchUsersEditText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        chipsManager.unfocusChip();
        focusOnSearchView(true);
      }
    });

    // Seeds the box with the prefix before any contacts are loaded, so isLoaded is still false and
    // no reload follows from it.
    insertDummyPrefixOnSearchText();

    // Unless the touched view is a TextView, chip selection is cleared and the box focused; the
    // keyboard is requested either way, and returning false leaves the touch to the layout's own
    // handling.
    mSelectedUsersLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        log.d("onTouch received on selectedUsersLayout");
        if (!(view instanceof TextView)) {
          unmarkSelectedUsersAndfocusOnSearchView();
        }
        showSoftKeyboard(mSearchUsersEditText);
        return false;
      }
    });
  }

  private void showSoftKeyboard(View editText) {
    InputMethodManager inputMethodManager =
        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Called after each main load so chat members stay listed and marked selected.
   */
  private void addUsersAlreadyInChatToAdapter() {
    for (User u : this.usersInChat) {
      mUsersAdapter.addUserToContacts(u);
      mUsersAdapter.selectUser(ContactKey.fromUser(u));
    }
  }

  /**
   * Starts a cache-first load whose results go to a filter listener for this pattern instead of
   * onContactsLoaded.
   */
  private void loadAndFilterPersistedUsers(Activity activity, String searchPattern) {
    mOnContactsLoadedForFilterListener =
        new OnContactsLoadedForFilterListener(searchPattern);
    ContactsLoaderTask userLoaderTask = new ContactsLoaderTask(
        getActivity(),
        mOnContactsLoadedForFilterListener,
        ContactsLoaderTask.RetrieveSourceMode.CACHE_FIRST,
        ContactsLoaderTask.RetrieveSource.DASHER_AND_PHONE_CONTACTS);
    userLoaderTask.execute();
  }

  @Override public void onBackspaceKey() {
    onBackspaceAction();
  }

  /**
   * Registers the new handler pair so a later cancelPreviousSearches can reject it, drops the
   * previous subscription, and delivers results on the main thread.
   */
  private void searchAndFilterGlobalDasherUsers(String searchPattern) {
    AllUsersAction action = new AllUsersAction();
    action.setPatternSearched(searchPattern);
    AllUsersErrorAction errorAction = new AllUsersErrorAction();
    allUsersActions.add(action);
    allUsersErrorActions.add(errorAction);
    if (subSearchUsers != null) {
      subSearchUsers.unsubscribe();
    }
    subSearchUsers = usersClient.searchUsers(searchPattern)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(action, errorAction)
    ;
  }

  /**
   * Returns null only when the pattern or array is null. A user is kept when the lowercased
   * pattern is a prefix of the first name, last name, username, or sigil plus username, and kept
   * users get bold spans set on them as a side effect.
   */
  @SuppressLint("DefaultLocale")
  private ArrayList<User> filterUsers(String searchPattern, User[] users) {
    if (searchPattern == null || users == null) {
      return null;
    }

    ArrayList<User> filteredUsers = new ArrayList<>();
    searchPattern = searchPattern.toLowerCase();
    final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

    for (User u : users) {
      String firstName = u.getFirstName() != null ? u.getFirstName().toLowerCase() : null;
      String lastName = u.getLastName() != null ? u.getLastName().toLowerCase() : null;
      String username = u.getUsername() != null ? u.getUsername().toLowerCase() : null;

      boolean matchesSomeUserAttribute =
          (firstName != null && firstName.startsWith(searchPattern)) ||
          (lastName != null && lastName.startsWith(searchPattern)) ||
          (username != null &&
           (username.startsWith(searchPattern) ||
            ((usernameSigil + username).startsWith(searchPattern))));

      if (matchesSomeUserAttribute) {
        // Doing filtering also on the showname directly includes firstname, lastname
        // and nickname.
        int startIdx = getStartIndexMatch(searchPattern, u.getShowName().toLowerCase());
        if (startIdx > -1) {
          SpannableString spannableString = new SpannableString(u.getShowName());
          spannableString.setSpan(styleSpan, startIdx, startIdx + searchPattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          u.setStyledName(spannableString);
        }

        if (username != null) {
          startIdx = getStartIndexMatch(searchPattern, username);
          String patternWithoutSigil = searchPattern;

          // A pattern that starts with the sigil is retried without its first character, so the
          // sigil plus "jo" bolds the first two letters of username "john".
          if (startIdx < 0 && searchPattern.length() > 1 && searchPattern.startsWith(usernameSigil)) {
            patternWithoutSigil = searchPattern.substring(1);
            startIdx = getStartIndexMatch(patternWithoutSigil, username);
          }

          if (startIdx >= 0) {
            SpannableString spannableString = new SpannableString(username);
            spannableString.setSpan(styleSpan, startIdx, startIdx + patternWithoutSigil.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            u.setStyledUsername(spannableString);
          }
        }
        filteredUsers.add(u);
      }

    }

    return filteredUsers;
  }

  /**
   * Returns 0 when v starts with n, or the index just after the first space that is followed by n.
   * A space at index 0 counts as no match, and the result is -1 when nothing matches; n is
   * expected in the same case as v.
   */
  private int getStartIndexMatch(String n, String v) {
    int startIdx = -1;
    if (v.startsWith(n)) {
      startIdx = 0;
    } else {
      startIdx = v.indexOf(" " + n);
      if (startIdx > 0) {
        startIdx += 1;
      } else {
        startIdx = -1;
      }
    }
    return startIdx;
  }

  /**
   * Returns true when a phone contact gets the number picker and selection waits for
   * onPhoneSelected, and false when the user was added at once; callers use this to decide whether
   * to report emptiness now.
   */
  private boolean selectUser(final User user) {
    boolean showMultiPhoneDialog = UserAdapter.userIsPhoneContact(user);
    if (showMultiPhoneDialog) {
      // show dialog to select a phone number
      showPickNumberDialog((Contact) user);
      return true;
    } else {
      addUserAddToContactsAndChips(user);
      return false;
    }
  }

  /**
   * Lists one formatted entry per phone, and the tapped index goes to onPhoneSelected; closing the
   * dialog without a choice selects nothing.
   */
  private void showPickNumberDialog(final Contact contact) {
    if (pickNumberDialog != null) {
      pickNumberDialog.dismiss();
    }

    CharSequence[] items = new CharSequence[contact.getPhones().size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = Contact.formatPhoneAndLabel(contact, i);
    }

    pickNumberDialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.select_user_phone_dialog_title)
        .setItems(
            items,
            new DialogInterface.OnClickListener() {
              // The 'which' argument contains the index position
              // of the selected item
              public void onClick(DialogInterface dialog, int which) {
                onPhoneSelected(contact, which);
              }
            }
        ).create();

    pickNumberDialog.show();
  }

  /**
   * The flag is set before resetting the box so the text change this reset causes is not read as
   * the user clearing the search.
   */
  private void addUserAddToContactsAndChips(User user){
    addUserToSelectedUsersAndMark(user);
    mSearchTextClearedBySystem = true;
    mSearchUsersEditText.setText(DUMMY_SEARCH_BOX_PREFIX);
  }

  /**
   * Records the chosen index on the contact before adding it, so the chip and the adapter row both
   * show that number.
   */
  public void onPhoneSelected(Contact contact, int index) {
    contact.setPhoneSelectedIdx(index);
    addUserAddToContactsAndChips(contact);
    mUsersAdapter.setupAndShowContactPhone(
        ContactKey.fromUser(contact),
        index);
    notifyAboutEmptinessToListener();
  }

  /**
   * Does nothing unless the activity implements EmptinessListener; one or more chips means
   * non-empty, and a null map counts as zero.
   */
  private void notifyAboutEmptinessToListener() {
    if (getActivity() instanceof EmptinessListener) {
      EmptinessListener emptinessListener = (EmptinessListener) getActivity();
      int selectedUsersLength = chipsManager.getSelectedUsers() == null ? 0
              : chipsManager.getSelectedUsers().size();

      if (selectedUsersLength > 0) {
        emptinessListener.onNonEmpty();
      } else {
        emptinessListener.onEmpty();
      }

    }
  }

  /**
   * Focus the search view.
   */
  private void focusOnSearchView(boolean useInput) {
    // Does nothing in starter mode; otherwise it turns back on the touch focus that onStop turned
    // off and pulls focus into the box.
    if (conversationStarterUserUuid == null) {
      log.d("focusOnSearchView called!");
      mSelectedUsersLayout.setFocusableInTouchMode(true);
      mSelectedUsersLayout.setEnabled(true);
      mSearchUsersEditText.setFocusableInTouchMode(true);
      mSearchUsersEditText.setFocusable(true);
      mSearchUsersEditText.setEnabled(true);
      mSearchUsersEditText.requestFocusFromTouch();
      mSearchUsersEditText.setCursorVisible(true);
    }
  }

  /**
   * Remove selections for the last name we've inserted.
   */
  private void unmarkSelectedUsersAndfocusOnSearchView() {
    chipsManager.clearAllSelections();
    focusOnSearchView(true);
  }

  /**
   * Add user to the selected users list and set him as selected on the adapter view.
   */
  private void addUserToSelectedUsersAndMark(User user) {
    // The hint is hidden because the box now has at least one chip.
    mSearchBoxHint.setVisibility(View.GONE);
    ContactKey userKey = ContactKey.fromUser(user);
    chipsManager.addChip(userKey, user);

    mUsersAdapter.selectUser(userKey);
  }

  /**
   * Adds the selected users back to the contacts list of the adapter.
   */
  private void refreshNonContactsSelectedUsers() {
    // Each user that has a chip is passed back to the adapter's contacts.
    Map<ContactKey, User> selectedUsers = chipsManager.getSelectedUsers();
    for (ContactKey u : selectedUsers.keySet()) {
      User user = selectedUsers.get(u);
      mUsersAdapter.addUserToContacts(user);
    }
  }

  /**
   * Removes the selected users from the contacts list of the adapter.
   */
  private void removeNonContactsSelectedUsersFromContactsList() {
    // Each user that has a chip is taken out of the adapter's contacts; after network results this
    // keeps chips from being unselected.
    Map<ContactKey, User> selectedUsers = chipsManager.getSelectedUsers();
    for (ContactKey u : selectedUsers.keySet()) {
      User user = selectedUsers.get(u);
      mUsersAdapter.removeUserFromContacts(user);
    }
  }

  /**
   * Removes and then re-adds the chip users in the adapter before hiding the people section.
   */
  private void hidePeople() {
    removeNonContactsSelectedUsersFromContactsList();
    refreshNonContactsSelectedUsers();
    mUsersAdapter.setPeopleVisible(false);
  }

  public void onBackspaceAction() {
    // not applicable while in starter mode
    if (conversationStarterUserUuid == null) {
      ContactKey selectedUserKeyOrNoUserSelectedKey = chipsManager.getSelectedChipUserKey();

      if (selectedUserKeyOrNoUserSelectedKey.equals(ChipsManager.NO_USER_SELECTED)) {
        chipsManager.focusLastChip();
      } else {
        log.d("REMOVING USER FROM removeSelectedUsername");
        chipsManager.remove(selectedUserKeyOrNoUserSelectedKey, true);
        notifyAboutEmptinessToListener();
        if (chipsManager.getSelectedUsers().size() == 0 &&
            mSearchUsersEditText.getText().length() < 2) {
          mSearchBoxHint.setVisibility(View.VISIBLE);
        }

        focusOnSearchView(true);
      }
    }
  }

  /**
   * Returns the chips manager's map, so it needs onActivityCreated to have run.
   */
  public Map<ContactKey, User> getSelectedUsers() {
    return chipsManager.getSelectedUsers();
  }

  /**
   * Appends without a duplicate check; isAlreadyInChat needs only one match.
   */
  public void addUserToPeopleInChat(User user) {
    this.usersInChat.add(user);
  }

  /**
   * Marks each member of this fragment's channel, as found in the user-self data, selected in the
   * adapter and records the member as already in the chat.
   */
  @Subscribe
  public void onUserSelfEvent (UserSelfEvent userSelfEvent) {
    for(User user : usersInChannel(userSelfEvent.userSelf)) {
      mUsersAdapter.selectUser(ContactKey.fromUser(user));
      this.addUserToPeopleInChat(user);
    }
    mUsersAdapter.notifyDataSetChanged();
  }

  /**
   * Keeps the users from the self data whose uuids are in the channel's user list, sorted by name;
   * the list is empty when no subscription matches channelUUID.
   */
  private List<User> usersInChannel(UserSelf userSelf) {
    Subscription subscription = channelSubscription(userSelf);
    if (subscription == null) {
      return Collections.emptyList();
    }

    Set<String> channelUserUuids = CollectionUtils.newHashSet(
        subscription.getChannel().getUserUuids());
    List<User> users = CollectionUtils.newArrayList(channelUserUuids.size());
    for (User user : userSelf.getUsers()) {
      if (channelUserUuids.contains(user.getUuid())) {
        users.add(user);
      }
    }
    Collections.sort(users, UserUtils.byNameComparator);
    return users;
  }

  /**
   * Runs once the user manager emits, marking each returned user selected and in the chat; errors
   * are only logged.
   */
  private void addAndSelectUsersFromUUIDs(List<String> uuids, UserManager userManager) {

    userManager.getUsers(uuids).subscribe(new Action1<List<User>>() {
      @Override public void call(List<User> users) {
        for (User user : users) {
          mUsersAdapter.selectUser(ContactKey.fromUser(user));
          UserSearchFragment.this.addUserToPeopleInChat(user);
        }
        mUsersAdapter.notifyDataSetChanged();
      }
    }, LogUtils.logErrorAction(log.tag, "addAndSelectUsersFromUUIDs getUsers()"));
  }

  /**
   * Reacts only to events for this fragment's channel, and only when the activity is an
   * ActivityCompat. The refresh at its end can run before the asynchronous lookups finish, and
   * each lookup refreshes the adapter again.
   */
  @Subscribe
  public void onSubscriptionEvent (SubscriptionEvent event) {
    Channel channel = event.subscription.getChannel();
    // Adding all the pre-selected users
    if ((channelUUID != null && channelUUID.equals(channel.getUuid()))) {
      Activity activity = getActivity();
      if (activity instanceof ActivityCompat) {
        UserManager userManager = DasherApplication.app(activity).deps().userManager();
        // Include user already in chat in search results
        addAndSelectUsersFromUUIDs(channel.getUserUuids(), userManager);
        // Mark selected users pending confirmation as such
        addAndSelectUsersFromUUIDs(channel.getPendingUserUuids(), userManager);
        mUsersAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Returns the first subscription whose channel uuid equals channelUUID, or null when none
   * matches or channelUUID is null.
   */
  private Subscription channelSubscription (UserSelf userSelf) {
    if (channelUUID != null) {
      for (Subscription subscription : userSelf.getSubscriptions()) {
        if (channelUUID.equals(subscription.getChannel().getUuid())) {
          return subscription;
        }
      }
    }
    return null;
  }

  /**
   * The empty check comes first because the prefix is one character long, so any non-empty text
   * can be cut to its first character.
   */
  private boolean isDummyPrefixPresentOnSearchText(CharSequence sequenceText) {
    if (sequenceText.length() == 0) {
      // empty, hence dummy doesn't exist
      return false;
    } else {
      return DUMMY_SEARCH_BOX_PREFIX.
          equals(sequenceText.subSequence(0, DUMMY_SEARCH_BOX_PREFIX_LEN).toString());
    }
  }


  /**
   * Returns true when the prefix was missing and got inserted, so "" becomes " "; the flag is
   * raised before the edit so the afterTextChanged it triggers won't insert a second prefix.
   */
  private boolean insertDummyPrefixOnSearchText() {
    Editable currentText = mSearchUsersEditText.getText();
    if (!isDummyPrefixPresentOnSearchText(currentText)) {
      dummyPrefixAppendingInProgress = true;
      //when this 'false', we are relying on this execution, and we've put a flag
      //to prevent the events coming to be handled... So, set the text
      Editable updatedText = currentText.replace(0, 0, DUMMY_SEARCH_BOX_PREFIX);
      mSearchUsersEditText.setText(updatedText);
      return true;
    }
    return false;
  }

  /**
   * Turns " ann" into "ann" and returns text without the prefix unchanged.
   */
  private CharSequence removeDummyPrefixIfPresent(CharSequence curText) {
    if (isDummyPrefixPresentOnSearchText(curText)) {
      return curText.subSequence(DUMMY_SEARCH_BOX_PREFIX_LEN, curText.length());
    } else {
      return curText;
    }
  }

  private void clearDummyPrefixBeingAddedEvents() {
    dummyPrefixAppendingInProgress = false;
  }

  private boolean isAddingDummyPrefix() {
    return dummyPrefixAppendingInProgress;
  }


  /**
   * Only a collapsed cursor at 0 in non-empty text is moved, to 1, so typed characters land after
   * the prefix; ranges of selected text are left alone.
   */
  private void setSearchUsersTextCursorToSafePosition() {
    int cursorStart = mSearchUsersEditText.getSelectionStart();
    int cursorEnd   = mSearchUsersEditText.getSelectionEnd();
    // means collapsing selection to a position
    if (cursorStart == cursorEnd) {
      int editTextLength = mSearchUsersEditText.length();
      if (cursorStart == 0 && editTextLength > 0) {
        mSearchUsersEditText.setSelection(1);
      }
    }
  }

  /**
   * Gives the chips layout a wider right margin while the done button shows and a border margin
   * otherwise, and only when its layout params are RelativeLayout params.
   */
  public void setDoneButtonVisible(boolean visible) {
    if (visible) {
      mDoneButton.setVisibility(View.VISIBLE);
      ViewGroup.LayoutParams viewLayoutParams = mSelectedUsersLayout.getLayoutParams();
      if (viewLayoutParams instanceof RelativeLayout.LayoutParams) {
        ((RelativeLayout.LayoutParams) viewLayoutParams).rightMargin = getResources(
        ).getDimensionPixelSize(R.dimen.horizontal_margin_chips_done);
      }
    } else {
      mDoneButton.setVisibility(View.GONE);
      ViewGroup.LayoutParams viewLayoutParams = mSelectedUsersLayout.getLayoutParams();
      if (viewLayoutParams instanceof RelativeLayout.LayoutParams) {
        ((RelativeLayout.LayoutParams) viewLayoutParams).rightMargin = getResources(
        ).getDimensionPixelSize(R.dimen.horizontal_margin_chips_border);
      }
    }
  }

  /**
   * Read in onActivityCreated, which enters starter mode when it is non-null, so it must be set
   * before then.
   */
  public void setConversationStarterUserUuid(String conversationStarterUserUuid) {
    this.conversationStarterUserUuid = conversationStarterUserUuid;
  }

  public void showOverlayOnList() {
    this.mOverlay.setVisibility(View.VISIBLE);
  }

  public void hideOverlayOnList() {
    this.mOverlay.setVisibility(View.GONE);
  }

  /*
   * INNER CLASS
   */

  private class OnItemClick implements AdapterView.OnItemClickListener {
    /**
     * A tap on a header or separator only refocuses the box. An unselected user already in the
     * chat is ignored; otherwise the user is selected, and a phone contact returns early while its
     * number picker is open.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      if (mUsersAdapter.isHeaderOrSeparator(position)) {
        focusOnSearchView(true);
      } else {
        RelativeLayout clickedItem = (RelativeLayout) view;
        if (clickedItem == null) {
          focusOnSearchView(true);
        } else {
          User user = (User) adapterView.getItemAtPosition(position);
          ContactKey  userKey           = ContactKey.fromUser(user);

          // Membership is checked by ContactKey, so the same person reached through another row
          // maps to the same chip.
          if (!chipsManager.getSelectedUsers().containsKey(userKey)) {
            if (isAlreadyInChat(user)){
              return;
            }

            boolean showingPhoneNumberSelectDialog = selectUser(user);

            if (showingPhoneNumberSelectDialog){
              return;
            }
          } else {
            //If user is on chat, then don't clear the search text, we might want to bring
            // back the name.
            if (!isAlreadyInChat(user)){
              chipsManager.remove(userKey, false);
              // This reset does not set mSearchTextClearedBySystem, so once loaded the empty
              // pattern reloads contacts.
              mSearchUsersEditText.setText(DUMMY_SEARCH_BOX_PREFIX);
            }
          }

          notifyAboutEmptinessToListener();
          focusOnSearchView(true);
        }
      }
    }

    /**
     * Reuses one ContactKey, reset from each member in turn, and stops at the first key equal to
     * the tapped user's.
     */
    private boolean isAlreadyInChat(User user) {
      Iterator<User> it = UserSearchFragment.this.usersInChat.iterator();
      boolean found = false;
      ContactKey userKey = ContactKey.fromUser(user);
      ContactKey memberKey = new ContactKey();
      while (it.hasNext() && !found) {
        User userInChat = it.next();
        found = memberKey.reset(userInChat).equals(userKey);
      }
      return found;
    }
  }


  /**
   * Handles one users-client response and does nothing when rejected or when the people section is
   * hidden. It bolds the show name and username much as filterUsers does, but matches
   * patternSearched as given against the lowercased names.
   */
  private class AllUsersAction implements Action1<User[]> {
    private String patternSearched;
    private boolean callAccepted = true;


    public void setPatternSearched(String patternSearched) {
      this.patternSearched = patternSearched;
    }

    public void doRejectCall() {
      this.callAccepted = false;
    }

    @Override public void call(User[] users) {
      if (callAccepted && mUsersAdapter.isPeopleVisible()) {
        // Filter on all users of global search
        // Look for search pattern and apply style on the username or showname according to
        // the matching.
        if (!StringUtils.isBlank(patternSearched)) {
          int patternLength = patternSearched.length();
          StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
          for (User user : users) {
            // ShowName
            int startIdxAux;
            String showName = user.getShowName().toLowerCase();
            startIdxAux = getStartIndexMatch(patternSearched, showName);

            if (startIdxAux > -1) {
              SpannableString spannableString = new SpannableString(user.getShowName());
              spannableString.setSpan(styleSpan, startIdxAux, startIdxAux + patternLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              user.setStyledName(spannableString);
            }
            // UserName
            String normalizedUserName = user.getUsername();
            if (normalizedUserName != null){
              normalizedUserName = normalizedUserName.toLowerCase();
              String usernameSearchPattern = patternSearched;
              startIdxAux = getStartIndexMatch(usernameSearchPattern, normalizedUserName);

              if (startIdxAux < 0 && usernameSearchPattern.length() > 1 && usernameSearchPattern.startsWith(usernameSigil)) {
                usernameSearchPattern = usernameSearchPattern.substring(1);
                startIdxAux = getStartIndexMatch(usernameSearchPattern, normalizedUserName);
              }

              if (startIdxAux >= 0) {
                SpannableString spannableString = new SpannableString(user.getUsername());
                spannableString.setSpan(styleSpan, startIdxAux, startIdxAux + usernameSearchPattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                user.setStyledUsername(spannableString);
              }
            }
          }
        }

        // A non-empty pattern replaces earlier results; the list is then cleared of chip users and
        // scrolled to the top.
        boolean deleteExistingResults = !(StringUtils.isEmpty(patternSearched));
        mUsersAdapter.addAllUsers(users, deleteExistingResults);
        removeNonContactsSelectedUsersFromContactsList(); //Prevent unselect users when add away non selected users
        mUsersListView.setSelection(0);
      }
    }
  }

  /**
   * Rejected handlers stay silent. Otherwise the throwable is printed and shown in a toast, and
   * any exception while doing so, such as no attached activity, is caught and logged.
   */
  private class AllUsersErrorAction implements Action1<Throwable> {
    private boolean callAccepted = true;

    public void doRejectCall() {
      this.callAccepted = false;
    }

    @Override public void call(Throwable throwable) {
      if (callAccepted) {
        try {
          throwable.printStackTrace();
          Toast.makeText(
              UserSearchFragment.this.getActivity().getBaseContext(),
              "ERROR: " + throwable.getMessage(),
              Toast.LENGTH_SHORT
          ).show();

        } catch (Exception e) {
          log.e("Error executing the AllUsersErrorAction.", e);
        }
      }
    }
  }

  /**
   * Gets the cache-first load for one pattern and filters Dasher contacts, then phone contacts,
   * into the adapter.
   */
  private class OnContactsLoadedForFilterListener implements ContactsLoadedListener {

    private String pattern;

    public OnContactsLoadedForFilterListener (String pattern) {
      this.pattern = pattern;
    }

    @Override public void onContactsLoaded(ContactsLoaded contacts) {
      ArrayList<User> users = null;
      boolean deleteExistingResults = false;

      // filterUsers returns null only for a null array, so the first non-null list is passed with
      // second argument true and the phone list with false, the same pair used in
      // onContactsLoaded; the third argument is true for any non-empty pattern.
      users = filterUsers(pattern, contacts.dasherContacts);
      if (users != null) {
        mUsersAdapter.addAllContacts(
            users.toArray(new User[0]),
            true,
            !(StringUtils.isEmpty(pattern)));
        deleteExistingResults = true;
      }

      users = filterUsers(pattern, contacts.phoneContacts);
      if (users != null) {
        mUsersAdapter.addAllContacts(
            users.toArray(new User[0]),
            !deleteExistingResults,
            !(StringUtils.isEmpty(pattern)));
      }

      mUsersListView.setSelection(0);
    }
  }

  private class SearchPatternConsumer {
    /**
     * Sets the 500 ms debounce: typing "a", "an", "ann" within half a second of each other runs
     * only "ann", because each call cancels the earlier runnables first.
     */
    private long delayInMillis = 500;

    public void executeSearch(String pattern) {
      mUsersAdapter.setPeopleVisible(true);

      log.d("-%s- %s", pattern, String.valueOf(Thread.currentThread().getId()));

      SearchHandler handler = new SearchHandler(pattern);
      SearchRunnable searchRunnable = new SearchRunnable(handler);

      cancelPreviousSearches();

      searchRunnables.add(searchRunnable);
      // A new SearchHandler is built per search with Handler's no-argument constructor, so it
      // posts to the looper of the calling thread, here the thread running the text watcher.
      handler.postDelayed(searchRunnable, delayInMillis);
    }

    // we should cancel a previous search.
    public void cancelPreviousSearches() {
      // Removes pending runnables from their handlers and flags them in case one is already
      // running, rejects earlier network handlers, then empties all three lists.
      for (SearchRunnable sr : searchRunnables) {
        sr.handler.removeCallbacks(sr);
        sr.doCancelAction();
      }
      for (AllUsersAction action : allUsersActions) {
        action.doRejectCall();
      }
      for (AllUsersErrorAction action : allUsersErrorActions) {
        action.doRejectCall();
      }

      searchRunnables.clear();
      allUsersActions.clear();
      allUsersErrorActions.clear();
    }
  }

  /**
   * Carries the pattern of one scheduled search alongside the handler that posts it.
   */
  private static class SearchHandler extends Handler {
    String searchPattern;
    SearchHandler(String searchPattern) {
      this.searchPattern = searchPattern;
    }
  }

  /**
   * The cancel flag covers a run that was already dequeued when removeCallbacks ran. A run that
   * goes ahead shows the people section and starts both the local filter and the network search,
   * unless the fragment has no activity.
   */
  private class SearchRunnable implements Runnable {
    SearchHandler handler;
    private boolean cancelAction = false;

    public SearchRunnable(SearchHandler handler) {
      this.handler = handler;
    }

    public void doCancelAction() {
      this.cancelAction = true;
    }

    @Override
    public void run() {
      if (!cancelAction){
        mUsersAdapter.setPeopleVisible(true);

        Activity activity = getActivity();
        if (activity != null) {
          loadAndFilterPersistedUsers(activity, handler.searchPattern);
          searchAndFilterGlobalDasherUsers(handler.searchPattern);
        }
      }
    }
  }

  /**
   * Signals OnFocusChanged only when the view is focused.
   */
  private void toggleFocusStatus(boolean focused) {
    // Loss of focus is dropped here; a gain reaches the callback only when a target implementer is
    // found.
    final Callbacks callbacks =
        FragmentUtils.findTargetInstance(this, Callbacks.class);
    if (callbacks != null && focused) {
      callbacks.onUserSearchFocusGet();
    }
  }
}
