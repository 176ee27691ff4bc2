/*
 * Puts SupportMapFragment's map view inside a SupportMapFragmentTouchableWrapper so touches are
 * timed. The hosting activity must implement the wrapper's listener, because the wrapper is built
 * from getActivity().
 */
package com.brateria.ui.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class SupportMapTellsUserInteractionFragment extends SupportMapFragment {
	public View mOriginalContentView;
	public SupportMapFragmentTouchableWrapper mTouchView;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
	    mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
	    mTouchView = new SupportMapFragmentTouchableWrapper(getActivity());
	    mTouchView.addView(mOriginalContentView);
	    return mTouchView;
	}

	@Override
	public View getView() {
	    // Returns the inner map view rather than the wrapper that onCreateView returned.
	    return mOriginalContentView;
	}
}
