/*
 * Shows a help dialog with three list choices: open the tutorial in EduActivity, email support
 * through an app chooser, or create a chat channel with the users whose UUIDs come from a
 * string-array resource and open ChatActivity on it. The chat choice relies on a
 * SubscriptionManager, which must be supplied through setSubscriptionManager before that item is
 * picked. The channel arrives asynchronously, and each result callback acts only if the activity
 * can still be reached through a weak reference.
 */
package com.brateria.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.brateria.data.SubscriptionManager;
import com.brateria.model.Channel;
import com.brateria.model.Subscription;
import com.brateria.model.UsersInvite;
import com.brateria.util.ApplicationUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import rx.functions.Action1;

public class FeedbackAndQuestionsDialogFragment extends DialogFragment {

    /**
     * Null until setSubscriptionManager is called; startFoundersChat uses it without a null check.
     */
    public SubscriptionManager mSubscriptionManager = null;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        // No action is needed here, because the AlertDialog dismisses itself when a button is
        // pressed.
        builder.setNegativeButton(R.string.help_dialog_cancel_button, new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setTitle(R.string.help_dialog_title);
        // The which value indexes help_dialog__choices, so the array order must stay: 0 tutorial,
        // 1 email, 2 founders chat. Any other index does nothing.
        builder.setItems(R.array.help_dialog__choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    FeedbackAndQuestionsDialogFragment.this.launchEdu();
                } else if (which == 1) {
                    FeedbackAndQuestionsDialogFragment.this.sendEmailFeedback();
                } else if (which == 2) {
                    FeedbackAndQuestionsDialogFragment.this.startFoundersChat();
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.mSubscriptionManager = subscriptionManager;
    }


    private void launchEdu() {
        Intent eduIntent = new Intent(getActivity(), EduActivity.class);
        // Passes EduActivity's own EXTRA_DISABLE_WELCOME flag as true.
        eduIntent.putExtra(EduActivity.EXTRA_DISABLE_WELCOME, true);
        getActivity().startActivity(eduIntent);
    }

    private void startFoundersChat() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null) {

            // The reference is read right away for the synchronous setup; the subscription
            // callbacks read it again later.
            final WeakReference<FragmentActivity> activityRef = new WeakReference<>(fragmentActivity);

            FragmentActivity activity = activityRef.get(); // get a still-alive activity reference

            if (activity != null) {

                String[] uuids = activity.getResources().getStringArray(R.array.founders_uuids);

                final UsersInvite usersInvite = new UsersInvite();
                // Every UUID in the resource becomes a member of the invite.
                usersInvite.setUserUuids(Arrays.asList(uuids));
                mSubscriptionManager
                        .channelCreate(usersInvite)
                        .subscribe(new Action1<Subscription>() {
                            @Override
                            public void call(Subscription subscription) {
                                // If the activity has been collected by the time the channel
                                // arrives, the result is silently dropped.
                                FragmentActivity activity = activityRef.get(); // get a still-alive activity reference

                                if (activity != null) {
                                    final Channel channel = subscription.getChannel();

                                    Intent intent = new Intent(activity, ChatActivity.class);
                                    // Channel data is passed under literal keys, so ChatActivity
                                    // must read the same strings.
                                    intent.putExtra("channel_uuid", channel.getUuid());
                                    intent.putExtra("channel_name", channel.getName());
                                    activity.startActivity(intent);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A failure is only shown as a toast, and only while the activity
                                // is still reachable.
                                FragmentActivity activity = activityRef.get(); // get a still-alive activity reference
                                if (activity != null) {
                                    Toast.makeText(activity, R.string.help_dialog_founder_chat_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        }
    }

    private void sendEmailFeedback() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    activity.getString(R.string.help_dialog_support_email_to)
            });
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.help_dialog_support_email_subject));
            // The body resource is a format template that receives the agent string from
            // ApplicationUtils.dasherAgent.
            intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.help_dialog_support_email_body), ApplicationUtils.dasherAgent(activity)));
            // The chooser is given an empty title.
            startActivity(Intent.createChooser(intent, ""));
        }
    }
}
