/*
 * Wraps an activity's support ActionBar. It fixes the home-as-up setting once at construction and
 * forwards title, subtitle and background changes to the wrapped bar.
 */
package com.brateria.widget;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.brateria.ui.util.ActivityCompat;

public class DasherActionBar {

    private ActionBar mActionBar;

    /**
     * The ActivityCompat is passed on as the AppCompatActivity parameter, so it must be an
     * AppCompatActivity subtype; the bar comes from its getSupportActionBar.
     */
    public static DasherActionBar getDasherActionBar(ActivityCompat activity, boolean showHomeAsUp) {
        return new DasherActionBar(activity.getSupportActionBar(), activity, showHomeAsUp);
    }

    private DasherActionBar(ActionBar actionBar, AppCompatActivity activity, boolean showHomeAsUp) {
        mActionBar = actionBar;
        // The up arrow and the home button are always switched together, both following
        // showHomeAsUp.
        if (showHomeAsUp) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        } else {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
        }
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public CharSequence getTitle() {
        return mActionBar.getTitle();
    }

    public void setTitle(int resId) {
        mActionBar.setTitle(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        mActionBar.setSubtitle(subtitle);
    }

    /**
     * Gives access to the wrapped bar for settings this class does not forward.
     */
    public ActionBar getOriginalActionBar() {
        return mActionBar;
    }

    public void setBackgroundColor(int color) {
        // Replaces any background with a solid ColorDrawable of the given ARGB color.
        mActionBar.setBackgroundDrawable(new ColorDrawable(color));
    }

}
