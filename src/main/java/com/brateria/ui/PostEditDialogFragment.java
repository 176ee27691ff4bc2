/*
 * Shows a dialog for editing or deleting a post. The builder methods store the body and uuid in
 * the fragment arguments, and onCreateDialog inflates the layout, converts the body to native
 * emoji and wires the save, cancel and delete buttons plus the keyboard Done action. Save turns
 * the text back into the stored emoji form and reports it, with the uuid, to the hosting activity
 * if it implements Callbacks. Delete reports only the uuid. Both dismiss methods hide the soft
 * keyboard first, using the window token captured when the dialog was shown.
 */
package com.brateria.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brateria.util.FragmentUtils;
import com.brateria.util.emoji.EmojiUtils;

import im.dasher.R;

/**
 * Dialog fragment for post editing.
 */
public class PostEditDialogFragment extends DialogFragment {

    /**
     * Argument keys; keeping the values in the arguments bundle lets them survive fragment
     * recreation.
     */
    private static final String ARG_BODY = "body";
    private static final String ARG_UUID = "uuid";

    private InputMethodManager imm;
    /**
     * Window token of the edit field, set in onShow; while it is null, hideSoftInput does nothing.
     */
    private IBinder token;
    private EditText editText;

    public PostEditDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Returns this so calls chain, as in new
     * PostEditDialogFragment().withPostBody(b).withPostUuid(u).
     */
    public PostEditDialogFragment withPostBody(String body) {
        FragmentUtils.requireArguments(this).putString(ARG_BODY, body);
        return this;
    }

    public PostEditDialogFragment withPostUuid(String uuid) {
        FragmentUtils.requireArguments(this).putString(ARG_UUID, uuid);
        return this;
    }

    /**
     * Yields null when no arguments were ever set.
     */
    private String getPostBody() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_BODY);
    }

    private String getPostUuid() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_UUID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached activity, so it is fetched here rather than at construction.
        imm = (InputMethodManager) getActivity().getSystemService(FragmentActivity.INPUT_METHOD_SERVICE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialogfragment_postedit, null);

        editText = (EditText) view.findViewById(R.id.editText_body);
        // setSingleLine(true) resets max lines to 1 and turns on horizontal scrolling, so the next
        // three calls must follow it; together they wrap long text over many lines while Enter
        // still sends the Done action.
        editText.setSingleLine(true);
        editText.setMinLines(1);
        editText.setMaxLines(Integer.MAX_VALUE);
        editText.setHorizontallyScrolling(false);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(onEditorAction);

        String body = EmojiUtils.ecsToNative(getPostBody());
        editText.setText(body);
        // Places the cursor after the last character of the loaded body.
        editText.setSelection(body.length());

        ((Button) view.findViewById(R.id.button_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        ((Button) view.findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without notifying the activity.
                PostEditDialogFragment.this.dismissAllowingStateLoss();
            }
        });

        ((ImageButton) view.findViewById(R.id.imageButton_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDelete();
            }
        });

        AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setView(view)
                        .setTitle(R.string.post_edit_dialog_title)
                        .create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The token is read here because the field's window only exists once the dialog is
                // showing.
                token = editText.getWindowToken();
            }
        });

        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs after onCreateDialog, so editText and getDialog() are already set; returning null
        // keeps the AlertDialog's own view, and the soft input mode opens the keyboard with the
        // dialog.
        editText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return null;
    }

    private final TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

            // Done saves exactly like the Save button; returning true consumes the action.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                onClickSave();

                return true;
            }

            return false;
        }
    };

    /**
     * If the host does not implement Callbacks, the edit is dropped but the dialog still closes.
     */
    public void onClickSave() {
        FragmentActivity activity = getActivity();
        if (activity instanceof Callbacks) {
            Callbacks listener = (Callbacks) activity;
            String newBody = EmojiUtils.unicodeToEcs(editText.getText().toString());
            listener.onPostEditSave(getPostUuid(), newBody);
        }
        dismissAllowingStateLoss();
    }

    public void onClickDelete() {
        FragmentActivity activity = getActivity();
        if (activity instanceof Callbacks) {
            ((Callbacks)activity).onPostEditDelete(getPostUuid());
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        // The keyboard is hidden before super dismisses, while the token's window still exists.
        hideSoftInput();
        super.dismissAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        hideSoftInput();
        super.dismiss();
    }

    private void hideSoftInput() {
        if(token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * Implemented by the host activity to receive save and delete requests.
     */
    public interface Callbacks {
        void onPostEditSave(String uuid, String newBody);
        void onPostEditDelete(String uuid);
    }
}
