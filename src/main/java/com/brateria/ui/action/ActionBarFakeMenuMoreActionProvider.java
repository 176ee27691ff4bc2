/*
 * Supplies an action-bar view inflated from action_bar_menu_more whose inner button forwards
 * clicks to a listener registered through setActionBarFakeMenuListener. The listener is held
 * weakly and read only at click time, so it can be set before or after the view is created.
 */
package com.brateria.ui.action;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.dasher.R;

import java.lang.ref.WeakReference;

public class ActionBarFakeMenuMoreActionProvider extends ActionProvider {

    public interface ActionBarFakeMenuListener {
        void actionBarFakeMenuButtonOnClick();
    }

    private ViewGroup mView;
    /**
     * Weak, so the provider never keeps the listener alive; once the listener is collected, or if
     * it was never set, clicks do nothing.
     */
    private WeakReference<ActionBarFakeMenuListener> mMenuListenerRef;

    public ActionBarFakeMenuMoreActionProvider(Context context) {
        super(context);
    }

    public void setActionBarFakeMenuListener(ActionBarFakeMenuListener menuListener) {
        mMenuListenerRef = new WeakReference<ActionBarFakeMenuListener>(menuListener);
    }

    @Override public View onCreateActionView() {
        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        mView = (ViewGroup) inflater.inflate(R.layout.action_bar_menu_more, null);
        mView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ActionBarFakeMenuListener listener =
                        mMenuListenerRef != null ? mMenuListenerRef.get() : null;
                if (listener != null) {
                    listener.actionBarFakeMenuButtonOnClick();
                }
            }
        });
        return mView;
    }
}
