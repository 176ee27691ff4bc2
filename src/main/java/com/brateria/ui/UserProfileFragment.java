/*
 * Shows and edits the current user's profile (first name, last name, username, email, phone) and
 * avatar. Profile data arrives through bus events while resumed and fills the form unless edit
 * mode is on. Text watchers switch into edit mode once the typed values differ from the stored
 * profile, and enable Save only while the required fields are non-blank. Submitting validates
 * locally, then sends an update through the users client and observes it on the main scheduler. A
 * success refills the form from the returned profile, and an HTTP 400 body is turned into
 * per-field messages. Avatar picks show a local preview and are then handed to the user-self
 * manager.
 */
package com.brateria.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.data.Buses;
import com.brateria.data.Handlers;
import com.brateria.data.UserSelfManager;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.net.UsersClient;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.img.PickImageDialogFragment;
import com.brateria.ui.img.PickImageSource;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.ErrorResponseHelper;
import com.brateria.ui.util.PhoneNumberFormattingTextWatcher;
import com.brateria.util.IoUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.ObjectUtils;
import com.brateria.util.PhoneNumberUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ValidationUtils;
import com.brateria.util.ViewUtils;
import com.brateria.util.ga.GaEvent;
import com.brateria.util.ga.GoogleAnalytics;
import com.squareup.otto.Subscribe;

import im.dasher.R;

import retrofit.RetrofitError;

import rx.Subscription;
import rx.functions.Action1;

import static com.brateria.ui.util.ErrorResponseHelper.errResId;
import static com.brateria.ui.util.ErrorResponseHelper.errorMappings;

