/*
 * Offers each touch event to a list of touch delegates in order and stops at the first one that
 * handles it. The empty Rect passed to super is never consulted, because onTouchEvent is
 * overridden.
 */
package com.brateria.ui.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import com.brateria.util.CollectionUtils;

import java.util.List;

public class AggregateTouchDelegate extends TouchDelegate {
    public final List<TouchDelegate> tds;

    public AggregateTouchDelegate(View delegateView, TouchDelegate... tds) {
        super(new Rect(), delegateView);
        this.tds = CollectionUtils.newArrayList(tds);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        for (TouchDelegate td : tds) {
            if (td.onTouchEvent(event)) return true;
        }
        return false;
    }
}
