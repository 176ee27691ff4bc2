/*
 * Drives the omw row of the composer by switching a ViewAnimator between three children: 0 on
 * construction, 1 with the start button, and 2 with the stop button and a live-for countdown.
 * toggleComposerOmwOption picks the child and starts or cancels the HMMSSTextViewCountDownTimer,
 * whose finish is relayed to the caller's Callbacks. Both buttons share one click listener that
 * decides what was pressed from the displayed child.
 */
package com.brateria.ui.compose;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;

public class ComposerBarOmw implements HMMSSTextViewCountDownTimer.Callbacks {

    public interface Callbacks {
        void onStartClicked();
        void onStopClicked();
        void onTimerFinished();
    }

    /**
     * Weakly held; if the caller keeps no strong reference, clicks and timer finishes are dropped
     * silently.
     */
    private WeakReference<Callbacks> callbacksRef;

    private ViewAnimator mComposerInputsAnimator;
    private TextView mComposerOmwLiveFor;
    private Button mComposerOmwStart;
    private Button mComposerOmwStop;
    private CountDownTimer mComposerOmwLiveForTimer;

    public ComposerBarOmw(View rootView, Callbacks callbacks) {
        callbacksRef = new WeakReference<>(callbacks);
        mComposerInputsAnimator = (ViewAnimator) rootView.findViewById(R.id.composer_inputs_layout);
        mComposerOmwStart = (Button) rootView.findViewById(R.id.composer_omw_start);
        mComposerOmwStop = (Button) rootView.findViewById(R.id.composer_omw_stop);

        OmwClickListener listener = new OmwClickListener();
        mComposerOmwStart.setOnClickListener(listener);
        mComposerOmwStop.setOnClickListener(listener);
        ViewUtils.setAlpha(rootView.findViewById(R.id.composer_omw_wait), 50f);

        mComposerOmwLiveFor = (TextView) rootView.findViewById(R.id.composer_omw_live_for);

        toggleComposerOmwOption(null, null);
    }

    /**
     * Cancels any running countdown before replacing it, so only one timer at a time writes to
     * mComposerOmwLiveFor; liveFor is the countdown length in milliseconds.
     */
    public void resetOmwTimer(long liveFor) {
        if (mComposerOmwLiveForTimer != null) {
            mComposerOmwLiveForTimer.cancel();
        }

        mComposerOmwLiveForTimer = new HMMSSTextViewCountDownTimer(liveFor,
                mComposerOmwLiveFor, this);
        mComposerOmwLiveForTimer.start();
    }

    @Override
    public void onTimerFinished() {
        if (callbacksRef != null) {
            Callbacks callback = callbacksRef.get();
            if (callback != null)
                callback.onTimerFinished();
        }
    }

    /**
     * null shows child 0; true shows child 2 and restarts the timer when untilTime is given; false
     * shows child 1 and drops the timer so a stale countdown cannot fire onTimerFinished.
     */
    public void toggleComposerOmwOption(Boolean enabled, Long untilTime) {
        if (enabled == null) {
            mComposerInputsAnimator.setDisplayedChild(0);
        } else if (enabled) {
            mComposerInputsAnimator.setDisplayedChild(2);
            if (untilTime != null) {
                resetOmwTimer(untilTime);
            }
        } else {
            mComposerInputsAnimator.setDisplayedChild(1);
            if (mComposerOmwLiveForTimer != null) {
                mComposerOmwLiveForTimer.cancel();
                mComposerOmwLiveForTimer = null;
            }
        }
    }

    private class OmwClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Child 0 has no case, so clicks while it is shown are ignored.
            switch (mComposerInputsAnimator.getDisplayedChild()) {
                // Start button
                case 1:
                    Callbacks callback1 = callbacksRef.get();
                    if (callback1 != null)
                        callback1.onStartClicked();
                    break;

                // Stop button
                case 2:
                    Callbacks callback2 = callbacksRef.get();
                    if (callback2 != null)
                        callback2.onStopClicked();
                    break;
            }
        }
    }
}