public class UserProfileFragment extends Fragment
    implements PickImageDialogFragment.PickImageListener {

  /**
   * Bundle key for the edit-mode flag, written in onSaveInstanceState and read back in
   * onCreateView.
   */
  private static final String   KEY_EDIT_MODE = "editMode";
  private static final TaggedLog log          = TaggedLog.of(UserProfileFragment.class);

  private DasherApplication         app;
  private Buses                     buses;
  private Handlers                  handlers;
  private InputMethodManager        imm;
  private PhoneNumberFormattingTextWatcher phoneTextWatcher;
  private PickImageDialogFragment   pickImageDialogFragment;
  private PhoneNumberUtils pnu;
  private UsersClient uc;
  private UserSelfManager usm;
  private ViewHolder vh;

  /**
   * In-flight profile update; cancelRequests unsubscribes it on cancel and when the view is
   * destroyed, but the reference is kept afterwards.
   */
  private Subscription subUpdateUserSelf = null;
  /**
   * Latest profile from the bus or from an update response; null until the first one arrives, and
   * several checks treat null as having nothing to compare against.
   */
  private UserSelf us = null;

  /**
   * Clears in-progress first, so every failure path re-enables Save. A non-network Retrofit error
   * with status 400 is parsed into field errors, any other HTTP status gets a generic server
   * toast, and anything else is logged and reported as a network error.
   */
  private final Action1<Throwable> onUpdateUserSelfErrorAction = new Action1<Throwable>() {
    @Override
    public void call(Throwable e) {
      vh.setInProgress(false);
      if (IoUtils.isNonNetworkRetrofitError(e)) {
        RetrofitError err = (RetrofitError) e;
        if (IoUtils.retrofitHttpStatus(err) == 400) {
          // Any exception while reading the body or walking its nodes in processErrors lands in
          // the catch and falls back to the generic server message.
          try {
            JsonObject root = IoUtils.retrofitHttpBodyJson(err);
            processErrors(root);
          }
          catch (Exception parseError) {
            LogUtils.logErrorAction(log.tag,
                "error parsing server response")
                .call(parseError);
            showToast(R.string.user_profile_error_server);
          }
        }
        else {
          showToast(R.string.user_profile_error_server);
        }
      }
      else {
        LogUtils.logErrorAction(log.tag,
            "http client error")
            .call(e);
        showToast(R.string.user_profile_error_network);
      }
    }
  };

  /**
   * Only IME_NULL (for example a hardware Enter) submits; other action ids return false so the
   * default editor handling still runs.
   */
  private final TextView.OnEditorActionListener editorActionSubmit =
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean processed = false;
          if (actionId == EditorInfo.IME_NULL) {
            doSubmit();
            processed = true;
          }
          return processed;
        }
      };

  /**
   * Only ever turns edit mode on; it returns at once when already editing, and leaving edit mode
   * happens only through doCancel or a successful submit. It is wrapped so resetForm can mute it
   * while writing stored values.
   */
  private final SwitchableTextWatcher enableEditModeOnTextChange =
      new SwitchableTextWatcher(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence cs, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
          // if already in edit mode, don't bother doing anything else
          if (vh.isEditMode() || (us == null)) {
            return;
          }

          // Both sides are normalized by UserProfile (trimmed, blank to null), so typing "ann "
          // over a stored "ann", or leaving the phone empty when the stored phone is null,
          // compares equal and stays in view mode.
          UserProfile stored = new UserProfile().apply(us);
          UserProfile edited = new UserProfile().apply(vh);
          vh.setEditMode(! stored.equals(edited));
        }
      });

  /**
   * Runs on every change in any of the five fields, username included, though username itself is
   * never checked here; all whitespace is stripped before testing for content.
   */
  private final TextWatcher checkReqFieldsOnTextChange = new TextWatcher() {
    @Override public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence cs, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
      boolean fNameOk = checkReqField(vh.fName.editText);
      boolean lNameOk = checkReqField(vh.lName.editText);
      boolean emailOk = checkReqField(vh.email.editText);
      // Example: profile loaded with a null phone and the field empty gives phoneOk true; with no
      // profile loaded yet, the phone must be non-blank.
      boolean phoneOk = (us != null && us.getPhone() == null) ||checkReqField(vh.phone.editText);

      vh.button_submit.setEnabled(fNameOk && lNameOk && emailOk && phoneOk);
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Dependencies are fetched once per fragment instance and outlive view recreation; the
    // ViewHolder below is rebuilt for each new view.
    app = DasherApplication.app(getActivity());
    buses      = app.deps().buses();
    handlers      = app.deps().handlers();
    pnu = new PhoneNumberUtils(getActivity());
    uc = app.deps().usersClient();
    usm = app.deps().userSelfManager();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentView = inflater.inflate(R.layout.userprofile_fragment, container, false);
    vh = new ViewHolder(fragmentView);

    pickImageDialogFragment = PickImageDialogFragment.findOrCreate(this,
        "userProfileAvatarPickImage");
    pickImageDialogFragment.setDialogTitle(getString(R.string.user_profile_update_profile_image_dialog_title));

    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    // Pads the username field by the width of the prefix label's text, measured with that label's
    // own paint, so typed text starts after that width.
    int usernamePrefixWidth = ViewUtils.measureTextWidth(
        vh.textView_usernamePrefix.getPaint(), vh.textView_usernamePrefix.getText());
    ViewUtils.addPaddingLeft(vh.username.editText, usernamePrefixWidth);

    vh.phone.editText.setOnEditorActionListener(editorActionSubmit);

    // mode changes
    for (EditText v : editTexts(vh.fName.editText, vh.lName.editText, vh.username.editText,
        vh.email.editText, vh.phone.editText)) {
      v.addTextChangedListener(enableEditModeOnTextChange);
      v.addTextChangedListener(checkReqFieldsOnTextChange);
    }

    for (EditText v : editTexts(vh.fName.editText, vh.lName.editText)) {
      ViewUtils.disableSelectionActionMode(v);
    }

    // add phone number formatting
    phoneTextWatcher = new PhoneNumberFormattingTextWatcher(pnu);
    vh.phone.editText.addTextChangedListener(phoneTextWatcher);

    // event handlers for buttons
    vh.imageView_image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doAvatarImageUpdate();
      }
    });

    vh.button_submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doSubmit();
      }
    });

    vh.button_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doCancel();
      }
    });

    vh.layout_password.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showChangePasswordDialogFragment();
      }
    });

    // restore state
    if (savedInstanceState != null) {
      vh.setEditMode(savedInstanceState.getBoolean(KEY_EDIT_MODE, false));
    }

    return fragmentView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The bus subscription exists only between onResume and onPause, so onUserSelfEvent runs from
    // the bus only in that window; submit success also calls it directly.
    buses.main().register(this);
  }

  @Override
  public void onPause() {
    buses.main().unregister(this);
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Unsubscribing here stops the success and error callbacks, which use vh, from running against
    // a torn-down view.
    cancelRequests();
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(KEY_EDIT_MODE, vh.isEditMode());
  }

  //
  // Custom Callbacks
  //

  public void dismiss() {
    // Discards edits exactly like Cancel, then also drops focus from the whole form.
    doCancel();
    vh.view_root.clearFocus();
  }

  /**
   * The profile is stored even in edit mode, so comparisons and the empty-phone rule use the
   * newest data, while the field text is overwritten only outside edit mode.
   */
  @Subscribe public void onUserSelfEvent(UserSelfEvent event) {
    us = event.userSelf;

    if (!vh.isEditMode()) {
      resetForm();
    }

    // The avatar refresh needs resources, so it is skipped when the fragment is not attached to an
    // activity.
    if (getActivity() != null) {
      User user = us.toUser();
      AvatarUtils.replaceAvatar(vh.imageView_image, user,
          getResources().getDimensionPixelSize(R.dimen.userprofile_avatar_size));
    }
  }

  //
  // Private Methods
  //

  private void resetForm() {
    // Muted because each setText fires the watcher: after writing only the first name, the other
    // fields still hold old text, the profiles differ, and edit mode would switch on. The
    // required-field checker stays active so Save tracks the written values.
    enableEditModeOnTextChange.setEnabled(false);
    if (us != null) {
      vh.fName.editText.setText(us.getFirstName());
      vh.lName.editText.setText(us.getLastName());
      vh.username.editText.setText(us.getUsername());
      vh.email.editText.setText(us.getEmail());
      vh.phone.editText.setText(us.getPhone());
    }
    // Restarted after the phone text has been replaced wholesale, before the watcher is
    // re-enabled.
    phoneTextWatcher.restartFormatting();
    enableEditModeOnTextChange.setEnabled(true);
    vh.resetStatus();
    vh.view_root.clearFocus();
  }

  private void doCancel() {
    // The pending update is cancelled first so a late response cannot refill the form after it has
    // been reverted; then the keyboard is hidden and focus parked on the avatar.
    cancelRequests();
    vh.setInProgress(false);
    vh.setEditMode(false);
    resetForm();
    imm.hideSoftInputFromWindow(vh.view_root.getWindowToken(),
        InputMethodManager.RESULT_UNCHANGED_SHOWN);
    vh.imageView_image.requestFocus();
  }

  private void doSubmit() {
    // Guards against double submission, since both the Save button and the phone field's editor
    // action lead here.
    if (vh.isInProgress()) return;
    vh.setInProgress(true);
    vh.resetStatus();

    // Every validator runs with no short circuit, so each field shows its own message before focus
    // moves to the first invalid one.
    boolean validFirstName = validateFirstName();
    boolean validLastName = validateLastName();
    boolean validUsername = validateUsername();
    boolean validEmail = validateEmail();

    boolean validPhone = validatePhone();

    // request the server do update
    if (validFirstName && validLastName && validUsername && validEmail && validPhone) {
      UserProfile up = new UserProfile().apply(vh);

      UserSelf body = new UserSelf();
      body.setFirstName(up.firstName);
      body.setLastName(up.lastName);
      body.setUsername(up.username);
      body.setEmail(up.email);

      // up.phone is null when the field is blank, and the phone is then left out of the body;
      // otherwise the normalized value is sent when normalize returns non-null, else the trimmed
      // text as typed.
      if (up.phone != null) {
        String e164Phone = pnu.normalize(up.phone);
        body.setPhone(
            e164Phone == null ? up.phone : e164Phone
        );
      }

      subUpdateUserSelf = uc.updateUserSelf(body)
          .observeOn(handlers.schedMain())
          .subscribe(new Action1<UserSelf>() {
            @Override
            public void call(UserSelf userSelf) {
              // Edit mode is turned off before onUserSelfEvent so that call refills the form from
              // the server's returned profile instead of keeping the typed values.
              vh.setEditMode(false);
              UserProfileFragment.this.onUserSelfEvent(new UserSelfEvent(userSelf));
              vh.setInProgress(false);
              imm.hideSoftInputFromWindow(vh.view_root.getWindowToken(),
                  InputMethodManager.RESULT_UNCHANGED_SHOWN);
              vh.imageView_image.requestFocus();
              showToast(R.string.user_profile_submit_success);
            }
          }, onUpdateUserSelfErrorAction);
    }

    // process validation errors
    else {
      // Focus goes to the first invalid field in form order; the final else is reached only when
      // the first four are valid, which means the phone failed.
      if (!validFirstName) {
        ViewUtils.focusAndSelect(vh.fName.editText, true);
      }
      else if (!validLastName) {
        ViewUtils.focusAndSelect(vh.lName.editText, true);
      }
      else if (!validUsername) {
        ViewUtils.focusAndSelect(vh.username.editText, true);
      }
      else if (!validEmail) {
        ViewUtils.focusAndSelect(vh.email.editText, true);
      }
      else {
        ViewUtils.focusAndSelect(vh.phone.editText, true);
      }
      // No request was made on this path, so in-progress is cleared here; on the request path the
      // callbacks clear it.
      vh.setInProgress(false);
    }
  }

  private void doAvatarImageUpdate() {
    pickImageDialogFragment.show();
  }

  private void showToast(int resId) {
    // A detached fragment has no activity, so the toast is silently dropped.
    FragmentActivity activity = getActivity();
    if (activity != null) {
      Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }
  }

  private void cancelRequests() {
    if (subUpdateUserSelf != null) {
      subUpdateUserSelf.unsubscribe();
    }
  }

  /**
   * Expects a body shaped like {"error":{"errors":{"<field>":[...]}}}. Each field's array goes
   * through ErrorResponseHelper with the field-name resource and a map from error code to message
   * resource; afterwards focus moves to the first failing field in form order.
   */
  private void processErrors(JsonObject root) {
    ErrorResponseHelper errs = new ErrorResponseHelper(getActivity(),
        R.string.user_profile_error_server);

    JsonObject errNode = root.getAsJsonObject("error");
    JsonObject fieldsNode = errNode.getAsJsonObject("errors");

    String errFirstName = errs.fieldError(fieldsNode.getAsJsonArray("first_name"),
        R.string.user_profile_first_name_field, errorMappings(
        errResId("required", R.string.user_profile_error_required)
        ));
    if (errFirstName != null) {
      vh.fName.setStatus(errFirstName);
    }

    String errLastName = errs.fieldError(fieldsNode.getAsJsonArray("last_name"),
        R.string.user_profile_last_name_field, errorMappings(
          errResId("required", R.string.user_profile_error_required)
        ));
    if (errLastName != null) {
      vh.lName.setStatus(errLastName);
    }

    String errUsername = errs.fieldError(fieldsNode.getAsJsonArray("username"), R.string.user_profile_username_field,
        errorMappings(
          errResId("username", R.string.user_profile_username_error_invalid),
          errResId("unique", R.string.user_profile_username_error_unique),
          errResId("minLength", R.string.user_profile_username_error_min_length),
          errResId("required", R.string.user_profile_error_required)
        ));
    if (errUsername != null) {
      vh.username.setStatus(errUsername);
    }

    String errEmail = errs.fieldError(fieldsNode.getAsJsonArray("email"), R.string.user_profile_email_field,
        errorMappings(
          errResId("email", R.string.user_profile_email_error_invalid),
          errResId("unique", R.string.user_profile_email_error_unique),
          errResId("required", R.string.user_profile_error_required)
        ));
    if (errEmail != null) {
      vh.email.setStatus(errEmail);
    }

    String errPhone = errs.fieldError(fieldsNode.getAsJsonArray("phone"), R.string.user_profile_phone_field,
        errorMappings(
          errResId("phone", R.string.user_profile_phone_error_invalid,
              PhoneNumberUtils.formatPhoneForUi(pnu.exampleMobileNumber())),
          errResId("unique", R.string.user_profile_phone_error_unique),
          errResId("required", R.string.user_profile_error_required)
        ));
    if (errPhone != null) {
      vh.phone.setStatus(errPhone);
    }

    if (errFirstName != null) {
      ViewUtils.focusAndSelect(vh.fName.editText, true);
    }
    else if (errLastName != null) {
      ViewUtils.focusAndSelect(vh.lName.editText, true);
    }
    else if (errUsername != null) {
      ViewUtils.focusAndSelect(vh.username.editText, true);
    }
    else if (errEmail != null) {
      ViewUtils.focusAndSelect(vh.email.editText, true);
    }
    else if (errPhone != null) {
      ViewUtils.focusAndSelect(vh.phone.editText, true);
    }
  }

  private boolean validateUsername() {
    // TODO do local validation
    return true;
  }

  private boolean validateEmail() {
    // Whitespace-only input counts as empty, but the untrimmed text is what isValidEmail checks.
    String x = vh.email.editText.getText().toString();
    if (x.replaceAll("\\s", "").length() < 1) {
      vh.email.setStatus(getString(R.string.user_profile_email_error_required));
      return false;
    }

    if (!ValidationUtils.isValidEmail(x)) {
      vh.email.setStatus(getString(R.string.user_profile_email_error_invalid));
      return false;
    }

    vh.email.setStatus(null);
    return true;
  }

  private boolean validatePhone() {
    String y = vh.phone.editText.getText().toString();

    if (y.replaceAll("\\s", "").length() < 1) {
      // As for the Save button, an empty phone is allowed when the stored profile has none.
      if (us != null && us.getPhone() == null) return true;
      vh.phone.setStatus(getString(R.string.user_profile_phone_error_required));
      return false;
    }

    // Non-blank input must pass both ValidationUtils.isValidPhone against the example mobile
    // number and pnu.isValidPhone; the message names the field and shows the formatted example.
    String exampleMobile = pnu.exampleMobileNumber();

    if (!ValidationUtils.isValidPhone(y, exampleMobile) || !pnu.isValidPhone(y)) {
      String resPhoneField = getString(R.string.user_profile_phone_field);
      String msg = getString(R.string.user_profile_phone_error_invalid,
          resPhoneField, PhoneNumberUtils.formatPhoneForUi(exampleMobile));
      vh.phone.setStatus(msg);
      return false;
    }

    vh.phone.setStatus(null);
    return true;
  }

  private boolean validateFirstName() {
    String x = vh.fName.editText.getText().toString();
    // Only length is tested, so "  " (length 2) passes here even though checkReqField would treat
    // it as blank.
    if (x.length() < 1) {
      vh.fName.setStatus(getString(R.string.user_profile_first_name_error_required));
      return false;
    }

    vh.phone.setStatus(null);
    return true;
  }

  private boolean validateLastName() {
    String x = vh.lName.editText.getText().toString();
    if (x.length() < 1) {
      vh.lName.setStatus(getString(R.string.user_profile_last_name_error_required));
      return false;
    }

    vh.phone.setStatus(null);
    return true;
  }

  //
  // Callback implementations
  //

  @Override
  public void onPickImageSource(PickImageSource choice) {
    // Analytics come from the host's ga(), so picks are recorded only when the host is a
    // ChannelListActivity and ignored otherwise.
    if (!(getActivity() instanceof ChannelListActivity)) return;

    GoogleAnalytics.ForActivity ga = ((ChannelListActivity) getActivity()).ga();
    // Sources other than camera and gallery send no event.
    switch (choice) {
      case CAMERA:
        ga.sendEvent(GaEvent.ui.action_sheet.l("profile_camera"));
        break;

      case GALLERY:
        ga.sendEvent(GaEvent.ui.action_sheet.l("profile_photo_library"));
        break;

      default:
        break;
    }
  }

  @Override
  public void onPickImageResult(LocalImageSource imageSource) {
    // The preview copies the profile into a User whose image URL is the picked local URI; without
    // a loaded profile there is no preview, but the update is still handed to usm.
    log.d("onPickImageResult('%s')", imageSource.uri());

    // show the picked image immediately
    if (us != null) {
      User user = us.toUser();
      user.setImageUrl(imageSource.uri().toString());
      AvatarUtils.replaceAvatar(vh.imageView_image, user,
          getResources().getDimensionPixelSize(R.dimen.userprofile_avatar_size));
    }

    // defer the actual update to UserSelfManager
    usm.avatarUpdate(imageSource);
  }

  //
  // Helpers
  //

  private void showChangePasswordDialogFragment() {
    Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
    startActivity(intent);
  }

  /**
   * Removes all whitespace before testing, so "  " gives false and " a " gives true.
   */
  private static boolean checkReqField(EditText et) {
    return et.getText().toString().replaceAll("\\s+", "").length() > 0;
  }

  /**
   * Holds the view references plus the edit and in-progress flags; the setters keep button and row
   * visibility in step with those flags.
   */
  private static class ViewHolder {
    final Button button_cancel;
    final Button button_submit;
    final Field email;
    final Field fName;
    final SimpleDraweeView imageView_image;
    final ViewGroup layout_password;
    final Field lName;
    final Field phone;
    final TextView textView_usernamePrefix;
    final Field username;
    final View view_root;

    private boolean editMode;
    private boolean inProgress;

    ViewHolder(View root) {
      button_cancel = (Button) ViewUtils.findViewById(root, R.id.userprofile_button_cancel);
      button_submit = (Button) ViewUtils.findViewById(root, R.id.userprofile_button_submit);
      email = new Field(root, R.id.userprofile_editText_email,
          R.id.userprofile_textView_email_status, R.id.userprofile_imageView_email_status);
      fName = new Field(root, R.id.userprofile_editText_fName,
          R.id.userprofile_textView_fName_status, R.id.userprofile_imageView_fName_status);
      imageView_image = (SimpleDraweeView) ViewUtils.findViewById(root, R.id.userprofile_imageView_image);
      layout_password = (ViewGroup) ViewUtils.findViewById(root, R.id.userprofile_layout_password);
      lName = new Field(root, R.id.userprofile_editText_lName,
          R.id.userprofile_textView_lName_status, R.id.userprofile_imageView_lName_status);
      phone = new Field(root, R.id.userprofile_editText_phone,
          R.id.userprofile_textView_phone_status, R.id.userprofile_imageView_phone_status);
      textView_usernamePrefix = (TextView) ViewUtils.findViewById(root, R.id.userprofile_textView_usernamePrefix);
      username = new Field(root, R.id.userprofile_editText_username,
          R.id.userprofile_textView_username_status, R.id.userprofile_imageView_username_status);
      view_root = root;
    }

    public boolean isInProgress() {
      return inProgress;
    }

    /**
     * Clearing the flag enables Save even when required fields are blank, until the next text
     * change re-runs checkReqFieldsOnTextChange.
     */
    public void setInProgress(boolean flag) {
      inProgress = flag;
      button_submit.setEnabled(!flag);
    }

    public void resetStatus() {
      Field[] fields = fields(fName, lName, username, email, phone);
      for (Field f : fields) {
        f.setStatus(null);
      }
    }

    public boolean isEditMode() {
      return editMode;
    }

    /**
     * Edit mode shows Cancel and Save and hides the password row; view mode shows only the
     * password row.
     */
    public void setEditMode(boolean flag) {
      editMode = flag;

      layout_password.setVisibility(flag ? View.GONE : View.VISIBLE);
      button_cancel.setVisibility(flag ? View.VISIBLE : View.GONE);
      button_submit.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * One form field: its input plus a status message and icon that are always shown or hidden
     * together.
     */
    static class Field {
      final EditText editText;
      final TextView textView_status;
      final ImageView imageView_status;

      Field(View root, int editTextId, int statusTextId, int statusIconId) {
        editText = (EditText) ViewUtils.findViewById(root, editTextId);
        textView_status = (TextView) ViewUtils.findViewById(root, statusTextId);
        imageView_status = (ImageView) ViewUtils.findViewById(root, statusIconId);
      }

      /**
       * A null message clears the text and hides both status views; any other message, even an
       * empty one, shows them.
       */
      void setStatus(CharSequence msg) {
        if (msg == null) {
          textView_status.setText("");
          setStatusVisible(false);
        }
        else {
          textView_status.setText(msg);
          setStatusVisible(true);
        }
      }

      void setStatusVisible(boolean flag) {
        // INVISIBLE rather than GONE, so a hidden status keeps its space and the layout does not
        // shift when errors appear.
        int visibility = flag ? View.VISIBLE : View.INVISIBLE;
        textView_status.setVisibility(visibility);
        imageView_status.setVisibility(visibility);
      }
    }
  }

  /**
   * Normalized snapshot of the five fields, built from a stored profile or from the form, used for
   * change detection and for building the update body.
   */
  private static class UserProfile {
    String firstName;
    String lastName;
    String username;
    String email;
    String phone;

    UserProfile apply(UserSelf us) {
      firstName = us.getFirstName();
      lastName = us.getLastName();
      username = us.getUsername();
      email = us.getEmail();
      phone = us.getPhone();
      return this;
    }

    UserProfile apply(ViewHolder vh) {
      firstName = fromEditText(vh.fName.editText);
      lastName = fromEditText(vh.lName.editText);
      username = fromEditText(vh.username.editText);
      email = fromEditText(vh.email.editText);
      phone = fromEditText(vh.phone.editText);

      return this;
    }

    /**
     * Trims leading and trailing whitespace and maps an empty result to null: "  bob " gives
     * "bob", "   " gives null.
     */
    private String fromEditText(EditText v) {
      Editable editable = v.getText();
      if (editable != null) {
        String x = editable.toString().replaceFirst("^\\s+", "").replaceFirst("\\s+$", "");
        if (x.length() >= 1) {
          return x;
        }
      }
      return null;
    }

    /**
     * Field-by-field comparison with null-safe equality; hashCode hashes the same five fields so
     * the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      UserProfile that = (UserProfile) o;
      return ObjectUtils.equals(firstName, that.firstName)
          && ObjectUtils.equals(lastName, that.lastName)
          && ObjectUtils.equals(username, that.username)
          && ObjectUtils.equals(email, that.email)
          && ObjectUtils.equals(phone, that.phone);
    }

    @Override
    public int hashCode() {
      return ObjectUtils.hash(firstName, lastName, username, email, phone);
    }
  }

  /**
   * Varargs helpers that just return their arguments as an array for the for-each loops.
   */
  private static EditText[] editTexts(EditText... editTexts) {
    return editTexts;
  }

  private static ViewHolder.Field[] fields(ViewHolder.Field... fields) {
    return fields;
  }

  /**
   * Forwards all three callbacks to the wrapped watcher only while enabled; it starts out enabled.
   */
  private class SwitchableTextWatcher implements TextWatcher {
    private TextWatcher tw;
    private boolean enabled;

    SwitchableTextWatcher(TextWatcher tw) {
      this.enabled = true;
      this.tw = tw;
    }

    public void setEnabled(boolean flag) {
      this.enabled = flag;
    }

    @Override
    public void afterTextChanged(Editable editable) {
      if (enabled) {
        tw.afterTextChanged(editable);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
      if (enabled) {
        tw.beforeTextChanged(cs, start, count, after);
      }
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
      if (enabled) {
        tw.onTextChanged(cs, start, before, count);
      }
    }
  }
}
