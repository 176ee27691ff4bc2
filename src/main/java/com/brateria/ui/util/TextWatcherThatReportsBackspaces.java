/*
 * Detects backspace presses in an EditText, including presses when the visible text is already
 * empty. It keeps a one-space prefix at the start of the text. Deleting that prefix shows up as a
 * deletion in onTextChanged, which is reported to the listener. afterTextChanged then puts the
 * prefix back. mDummyPrefixAppendingInProgress marks an insertion in progress, so the text changes
 * caused by the insertion itself are not met with another insertion. The caller must attach this
 * watcher to the same EditText it was built with.
 */
package com.brateria.ui.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.brateria.util.Log;

import java.lang.ref.WeakReference;

public class TextWatcherThatReportsBackspaces implements TextWatcher {
  /**
   * setTextCursorToSafePosition hard-codes 1 as the position after the prefix, so it assumes this
   * length stays 1.
   */
  private static final int DUMMY_SEARCH_BOX_PREFIX_LEN =
      " ".length();
  private static final String DUMMY_SEARCH_BOX_PREFIX =
      " ";
  private boolean mDummyPrefixAppendingInProgress =
      false;
  private EditText mEditTextToWatch =
      null;
  /**
   * Held weakly, so the watcher does not keep the listener alive; once it is collected, backspaces
   * are dropped silently.
   */
  private WeakReference<OnBackspaceKeyListener> mOnBackspaceKeyListenerRef =
      null;

  public TextWatcherThatReportsBackspaces(EditText editText,
                                          OnBackspaceKeyListener backspaceKeyListener) {
    mEditTextToWatch = editText;

    mOnBackspaceKeyListenerRef = new WeakReference<>(backspaceKeyListener);

    insertDummyPrefixOnSearchText();
    // Clears the flag that the insertion set, so the first later edit that loses the prefix
    // triggers a fresh insertion instead of being taken as the end of this one.
    clearDummyPrefixBeingAddedEvent();
    setTextCursorToSafePosition();
  }

  public interface OnBackspaceKeyListener {
    public void onBackspaceKey();
  }

  @Override
  public void beforeTextChanged(
      CharSequence s,
      int start,
      int count,
      int after) {

    Log.d(
        "TextWatcher",
        "beforeTextChanged: s:[" +
            s +
            "]" +
            " start:" +
            start +
            " count:" +
            count +
            " after:" +
            after);

  }

  @Override
  public void onTextChanged(
      CharSequence s,
      int start,
      int before,
      int count) {

    Log.d(
        "TextWatcher",
        "onTextChanged: s:[" +
            s +
            "]" +
            " start:" +
            start +
            " count:" +
            count +
            " before:" +
            before);

    // text was deleted
    boolean deletionEvent =
        before > count;

    if (deletionEvent) {
      Log.e("TextWatcher", "delete!!");
    }

    if (deletionEvent) {
      delete();
    }
  }

  @Override
  public void afterTextChanged(
      Editable editable) {

    Log.d(
        "TextWatcher",
        "afterTextChanged: [" + editable + "][" + mEditTextToWatch.getText() + "]");

    // If the prefix was deleted and no insertion is in progress, it is reinserted. If it is
    // missing during an insertion, the flag is only cleared, so the watcher does not loop. If it
    // is present, any pending insertion is over, so the flag is cleared and the cursor is kept off
    // position 0.
    if (!isDummyPrefixPresentOnSearchText(editable)) {
      Log.d("TextWatcher", "                : NOT isDummyPrefixPresentOnSearchText");

      if (!isAddingDummyPrefix()) {
        Log.d("TextWatcher", "                      : NOT isAddingDummyPrefix");

        // When the watcher is attached, the insertion changes the text again and calls back into
        // this method while the flag is set. That nested call finds the prefix and clears the
        // flag.
        insertDummyPrefixOnSearchText();
      }
      else {
        Log.d("TextWatcher", "                      : isAddingDummyPrefix - clearing..");

        clearDummyPrefixBeingAddedEvent();
        setTextCursorToSafePosition();
      }
    }
    else {
      Log.d("TextWatcher", "                : isDummyPrefixPresentOnSearchText - clearing..");

      clearDummyPrefixBeingAddedEvent();
      setTextCursorToSafePosition();
    }
  }

  private void delete() {
    Log.d("BACKSPACE_DETECT", "BACKSPACE DETECTED!");

    OnBackspaceKeyListener listener =
        mOnBackspaceKeyListenerRef.get();

    if (listener != null) {
      listener.onBackspaceKey();
    }
  }

  private void clearDummyPrefixBeingAddedEvent() {
    mDummyPrefixAppendingInProgress =
        false;
  }

  private boolean isAddingDummyPrefix() {
    return mDummyPrefixAppendingInProgress;
  }

  private void setTextCursorToSafePosition() {
    int cursorIndex =
        mEditTextToWatch.getSelectionStart();

    int textLength =
        mEditTextToWatch.length();

    // if the search text is not empty and the current cursor position is at the beginning then position the cursor
    // to just after the dummy text prefix
    if (cursorIndex == 0 && textLength > 0) {
      // Moves the cursor past the prefix so typed characters land after it rather than before it.
      mEditTextToWatch.setSelection(1);
    }
  }

  private boolean insertDummyPrefixOnSearchText() {
    boolean insertedDummyPrefix =
        false;

    Editable editableText =
        mEditTextToWatch.getText();

    if (!isAddingDummyPrefix()) {
      insertedDummyPrefix = true;

      mDummyPrefixAppendingInProgress = true;

      // Editable.replace edits the text in place, and setText then applies the result to the view.
      mEditTextToWatch.setText(editableText.replace(
          0,
          0,
          DUMMY_SEARCH_BOX_PREFIX));
    }

    return insertedDummyPrefix;
  }

  private boolean isDummyPrefixPresentOnSearchText(CharSequence searchText) {

    // Gives false for "" and for "x", and true for " x". Checking the length first keeps
    // subSequence from going out of range on empty text.
    boolean isDummyPrefixPresentOnSearchText =
        searchText.length() != 0 && DUMMY_SEARCH_BOX_PREFIX.equals(searchText
            .subSequence(0, DUMMY_SEARCH_BOX_PREFIX_LEN)
            .toString());

    return isDummyPrefixPresentOnSearchText;
  }

}
