/*
 * Counts down once per second, writing the remaining time into a weakly held TextView through the
 * composer_location_time_live string. When done, it writes "-" and notifies the optional
 * Callbacks.
 */
package com.brateria.ui.compose;

import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.widget.TextView;

import im.dasher.R;

import java.lang.ref.WeakReference;

public class HMMSSTextViewCountDownTimer extends CountDownTimer {

    public interface Callbacks {
        void onTimerFinished();
    }

    /**
     * Weak so a running timer does not keep a detached view alive.
     */
    private WeakReference<TextView> mTextViewRef;
    private WeakReference<Callbacks> mCallbacksRef;

    public HMMSSTextViewCountDownTimer(long millisInFuture, TextView destinationTextView,
       Callbacks callbacks) {
        this(millisInFuture, destinationTextView);
        mCallbacksRef = new WeakReference<Callbacks>(callbacks);
    }

    /**
     * When the timer is built this way, mCallbacksRef stays null, which onFinish checks.
     */
    public HMMSSTextViewCountDownTimer(long millisInFuture, TextView destinationTextView) {
        super(millisInFuture, 1000);
        mTextViewRef = new WeakReference<TextView>(destinationTextView);
    }

    @Override
    public void onFinish() {
        TextView view = mTextViewRef.get();
        if (view != null) {
            view.setText("-");
        }

        if (mCallbacksRef != null) {
            Callbacks callback = mCallbacksRef.get();
            if (callback != null) callback.onTimerFinished();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        TextView view = mTextViewRef.get();
        if (view != null) {
            // Seconds are truncated: 3,725,000 ms gives 3725 s, formatted as 1:02:05, and 59,999
            // ms gives 59 s, shown as 00:59.
            view.setText(view.getResources().getString(R.string.composer_location_time_live,
                            DateUtils.formatElapsedTime(millisUntilFinished / 1000)));
        }
    }
}
