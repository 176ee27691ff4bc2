/*
 * A dialog showing one user's avatar, full name and username, with one action button. For the
 * signed-in user the button edits their own profile; for another user it opens a one-on-one chat
 * in a group chat and is hidden otherwise. onCreateDialog builds the views, wires the avatar zoom
 * toggle and the button, and defers sizing the dialog until the name layout has been laid out.
 * Actions and dismissal go to the host through Callbacks, and mAutoDismiss decides whether an
 * action closes the dialog. createAndShowDialog performs the required setup calls before show.
 */
package com.brateria.ui.util;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.DasherApplication;
import com.brateria.model.Subscription;
import com.brateria.model.User;
import com.brateria.util.Log;
import com.brateria.util.StringUtils;

import im.dasher.R;

import rx.functions.Action1;

/**
 * Profile dialog for one user. setUser, setUserSelfUuid and setCallbacks must be called before the
 * dialog is created. None of them is read from fragment arguments, so a dialog that the system
 * recreates (after a rotation or a process restore) closes instead of showing.
 */
public class ProfileDialogFragment extends DialogFragment {

    /**
     * TAG labels log lines, and GA_SCREEN_VIEW is the analytics screen name sent each time the
     * dialog is created.
     */
    private final static String TAG = "ProfileDialogFragment";
    private final static String GA_SCREEN_VIEW = "UserProfile";

    /**
     * View references assigned in onCreateDialog, and null before it runs.
     */
    private View mDialogRootView;
    private SimpleDraweeView mAvatarView;
    private View mNameLayout;
    private TextView mFullnameTxt;
    private TextView mUsernameTxt;
    private Button mActionButton;

    /**
     * Strategy for the single button. setupButtonChanges configures it once at creation, and
     * doAction runs on each click. createButtonAction picks the implementation.
     */
    private interface ButtonAction {
        void setupButtonChanges();
        void doAction();
    }

    /**
     * Chosen for another user outside a group chat. The button is hidden, and
     * resizeDialogBasedOnNameAndButton subtracts the button's space from the dialog height.
     */
    private class NoButtonAction implements ButtonAction {
        @Override
        public void setupButtonChanges() {
            mActionButton.setVisibility(View.GONE);
            mDialogRootView.getLayoutParams();
        }

        @Override
        public void doAction() {
            // Nothing to do here
        }
    }

    /**
     * Chosen when the shown user is the signed-in user.
     */
    private class EditProfileButtonAction implements ButtonAction {
        @Override
        public void setupButtonChanges() {
            mActionButton.setText(R.string.user_profile_dialog_edit_profile_button);
        }

        @Override
        public void doAction() {
            if (mCallbacks == null) {
                Log.e(TAG, "No callback configured!");
                return;
            }
            mCallbacks.profileDialogActionEditSelfProfile();
            if (mAutoDismiss) {
                dismiss();
            }
        }
    }

    private class SendMessageButtonAction implements ButtonAction {
        @Override
        public void setupButtonChanges() {
            mActionButton.setText(R.string.user_profile_dialog_send_message_button);
        }

        /**
         * Disables the button while the one-on-one subscription lookup runs, so repeated taps do
         * not start more lookups. The button is re-enabled on error, or after success when the
         * dialog stays open. A null subscription or channel hands a null channel uuid to
         * profileDialogActionChatTo.
         */
        @Override
        public void doAction() {
            if (mCallbacks == null) {
                Log.e(TAG, "No callback configured!");
                return;
            }
            mActionButton.setEnabled(false);
            mActionButton.setClickable(false);
            ((DasherApplication) getActivity().getApplication()).deps()
                    .subscriptionManager().findOneOnOneSubscriptionByUser(mUser.getUuid())
                    .subscribe(new Action1<Subscription>() {
                        @Override
                        public void call(Subscription channel) {
                            String channelUuid = channel == null || channel.getChannel() == null ? null :
                                    channel.getChannel().getUuid();
                            mCallbacks.profileDialogActionChatTo(mUser, channelUuid);
                            if (mAutoDismiss) {
                                dismiss();
                            }
                            else {
                                mActionButton.setEnabled(true);
                                mActionButton.setClickable(true);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e(TAG, "Subscription lookup failed", throwable);
                            mActionButton.setEnabled(true);
                            mActionButton.setClickable(true);
                        }
                    });
        }
    }

