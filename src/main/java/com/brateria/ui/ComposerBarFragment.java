/*
 * Drives a chat composer bar in which a tab strip over a ViewPager picks an input mode. The
 * matching ComposerBarClient callback then swaps the ViewAnimator child and focuses that mode's
 * input. Each send path looks up the host through Callbacks at the moment of use, hands the input
 * or chosen data to its ComposerBarActions, and usually returns the pager to the text tab. Camera
 * and gallery picks go through a PickImageHelper that survives recreation until onActivityResult
 * consumes it. The payment panel keeps a selected payee that is saved by uuid and re-resolved
 * against the channel users. A countdown label for the OMW panel and a throttled typing-event
 * watcher run alongside these.
 */
package com.brateria.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.model.User;
import com.brateria.ui.compose.ComposerBarActions;
import com.brateria.ui.compose.ComposerBarClient;
import com.brateria.ui.compose.ComposerBarOnPageChangeListener;
import com.brateria.ui.compose.ComposerBarPagerAdapter;
import com.brateria.ui.compose.HMMSSTextViewCountDownTimer;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.img.PickImageHelper;
import com.brateria.ui.img.PickImageSource;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.OnEditorEnterActionListener;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.FragmentUtils;
import com.brateria.util.Log;
import com.brateria.util.StringUtils;
import com.brateria.util.ViewUtils;
import com.brateria.util.ga.GaEvent;
import com.brateria.util.ga.GoogleAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import im.dasher.R;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Receives tab selections as ComposerBarClient, payee choices from SelectUserDialogFragment
 * through SelectUserListener, and countdown completion through the HMMSSTextViewCountDownTimer
 * callbacks.
 */
