package com.brateria.ui.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import rx.functions.Action0;

/**
 * Runs an action when the keyboard's send, done or go key, or a hardware Enter, is pressed.
 */
public class OnEditorEnterActionListener implements TextView.OnEditorActionListener {
    private final Action0 action;

    public OnEditorEnterActionListener(Action0 action) {
        this.action = action;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_GO:
                action.call();
                return true;
            case EditorInfo.IME_NULL:
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // The action runs on key down; the matching key up is swallowed too, so it
                    // neither inserts a newline nor fires twice.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        action.call();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
