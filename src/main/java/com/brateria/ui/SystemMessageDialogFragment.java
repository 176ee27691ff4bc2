/*
 * Shows a SystemMessage as an alert dialog whose buttons run actions taken from the message.
 * setSystemMessage stores the message as JSON in the fragment arguments, and onCreateDialog reads
 * it back, mapping buttons to the negative, neutral and positive slots and remembering each
 * button's action. onStart then replaces the buttons' click handling so a press runs
 * executeAction. That either dismisses the message through the system message manager, exits the
 * activity, or opens the action as a URL. setSystemMessage must be called before the dialog is
 * created.
 */
package com.brateria.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brateria.DasherApplication;
import com.brateria.model.SystemMessage;
import com.brateria.model.SystemMessageButton;
import com.brateria.util.FragmentUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.StringUtils;

import java.util.List;

public class SystemMessageDialogFragment extends DialogFragment {

    private static final String EXIT_ACTION = "exit";
    private static final String TAG_MESSAGE = "systemMessage";

    public void setSystemMessage(SystemMessage systemMessage) {
        // Stored in the arguments bundle, which the framework restores when the fragment is
        // recreated, so the message outlives configuration changes.
        Bundle args = FragmentUtils.requireArguments(this);
        args.putString(TAG_MESSAGE, GsonUtils.uniqueInstance().toJson(systemMessage));
    }

    protected SystemMessage getSystemMessage() {
        // Returns null when no message was set; onCreateDialog then builds a bare dialog with no
        // title, text or buttons.
        Bundle args = getArguments();
        if (args != null) {
            String messageJson = args.getString(TAG_MESSAGE);
            if (messageJson != null) {
                return GsonUtils.uniqueInstance().fromJson(messageJson, SystemMessage.class);
            }
        }
        return null;
    }

    public interface OnExitClickedListener {
        void onExitClicked();
    }

    /**
     * Binds one button's action string to executeAction; a null or blank string there means close.
     */
    private class ActionForDialog {
        private String url;

        public ActionForDialog(String url) {
            this.url = url;
        }

        public void doAction() {
            executeAction(url);
        }
    }

    // Actions of the negative, neutral and positive buttons
    private ActionForDialog negativeButtonAction = null;
    private ActionForDialog neutralButtonAction = null;
    private ActionForDialog positiveButtonAction = null;

    /**
     * Given to the builder only so the buttons exist; the real handling is installed in onStart.
     */
    private final DialogInterface.OnClickListener onClickNoOp = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            //no-op
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        SystemMessage message = getSystemMessage();

        if (message != null) {
            if (!StringUtils.isBlank(message.getTitle())) {
                builder.setTitle(message.getTitle());
            }

            if (!StringUtils.isBlank(message.getText())) {
                builder.setMessage(message.getText());
            }

            List<SystemMessageButton> buttonList = message.getButtons();
            int nbButton = buttonList.size();
            // The first button always takes the negative slot and the last the positive; a neutral
            // slot is used only with three or more. Two buttons map indexes 0 and 1 to negative
            // and positive; three map 0, 1, 2; with five, indexes 2 and 3 get no slot.
            if (nbButton > 0) {
                SystemMessageButton negativeButton = buttonList.get(0);
                negativeButtonAction = new ActionForDialog(negativeButton.getAction());
                builder.setNegativeButton(negativeButton.getTitle(), onClickNoOp);
            }
            if (nbButton > 2) {
                SystemMessageButton neutralButton = buttonList.get(1);
                neutralButtonAction = new ActionForDialog(neutralButton.getAction());
                builder.setNeutralButton(neutralButton.getTitle(), onClickNoOp);
            }
            if (nbButton > 1) {
                SystemMessageButton positiveButton = buttonList.get(nbButton - 1);
                positiveButtonAction = new ActionForDialog(positiveButton.getAction());
                builder.setPositiveButton(positiveButton.getTitle(), onClickNoOp);
            }

            // The dialog is cancelable only if some button has a blank action, meaning close; the
            // loop stops at the first such button, so the flag ends true exactly in that case.
            boolean isAnyButtonCancelable = false;
            for (SystemMessageButton button : buttonList) {
                isAnyButtonCancelable = StringUtils.isBlank(button.getAction());
                if (isAnyButtonCancelable) {
                    break;
                }
            }
            setCancelable(isAnyButtonCancelable);

            AlertDialog alertDialog = builder.create();
            // Touches outside never dismiss it, even when setCancelable(true) was applied.
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        } else {
            return builder.create();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Once we know the dialog has been created we can set a custom onClick listener to counter-balance the default behavior
        AlertDialog dlg = (AlertDialog) getDialog();
        // Installing view listeners replaces AlertDialog's own click handling, which closes the
        // dialog on any press, so setCustomAction decides whether it closes.
        if (dlg != null) {
            setCustomAction(dlg, negativeButtonAction, DialogInterface.BUTTON_NEGATIVE);
            setCustomAction(dlg, neutralButtonAction, DialogInterface.BUTTON_NEUTRAL);
            setCustomAction(dlg, positiveButtonAction, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * A slot with no action (null) keeps the no-op listener from onCreateDialog.
     */
    private void setCustomAction(AlertDialog dlg, final ActionForDialog action, int type) {
        if (action != null) {
            dlg.getButton(type).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action.doAction();
                    // A non-cancelable dialog stays open after the action; for example, a message
                    // whose buttons all carry URLs keeps showing after a link is opened.
                    if (isCancelable()) {
                        SystemMessageDialogFragment.this.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Blank means close, the exit keyword ends the activity, and any other string is parsed as a
     * URI and opened with ACTION_VIEW.
     */
    private void executeAction(String action) {
        if (StringUtils.isBlank(action)) {
            // When an action is blank, it means "close", resulting in dismissing the system message.
            DasherApplication.app(getActivity()).deps().systemMessageManager().dismissSystemMessage(getSystemMessage());
        } else if (EXIT_ACTION.equals(action)) {
            // Close our activity
            FragmentActivity activity = getActivity();
            // Activities implementing OnExitClickedListener decide how to exit; any other activity
            // is simply finished.
            if (activity instanceof OnExitClickedListener) {
                ((OnExitClickedListener) activity).onExitClicked();
            } else {
                activity.finish();
            }
        } else {
            // Open action URL in external application
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
        }
    }
}