    /**
     * Toggles the avatar between its big and small pixel sizes read from dimension resources.
     */
    private class AvatarOnClickListener implements View.OnClickListener {
        private final int bigTopMargin;
        private final int bigSize;
        private final int smallTopMargin;
        private final int smallSize;

        public AvatarOnClickListener(int bigTopMargin, int bigSize, int smallTopMargin, int smallSize) {
            this.bigTopMargin = bigTopMargin;
            this.bigSize = bigSize;
            this.smallTopMargin = smallTopMargin;
            this.smallSize = smallSize;
        }

        @Override
        public void onClick(View view) {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAvatarView.getLayoutParams();
            // mAvatarZoomedOut is true while the avatar is big. Growing the avatar fades the name
            // out, and shrinking it fades the name back in.
            if (!mAvatarZoomedOut) {
                // Zoom out
                resizeAvatar(params, bigTopMargin, bigSize, false);
                mAvatarZoomedOut = true;
            }
            else {
                // Zoom in
                resizeAvatar(params, smallTopMargin, smallSize, true);
                mAvatarZoomedOut = false;
            }
        }
    }

    /**
     * mUser must be set before creation, or onCreate closes the dialog. mAutoDismiss defaults to
     * true, so actions close the dialog unless setAutoDismiss(false) is called.
     */
    private User mUser;
    private String mUserSelfUuid;
    private boolean mAvatarZoomedOut = false;
    private boolean mAutoDismiss = true;

    /**
     * Must be set before creation when the shown user is not the signed-in user, because
     * createButtonAction then queries it.
     */
    private Callbacks mCallbacks;

    /**
     * Set the user whose profile is shown
     *
     * @param user User to show
     */
    public void setUser(User user) {
        mUser = user;
    }

    /**
     * Set the uuid of self user
     *
     * @param userSelfUuid Uuid of self user
     */
    public void setUserSelfUuid(String userSelfUuid) {
        mUserSelfUuid = userSelfUuid;
    }

    /**
     * Set whether the dialog dismisses itself after an action
     *
     * @param autoDismiss Whether to auto-dismiss the dialog after the action
     */
    public void setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
    }