public class ComposerBarFragment extends Fragment
    implements SelectUserDialogFragment.SelectUserListener, ComposerBarClient, HMMSSTextViewCountDownTimer.Callbacks {
  /**
   * Bundle keys under which the pending image pick and the payee uuid survive recreation.
   */
  private static final String TAG_PICKIMAGEHELPER = "pickImageHelper";
  private static final String TAG_PAY_SELECTED_USER = "paySelectedUser";
  /**
   * With horizontal scrolling turned off in setupComposerBar, the message input wraps and grows up
   * to this many lines.
   */
  private static final int COMPOSER_TEXT_MAX_LINES = 6;

  private ViewGroup rootView;

  /**
   * Defaults to true; setPaymentsEnabled may change it before the view exists, and
   * setupComposerBar then applies it to the new adapter.
   */
  private boolean mEnablePayments = true;

  private ViewAnimator mComposerInputsAnimator;
  private Button mComposerOmwStart;
  private Button mComposerOmwStop;
  private TextView mComposerOmwLiveFor;
  /**
   * Non-null only while a countdown runs; resetOmwTimer replaces it and cancelOmwTimer nulls it.
   */
  private CountDownTimer mComposerOmwLiveForTimer;

  private PagerSlidingTabStrip mComposerBarTabs;
  private ViewPager mComposerPager;
  private ComposerBarPagerAdapter mComposerPagerAdapter;

  /**
   * Pending camera or gallery pick: set when the picker activity starts, saved in
   * onSaveInstanceState, and nulled by onActivityResult once a result has been taken from it.
   */
  private PickImageHelper pickImageHelper = null;
  /**
   * Most recent pick-error dialog, kept so that onPause can dismiss it.
   */
  private Dialog errorDialog = null;

  private EditText mMessageText;
  private ImageButton sendButton;

  private EditText mGifText;
  private ImageButton sendGifButton;

  private EditText mPollText;
  private ImageButton sendPollButton;

  private ImageButton mPayButton;
  private EditText mPayAmountEdit, mPayReasonEdit;
  /**
   * Positive-amount check created in setupPaymentBar and shared by the amount watcher, the
   * focus-loss formatter and isItValidToPay.
   */
  private ChatActivity.InputCriteria mPayValidAmountCriteria = null;
  private SimpleDraweeView mPayChipImage;
  private TextView mPayChipText;
  /**
   * Payee for the payment panel; while it is null, choosing the pay option opens the user picker
   * instead of the keyboard.
   */
  private User mPaySelectedUser;
  private View mPayChip;
  /**
   * Payee uuid read from saved state, waiting for setupPayChipInit to resolve it among the channel
   * users; an explicit pick or cleanPayInputs clears it.
   */
  private String restoredPaySelectedUserUuid;

  /**
   * Set by selectComposerText so a programmatic return to the text tab can be told apart from a
   * user tap; onComposerTextMessageOptionSelected reads and resets it.
   */
  private boolean composerTextSelectWasAuto = false;

  //  Inputs focus
  private InputMethodManager imm;

  /**
   * Reports only gaining focus, never losing it; it is attached to the message and GIF inputs.
   */
  private View.OnFocusChangeListener mOnInputsFocusChangeListener = new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View view, boolean focused) {
      Callbacks callbacks = getCallbacks();
      if (callbacks != null && focused) {
        callbacks.onComposerBarFocusGet();
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On first creation there is no bundle, so both fields keep their null defaults.
    if (savedInstanceState != null) {
      pickImageHelper = (PickImageHelper) savedInstanceState.getParcelable(TAG_PICKIMAGEHELPER);
      restoredPaySelectedUserUuid = savedInstanceState.getString(TAG_PAY_SELECTED_USER);
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(TAG_PICKIMAGEHELPER, pickImageHelper);
    // Only the uuid is stored; after recreation the User object is found again among the channel
    // users in setupPayChipInit.
    String selectedUserUuid = mPaySelectedUser != null ? mPaySelectedUser.getUuid() : null;
    outState.putString(TAG_PAY_SELECTED_USER, selectedUserUuid);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Cached here for the deferred showSoftInput calls in showKeyboardIfTextFocused.
    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_composer_bar, container, false);
    // Both setup methods look views up in rootView, so inflation has to come first.
    setupComposerBar();
    setupPaymentBar();
    return rootView;
  }

  @Override
  public void onPause() {
    // The field is not cleared, so it keeps pointing at this dialog until the next pick error
    // replaces it.
    if (errorDialog != null) {
      errorDialog.dismiss();
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // The countdown writes into mComposerOmwLiveFor, which belongs to the view being torn down, so
    // it is stopped here.
    cancelOmwTimer();
    super.onDestroyView();
  }

  /**
   * Accepts only text that parses as a BigDecimal above zero. For example, "12.50" passes, while
   * "0", "-3", "" and "abc" fail; "abc" fails through the caught NumberFormatException.
   */
  private static class PositiveAmountCriteria implements ChatActivity.InputCriteria {

    @Override public boolean isValid(CharSequence amountSequence) {
      boolean isPositiveAmount = false;
      // Empty text is rejected without attempting a parse.
      if (amountSequence.length() != 0) {
        try {
          BigDecimal amount = new BigDecimal(amountSequence.toString());
          isPositiveAmount = (amount.signum() == 1);
        } catch (NumberFormatException e) {
          // DO NOTHING
        }
      }
      return isPositiveAmount;
    }
  }

  private void setupComposerBar() {
    mMessageText = (EditText) rootView.findViewById(R.id.message_text);
    mGifText = (EditText) rootView.findViewById(R.id.gif_text);
    sendButton = (ImageButton) rootView.findViewById(R.id.send_button);
    sendButton.setOnClickListener(sendOnClick());
    sendGifButton = (ImageButton) rootView.findViewById(R.id.send_gif_button);
    sendGifButton.setOnClickListener(sendGifOnClick());
    mPollText = (EditText) rootView.findViewById(R.id.poll_text);
    sendPollButton = (ImageButton) rootView.findViewById(R.id.send_poll_button);
    sendPollButton.setOnClickListener(sendPollOnClick());

    // Initial button state is set before the watchers attach, because the watchers only react to
    // later edits.
    setButtonActiveAspect(sendButton, mMessageText.getText().length() > 0);
    setButtonActiveAspect(sendGifButton, mGifText.getText().length() > 0);

    mMessageText.addTextChangedListener(new ChatInputTextWatcher(sendButton));
    mGifText.addTextChangedListener(new ChatInputTextWatcher(sendGifButton));

    mMessageText.setMaxLines(COMPOSER_TEXT_MAX_LINES);
    mMessageText.setHorizontallyScrolling(false);
    // Each input's editor action calls the same send method as its button.
    mMessageText.setOnEditorActionListener(new OnEditorEnterActionListener(new Action0() {
      @Override public void call() {
        doSendMessage();
      }
    }));

    mGifText.setOnEditorActionListener(new OnEditorEnterActionListener(new Action0() {
      @Override public void call() {
        doSendGif();
      }
    }));

    mPollText.setOnEditorActionListener(new OnEditorEnterActionListener(new Action0() {
      @Override public void call() {
        doSendPoll();
      }
    }));

    // Animating inputs area
    mComposerInputsAnimator = (ViewAnimator) rootView.findViewById(R.id.composer_inputs_layout);

    // Tabs
    mComposerBarTabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.composer_tabs);

    // ViewPager
    mComposerPager = (ViewPager) rootView.findViewById(R.id.composer_pager);
    // The adapter receives this fragment, which implements ComposerBarClient, so tab selections
    // arrive as the onComposer...OptionSelected methods below.
    mComposerPagerAdapter = new ComposerBarPagerAdapter(getActivity().getSupportFragmentManager(), this, getActivity());
    // Applies any setPaymentsEnabled call made before the view existed.
    mComposerPagerAdapter.setTabPaymentEnabled(mEnablePayments);

    mComposerPager.setAdapter(mComposerPagerAdapter);
    mComposerBarTabs.setViewPager(mComposerPager);
    mComposerBarTabs.setOnPageChangeListener(
        new ComposerBarOnPageChangeListener(mComposerBarTabs, mComposerPagerAdapter));

    // OMW Buttons
    mComposerOmwStart = (Button) rootView.findViewById(R.id.composer_omw_start);
    mComposerOmwStop = (Button) rootView.findViewById(R.id.composer_omw_stop);
    // One listener serves both the start and the stop button; which of the two takes effect is
    // left to doSendOmw.
    OmwClickListener omwClickListener = new OmwClickListener();
    mComposerOmwStart.setOnClickListener(omwClickListener);
    mComposerOmwStop.setOnClickListener(omwClickListener);

    mComposerOmwLiveFor = (TextView) rootView.findViewById(R.id.composer_omw_live_for);

    mGifText.setOnFocusChangeListener(mOnInputsFocusChangeListener);
    mMessageText.setOnFocusChangeListener(mOnInputsFocusChangeListener);
  }

  public void requestFocus() {
    mMessageText.requestFocus();
  }

  private View.OnClickListener sendGifOnClick() {
    return new View.OnClickListener() {
      @Override public void onClick(View view) {
        doSendGif();
      }
    };
  }

  private View.OnClickListener sendPollOnClick() {
    return new View.OnClickListener() {

      @Override public void onClick(View v) {
        doSendPoll();
      }
    };
  }

  /**
   * Does nothing without host actions; otherwise it hands over the poll input and switches back to
   * the text tab.
   */
  private void doSendPoll() {
    ComposerBarActions actions = getActions();
    if (actions != null) {
      actions.doSendPoll(mPollText);
      selectComposerText();
    }
  }

  private void doSendGif() {
    ComposerBarActions actions = getActions();
    if (actions != null) {
      actions.doSendGif(mGifText);
      selectComposerText();
    }
  }

  /**
   * Called when the OMW countdown reaches zero and forwarded to the host.
   */
  @Override public void onTimerFinished() {
    Callbacks callbacks = getCallbacks();
    if (callbacks != null) {
      callbacks.onOMWTimerFinished();
    }
  }

  private View.OnClickListener sendOnClick() {
    return new View.OnClickListener() {
      @Override public void onClick(View view) {
        doSendMessage();
      }
    };
  }

  private void doSendMessage() {
    ComposerBarActions actions = getActions();
    if (actions != null) {
      // The end-typing event follows the send, closing the typing events that ChatInputTextWatcher
      // emits. Unlike the other send paths, this one leaves the pager on its current tab.
      actions.doSendMessage(mMessageText);
      actions.doSendEndTypingEvent();
    }
  }

  @Override public boolean isSharingLocationOn() {
    Callbacks callbacks = getCallbacks();
    // With no host attached, location sharing reads as off, so toggleComposerOmwOption shows child
    // 2.
    return callbacks != null && callbacks.isSharingLocationOn();
  }

  @Override public void onComposerTextMessageOptionSelected() {
    // The analytics event fires only for user-initiated selections; after an automatic selection
    // the flag is consumed and reset.
    if (!composerTextSelectWasAuto) {
      gaEvent(GaEvent.ui.button_press.l("compose_text"));
    }
    composerTextSelectWasAuto = false;
    // Child 0 of the animator holds the message input, which the other modes hide with GONE.
    mComposerInputsAnimator.setDisplayedChild(0);
    mMessageText.setVisibility(View.VISIBLE);
    mMessageText.requestFocus();
  }

  @Override public void onComposerCameraOptionSelected() {
    gaEvent(GaEvent.ui.button_press.l("compose_camera"));

    PickImageSource source = PickImageSource.CAMERA;
    // When the camera is available, the helper is kept so that onActivityResult can match the
    // returning request code.
    if (source.isSupported(getActivity())) {
      pickImageHelper = source.newHelper(getActivity());
      startActivityForResult(pickImageHelper.intentToStart(), pickImageHelper.requestCode());
    } else {
      Integer reasonResId = source.unsupportedReasonStringResId(getActivity());

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.select_image_dialog_error_camera);
      // The reason text is optional; without it, the dialog shows only the title and the button.
      if (reasonResId != null) builder.setMessage(reasonResId);
      builder.setNeutralButton(R.string.select_image_dialog_ok_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
      errorDialog = builder.create();
      errorDialog.show();
    }

    // Runs in both branches, so the pager returns to the text tab whether or not the camera
    // opened.
    selectComposerText();
  }

  public void setPaymentsEnabled(boolean payEnabled) {
    mEnablePayments = payEnabled;
    // Before onCreateView the adapter is null, so only the field is updated here.
    if (mComposerPagerAdapter != null) {
      mComposerPagerAdapter.setTabPaymentEnabled(mEnablePayments);
      // Notifies the pager so it rebuilds its tabs with the new payment setting.
      mComposerPagerAdapter.notifyDataSetChanged();
    }
  }

  @Override public void onComposerGalleryOptionSelected() {
    gaEvent(GaEvent.ui.button_press.l("compose_photos"));

    PickImageSource source = PickImageSource.GALLERY;
    // Same flow as the camera option, but using the gallery source and its error title.
    if (source.isSupported(getActivity())) {
      pickImageHelper = source.newHelper(getActivity());
      startActivityForResult(pickImageHelper.intentToStart(), pickImageHelper.requestCode());
    } else {
      Integer reasonResId = source.unsupportedReasonStringResId(getActivity());

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.select_image_dialog_error_gallery);
      if (reasonResId != null) builder.setMessage(reasonResId);
      builder.setNeutralButton(R.string.select_image_dialog_ok_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
      errorDialog = builder.create();
      errorDialog.show();
    }

    selectComposerText();
  }

  @Override public void onComposerGifOptionSelected() {
    gaEvent(GaEvent.ui.button_press.l("compose_giphy"));
    // GIF mode hides the message input and shows animator child 1, then raises the keyboard for
    // the GIF query.
    mMessageText.setVisibility(View.GONE);
    mComposerInputsAnimator.setDisplayedChild(1);
    mGifText.requestFocus();
    showKeyboardIfTextFocused();
  }

  /**
   * Each call restarts the countdown from time; any earlier timer is cancelled first so that only
   * one timer writes into the label.
   */
  public void resetOmwTimer(long time) {
    if (mComposerOmwLiveForTimer != null) {
      mComposerOmwLiveForTimer.cancel();
    }
    mComposerOmwLiveForTimer = new HMMSSTextViewCountDownTimer(time, mComposerOmwLiveFor, this);
    mComposerOmwLiveForTimer.start();
  }

  public void cancelOmwTimer() {
    if (mComposerOmwLiveForTimer != null) {
      mComposerOmwLiveForTimer.cancel();
      mComposerOmwLiveForTimer = null;
    }
  }

  @Override public void onComposerOmwOptionSelected() {
    gaEvent(GaEvent.ui.button_press.l("compose_share_location"));
    mMessageText.setVisibility(View.GONE);
    // Passing false shows the OMW panel regardless of which child is currently displayed.
    toggleComposerOmwOption(false);

    //Request focus clear
    View currentFocus = getActivity().getCurrentFocus();
    // Focus is removed from whatever view held it, since the OMW panel only shows the start and
    // stop buttons.
    if (currentFocus != null) {
      //Clear focus
      currentFocus.clearFocus();
    }

    // The host is told the bar got focus even though no input now holds it.
    Callbacks callbacks = getCallbacks();
    if (callbacks != null) {
      callbacks.onComposerBarFocusGet();
    }
  }

  /**
   * With onlyIfOmwOptionIsShown true, it refreshes only while child 2 or 3 is displayed. For
   * example, with child 4 (payment) showing it returns unchanged; with child 2 showing and sharing
   * now on, it switches to 3.
   */
  private void toggleComposerOmwOption(boolean onlyIfOmwOptionIsShown) {
    if (onlyIfOmwOptionIsShown) {
      if (mComposerInputsAnimator.getDisplayedChild() != 2
          && mComposerInputsAnimator.getDisplayedChild() != 3) {
        return;
      }
    }

    if (isSharingLocationOn()) {
      mComposerInputsAnimator.setDisplayedChild(3);
    } else {
      mComposerInputsAnimator.setDisplayedChild(2);
    }
  }

  private class OmwClickListener implements View.OnClickListener {

    @Override public void onClick(View v) {
      ComposerBarActions actions = getActions();
      if (actions != null) {
        actions.doSendOmw();
        selectComposerText();
      }
    }
  }

  @Override public void onComposerPayOptionSelected() {
    gaEvent(GaEvent.ui.button_press.l("compose_payment"));
    mMessageText.setVisibility(View.GONE);
    // Child 4 is the payment panel.
    mComposerInputsAnimator.setDisplayedChild(4);
    if (mPayAmountEdit != null) {
      mPayAmountEdit.requestFocus();
      // With no payee chosen yet, the picker dialog opens; its result path, onUserSelected, raises
      // the keyboard afterwards.
      if (mPaySelectedUser == null) {
        showSelectUserDialogFragmentForPaySelect();
      } else {
        showKeyboardIfTextFocused();
      }
    }
  }

  /**
   * Shows the soft keyboard if an EditText currently has focus.
   */
  private void showKeyboardIfTextFocused() {
    // If focus is not on an EditText, nothing happens. Otherwise showSoftInput is deferred to the
    // focused view's message queue rather than called inline.
    View focused = getActivity().getWindow().getCurrentFocus();
    if (focused instanceof EditText) {
      focused.post(new Runnable() {
        @Override public void run() {
          imm.showSoftInput(focused, 0);
        }
      });
    }
  }

  private void selectComposerText() {
    // The flag is raised before the pager moves, so that if the move leads to
    // onComposerTextMessageOptionSelected, that call skips its analytics event.
    composerTextSelectWasAuto = true;
    mComposerPager.setCurrentItem(0, true);
    refreshComposerTabs();
  }

  /**
   * Redraws tabs and pager, then flips the OMW panel between its start and stop children to match
   * isSharingLocationOn, but only while that panel is showing.
   */
  public void refreshComposerTabs() {
    mComposerBarTabs.notifyDataSetChanged();
    mComposerBarTabs.invalidate();
    mComposerPager.invalidate();
    toggleComposerOmwOption(true);
  }

  private void showSelectUserDialogFragmentForPaySelect() {
    Callbacks callbacks = getCallbacks();
    if (callbacks != null) {
      List<User> channelUsers = callbacks.getChannelUsers();
      // With no channel users, no dialog is shown.
      if (channelUsers.size() >= 1) {
        SelectUserDialogFragment dialog = new SelectUserDialogFragment();
        dialog.setTitle(getString(R.string.pay_dialog_title));
        dialog.setUsers(new ArrayList<>(channelUsers));
        if (mPaySelectedUser != null) {
          dialog.setCurrentSelectedUserUuid(mPaySelectedUser.getUuid());
        }
        // The target fragment routes the picked uuid back to onUserSelected.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "SelectUserForPayment");
      }
    }
  }

  /**
   * Inactive buttons are made unclickable and dimmed to 0.4 alpha rather than disabled.
   */
  private void setButtonActiveAspect(View button, boolean shouldBeActive) {
    button.setClickable(shouldBeActive);
    if (shouldBeActive) {
      ViewUtils.setAlpha(button, 1);
    } else {
      ViewUtils.setAlpha(button, 0.4f);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    Log.d("SendPicFlow", "ComposerBarFragment.onActivityResult " + requestCode + " " + resultCode + " ");
    // Returns early when no pick is pending, or when the helper does not take this request code
    // and result.
    if (pickImageHelper == null
        || !pickImageHelper.onActivityResult(getActivity(), requestCode, resultCode, imageReturnedIntent)) {

      return;
    }

    // Process the result
    LocalImageSource imageSource = pickImageHelper.resultImageSource();
    // Cleared before sending, so a repeated result finds no helper and is ignored.
    pickImageHelper = null; // Consume

    ComposerBarActions actions = getActions();
    if (imageSource != null && actions != null) {
      actions.doSendImage(imageSource);
    }
  }

  @Override public void onUserSelected(String selectedUserUuid) {
    // Called when SelectUserDialogFragment results
    Callbacks callbacks = getCallbacks();
    if (callbacks != null) {
      List<User> channelUsers = callbacks.getChannelUsers();
      // If no channel member matches the uuid, the previous payee stays selected.
      for (User user : channelUsers) {
        if (selectedUserUuid.equals(user.getUuid())) {
          mPaySelectedUser = user;
          break;
        }
      }
      // The explicit pick supersedes the saved uuid; otherwise setupPayChipInit would overwrite it
      // with the restored user.
      restoredPaySelectedUserUuid = null;
      setupPayChipInit();
      mPayAmountEdit.requestFocus();
      showKeyboardIfTextFocused();
    }
  }

  private View.OnClickListener payOnClick() {
    return new View.OnClickListener() {
      @Override public void onClick(View view) {
        doSendPayment();
      }
    };
  }

  private void doSendPayment() {
    User selectedUser = mPaySelectedUser;

    // Requires both a payee and a positive amount. The EditTexts themselves go to the actions, and
    // afterwards the pager returns to the text tab.
    if (isItValidToPay() && selectedUser != null) {
      ComposerBarActions actions = getActions();
      if (actions != null) {
        actions.doSendPayment(selectedUser, mPayAmountEdit, mPayReasonEdit);
        selectComposerText();
      }
    }
  }

  public void cleanPayInputs() {
    // Both null checks cover calls made before setupPaymentBar has run.
    if (mPayAmountEdit != null) {
      mPayAmountEdit.setText("");
    }
    if (mPayReasonEdit != null) {
      mPayReasonEdit.setText("");
    }
    // setupPayChipInit may select a user again, the only channel member.
    mPaySelectedUser = null;
    restoredPaySelectedUserUuid = null;
    setupPayChipInit();
  }

  private void setupPaymentBar() {
    mPayValidAmountCriteria = new PositiveAmountCriteria();
    View payLayout = rootView.findViewById(R.id.composer_pay_layout);
    mPayAmountEdit = (EditText) payLayout.findViewById(R.id.composer_pay_amount);
    mPayReasonEdit = (EditText) payLayout.findViewById(R.id.composer_pay_reason);

    mPayButton = (ImageButton) payLayout.findViewById(R.id.send_pay_button);
    // The button starts active for any non-empty text; from the first edit on, the watcher applies
    // the stricter positive-amount criteria.
    setButtonActiveAspect(mPayButton, mPayAmountEdit.getText().length() > 0);
    mPayButton.setOnClickListener(payOnClick());
    ChatInputTextWatcher amountTextWatcher = new ChatInputTextWatcher(mPayButton);
    amountTextWatcher.setButtonShouldBeActiveCriteria(mPayValidAmountCriteria);
    mPayAmountEdit.addTextChangedListener(amountTextWatcher);

    mPayAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        // On losing focus, a valid amount is rewritten through the currency format; invalid text
        // stays as typed.
        if (!hasFocus) {
          String amountStr = mPayAmountEdit.getText().toString();
          if (mPayValidAmountCriteria.isValid(amountStr)) {
            mPayAmountEdit.setText(StringUtils.getCurrencyFormat().format(new BigDecimal(amountStr)));
          }
        }
      }
    });

    mPayChip = payLayout.findViewById(R.id.composer_pay_chip_container);
    // Keeps the chip out of focus traversal so that it does not take focus from the amount and
    // reason inputs.
    mPayChip.setFocusable(false);

    mPayChipImage = (SimpleDraweeView) mPayChip.findViewById(R.id.avatarImageView);
    mPayChipText = (TextView) mPayChip.findViewById(R.id.nameText);
    mPayChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Callbacks callbacks = getCallbacks();
        if (callbacks != null) {
          List<User> channelUsers = callbacks.getChannelUsers();
          // The chip opens the picker only when there is more than one member; with exactly one,
          // setupPayChipInit has already picked that member.
          if (channelUsers != null && channelUsers.size() > 1) {
            showSelectUserDialogFragmentForPaySelect();
          }
        }
      }
    });

    mPayReasonEdit.setOnEditorActionListener(new OnEditorEnterActionListener(new Action0() {
      @Override public void call() {
        doSendPayment();
      }
    }));

    // Runs last, so the chip shows either a payee or the hint from the start.
    setupPayChipInit();
  }

  private boolean isItValidToPay() {
    // Checked again at send time, because the button's look reflects only the amount.
    return mPaySelectedUser != null && mPayValidAmountCriteria.isValid(mPayAmountEdit.getText());
  }

  /**
   * Resolves the payee and then draws the chip. If there is one channel member, that member is
   * picked first; a restored uuid then takes precedence. For example, with one member A and a
   * restored uuid of B, the result is whatever the lookup returns for B, not A.
   */
  public void setupPayChipInit() {
    Callbacks callbacks = getCallbacks();
    if (callbacks != null) {
      List<User> channelUsers = callbacks.getChannelUsers();
      if (channelUsers != null) {
        if (channelUsers.size() == 1) {
          mPaySelectedUser = channelUsers.get(0);
        }

        if (restoredPaySelectedUserUuid != null) {
          mPaySelectedUser = CollectionUtils.findFirstWhere(channelUsers, new Func1<User, Boolean>() {
            @Override public Boolean call(User user) {
              return restoredPaySelectedUserUuid.equals(user.getUuid());
            }
          });
        }

        if (mPaySelectedUser != null) {
          mPayChipText.setText(UserUtils.singleNameForUser(mPaySelectedUser));
          AvatarUtils.applyAvatar(mPayChipImage, mPaySelectedUser);
        } else {
          // With no payee, the chip shows the hint text and clears its avatar image.
          mPayChipText.setText(R.string.composer_pay_chip_hint);
          mPayChipImage.setImageURI(null);
        }
      }
    }
  }

  /**
   * The event is dropped silently when there is no host or the host gives no analytics instance.
   */
  private void gaEvent(GaEvent event) {
    Callbacks callbacks = getCallbacks();
    if (callbacks != null) {
      GoogleAnalytics.ForActivity googleAnalytics = callbacks.ga_();
      if (googleAnalytics != null) {
        googleAnalytics.sendEvent(event);
      }
    }
  }

  @Override public void onComposerPollOptionSelected() {
    gaEvent(GaEvent.ui.button_press.l("compose_polls"));
    mMessageText.setVisibility(View.GONE);
    // Child 5 is the poll panel.
    mComposerInputsAnimator.setDisplayedChild(5);
    mPollText.requestFocus();
    showKeyboardIfTextFocused();
  }

  private Callbacks getCallbacks() {
    // Looked up on every call rather than cached, so each caller handles a null result.
    return FragmentUtils.findTargetInstance(this, Callbacks.class);
  }

  private ComposerBarActions getActions() {
    Callbacks callbacks = getCallbacks();
    return callbacks == null ? null : callbacks.getComposerBarActions();
  }

  /**
   * Host contract, resolved through FragmentUtils.findTargetInstance, that supplies channel users,
   * send actions, location-sharing state and analytics.
   */
  public interface Callbacks {
    void onComposerBarFocusGet();

    List<User> getChannelUsers();

    ComposerBarActions getComposerBarActions();

    void onOMWTimerFinished();

    boolean isSharingLocationOn();

    GoogleAnalytics.ForActivity ga_();
  }

  /**
   * Sends throttled typing events while the user edits, and switches its button's active look
   * according to a criteria that can be swapped.
   */
  private class ChatInputTextWatcher implements TextWatcher {
    /**
     * Time of the last typing event in milliseconds; 0 means none has been sent yet.
     */
    long startTime = 0;
    private View relatedButton = null;
    /**
     * Defaults to ChatActivity.NonEmptyCriteria; the payment watcher replaces it with
     * PositiveAmountCriteria.
     */
    private ChatActivity.InputCriteria criteriaActive = new ChatActivity.NonEmptyCriteria();

    public ChatInputTextWatcher(View button) {
      this.relatedButton = button;
    }

    public void setButtonShouldBeActiveCriteria(ChatActivity.InputCriteria criteriaActive) {
      this.criteriaActive = criteriaActive;
    }

    @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      long now = System.currentTimeMillis();
      // Sends at most one typing event per 3000 ms window, and startTime moves only when an event
      // is sent. For example, edits at 1000, 2500 and 4100 ms send events at 1000 and 4100, since
      // 4100 minus 1000 is 3100.
      if (startTime == 0 || now - startTime >= 3000) {
        startTime = now;

        ComposerBarActions actions = getActions();
        if (actions != null) {
          actions.doSendTypingEvent();
        }
      }
    }

    @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      // Do nothing
    }

    @Override public void afterTextChanged(Editable editable) {
      // Re-evaluates the whole text after each edit, so pasting and deleting both update the
      // button.
      setButtonActiveAspect(relatedButton, this.criteriaActive.isValid(editable));
    }
  }
}