    /**
     * Configure all callbacks available from ProfileDialogFragment
     *
     * @param callbacks All callbacks to implement ProfileDialogFragment's functionality
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a user, the fragment stops acting as a dialog and dismisses itself, so
        // onCreateDialog never dereferences a null mUser.
        if (mUser == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Needs mUser and mUserSelfUuid to be non-null; both are read below without checks.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AppCompatDialog diag = new AppCompatDialog(activity, R.style.AppCompatDialogNoTitleStyle);
        diag.setContentView(R.layout.dialog_profile);

        mDialogRootView = diag.findViewById(R.id.diag_profile_root);

        // Pixel sizes for both avatar states, shared by the click toggle and the initial resize.
        final int avatarBigMarginTop = getResources().getDimensionPixelSize(R.dimen.dialog_profile_avatar_big_margin_top);
        final int avatarBigSize = getResources().getDimensionPixelSize(R.dimen.dialog_profile_avatar_big_size);
        final int avatarSmallMarginTop = getResources().getDimensionPixelSize(R.dimen.dialog_profile_avatar_small_margin_top);
        final int avatarSmallSize = getResources().getDimensionPixelSize(R.dimen.dialog_profile_avatar_small_size);

        mAvatarView = (SimpleDraweeView) diag.findViewById(R.id.diag_profile_avatar);
        AvatarUtils.applyAvatar(mAvatarView, mUser);
        AvatarUtils.replaceAvatar(mAvatarView, mUser, avatarBigSize);
        mAvatarView.setOnClickListener(new AvatarOnClickListener(avatarBigMarginTop, avatarBigSize, avatarSmallMarginTop, avatarSmallSize));

        mNameLayout = diag.findViewById(R.id.diag_profile_name_layout);
        mFullnameTxt = (TextView) diag.findViewById(R.id.diag_profile_name_fullname);
        mUsernameTxt = (TextView) diag.findViewById(R.id.diag_profile_name_username);
        // Each name line is shown only when non-blank, and is hidden otherwise.
        if (!StringUtils.isBlank(mUser.getName())) {
            // Note that the name is nullable
            mFullnameTxt.setVisibility(View.VISIBLE);
            mFullnameTxt.setText(mUser.getName());
        }
        else {
            mFullnameTxt.setVisibility(View.GONE);
        }
        if (!StringUtils.isBlank(mUser.getUsername())) {
            // Note that the username is nullable
            mUsernameTxt.setVisibility(View.VISIBLE);
            mUsernameTxt.setText(UserUtils.displayUsername(mUser, activity));
        }
        else {
            mUsernameTxt.setVisibility(View.GONE);
        }

        mActionButton = (Button) diag.findViewById(R.id.diag_profile_button);
        // Must run after mActionButton is assigned, because setupButtonChanges writes to it. It
        // must also run before resizeDialogBasedOnNameAndButton, which checks the chosen type.
        mButtonAction = createButtonAction(mUserSelfUuid, mUser);
        mButtonAction.setupButtonChanges();
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonAction.doAction();
            }
        });

        // Posting waits until the dialog's views are attached. The listener then fires after a
        // layout pass, so mNameLayout.getHeight() reflects the shown or hidden name lines when the
        // dialog is resized.
        mNameLayout.post(new Runnable() {
            @Override
            public void run() {
                // In case the user's full name is empty, we need to change the dialog size
                setupGlobalLayoutListenerOnNameLayout();
            }
        });

        // Start with zoomed in
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAvatarView.getLayoutParams();
        // Animates from the layout's declared margin and size to the small state, fading the name
        // in from alpha 0 on API 11 and above.
        resizeAvatar(params, avatarSmallMarginTop, avatarSmallSize, true);
        mAvatarZoomedOut = false;

        sendGaScreenView();

        return diag;
    }

    /**
     * One-shot listener: on its first layout callback it removes itself, then resizes once. The
     * removal method differs before API 16.
     */
    private void setupGlobalLayoutListenerOnNameLayout() {
        if(mNameLayout.getViewTreeObserver().isAlive()) {
            mNameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mNameLayout.getViewTreeObserver().isAlive()) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            mNameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else {
                            //noinspection deprecation
                            mNameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }

                    resizeDialogBasedOnNameAndButton();
                }
            });
        }
    }

    /**
     * The height is the larger of two values: the text-free height plus the measured name height,
     * and the minimum dialog height. Both values drop by the button space when the button is
     * hidden. For example, with a text-free height of 200px, a name of 60px, a minimum of 240px
     * and a hidden 48px button, the height is max(212, 192) = 212px.
     */
    private void resizeDialogBasedOnNameAndButton() {
        // Resize dialog
        final ViewGroup.LayoutParams layoutParams = mDialogRootView.getLayoutParams();
        final Resources resources = getResources();
        int buttonHeight = 0;
        if (mButtonAction instanceof NoButtonAction) {
            buttonHeight = resources.getDimensionPixelSize(R.dimen.dialog_profile_button_space_height);
        }
        layoutParams.height = Math.max(resources.getDimensionPixelSize(R.dimen.dialog_profile_height_wo_txt) + mNameLayout.getHeight() - buttonHeight,
                resources.getDimensionPixelSize(R.dimen.dialog_profile_height) - buttonHeight);
    }

    /**
     * Assigned once per onCreateDialog. It is read by the button's click listener and by the
     * resize step.
     */
    private ButtonAction mButtonAction;

    /**
     * The signed-in user gets edit. Another user gets send-message only when the host reports a
     * group chat as true; false or null hides the button.
     */
    private ButtonAction createButtonAction(String selfUserUuid, User user) {
        ButtonAction ba;
        if (selfUserUuid.equals(user.getUuid())) {
            ba = new EditProfileButtonAction();
        }
        else {
            Boolean isGroupChat = mCallbacks.profileDialogIsGroupChat();
            if (isGroupChat != null && isGroupChat) {
                ba = new SendMessageButtonAction();
            }
            else {
                ba = new NoButtonAction();
            }
        }
        return ba;
    }

    private void sendGaScreenView() {
        DasherApplication.app(getActivity()).ga().sendScreenView(GA_SCREEN_VIEW);
    }

    /**
     * Resize the avatar and animate all changes. Will animate even hiding/showing of
     * mNameLayout.
     *
     * @param params LayoutParam describing the current layout settings of mAvatarView
     * @param topMargin New topMargin
     * @param size New width/height of mAvatarView
     * @param showName Whether mNameLayout will be shown or not
     */
    private void resizeAvatar(RelativeLayout.LayoutParams params, int topMargin, int size, Boolean showName) {
        // Animates on API 11 and above, where ValueAnimator exists. Older versions jump straight
        // to the final values.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            resizeAvatarAnimated(params, topMargin, size, 150, showName);
        }
        else {
            // No animation: fixate the new values
            params.topMargin = topMargin;
            params.width = size;
            params.height = size;
            mAvatarView.setLayoutParams(params);

            // Hide or show the name, no animation
            if (showName != null) {
                if (showName) {
                    mNameLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mNameLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @TargetApi(11)
    private void resizeAvatarAnimated(RelativeLayout.LayoutParams params, int topMargin, int size, long duration, Boolean showName) {
        // Tension 1 lets the size overshoot its target slightly before settling. The margin
        // animator keeps the default interpolator.
        final OvershootInterpolator oi = new OvershootInterpolator(1.f);

        // Both animators start from the current params. Each update re-reads the live layout
        // params, so the margin and size updates do not overwrite each other with stale copies.
        final ValueAnimator marginTopAnimator = ValueAnimator.ofInt(params.topMargin, topMargin);
        marginTopAnimator.setDuration(duration);
        marginTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams par =
                        (RelativeLayout.LayoutParams) mAvatarView.getLayoutParams();
                par.topMargin = (int) valueAnimator.getAnimatedValue();
                //noinspection ResourceType
                mAvatarView.setLayoutParams(par);
            }
        });
        final ValueAnimator sizeAnimator = ValueAnimator.ofInt(params.width, size);
        sizeAnimator.setDuration(duration);
        sizeAnimator.setInterpolator(oi);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams par =
                        (RelativeLayout.LayoutParams) mAvatarView.getLayoutParams();
                par.width = (int) valueAnimator.getAnimatedValue();
                par.height = (int) valueAnimator.getAnimatedValue();
                //noinspection ResourceType
                mAvatarView.setLayoutParams(par);
            }
        });

        ValueAnimator alphaAnimator = null;
        // Only alpha changes here, not visibility, so a faded-out name keeps its space in the
        // layout. No duration is set, so this animator runs with ValueAnimator's default length
        // rather than 150ms.
        if (showName != null) {
            if (showName) {
                alphaAnimator = ValueAnimator.ofFloat(0.f, 1.f);
            }
            else {
                alphaAnimator = ValueAnimator.ofFloat(1.f, 0.f);
            }
            alphaAnimator.setInterpolator(oi);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    mNameLayout.setAlpha((float) valueAnimator.getAnimatedValue());
                }
            });
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        if (alphaAnimator != null) {
            animatorSet.playTogether(marginTopAnimator, sizeAnimator, alphaAnimator);
        }
        else {
            animatorSet.playTogether(marginTopAnimator, sizeAnimator);
        }
        animatorSet.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal is forwarded only when callbacks were set. A dialog closed in onCreate for
        // lack of a user still reports it if callbacks exist.
        if (mCallbacks != null) {
            mCallbacks.profileDialogOnDismiss(dialog);
        }
    }

    /**
     * Host hooks for dismissal, the two button actions and the group-chat query that chooses the
     * button.
     */
    public interface Callbacks {
        void profileDialogOnDismiss(DialogInterface dialog);
        void profileDialogActionEditSelfProfile();
        void profileDialogActionChatTo(User user, String channelUuid);

        /**
         * Whether the visible dialog is currently part of a group chat or not
         *
         * @return True if part of a groupchat, False if not, Null if unknown
         */
        Boolean profileDialogIsGroupChat();
    }

    /**
     * Every setter runs before show, because the dialog is built later, when the fragment manager
     * commits. onCreate and onCreateDialog read these fields at that point.
     */
    public static void createAndShowDialog(final User user, final String userSelfUuid,
                                           final Callbacks profileDialogCallbacks, final FragmentManager fragmentManager) {
        final ProfileDialogFragment profileDialogFragment = new ProfileDialogFragment();
        profileDialogFragment.setUser(user);
        profileDialogFragment.setUserSelfUuid(userSelfUuid);
        profileDialogFragment.setCallbacks(profileDialogCallbacks);
        profileDialogFragment.show(fragmentManager, "ProfileDialogFragment");
    }

}
