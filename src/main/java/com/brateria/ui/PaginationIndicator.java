/*
 * Footer view for chat pagination that shows at most one of its loading, offline and loaded child
 * views, according to a State. The factory inflates the layout without attaching it, so the caller
 * must add getRootView() itself, and the indicator starts in NONE.
 */
package com.brateria.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.dasher.R;

class PaginationIndicator {
	public enum State {
		NONE, LOADING, OFFLINE, LOADED
	}

	private final View rootView;
	private final View loadingView;
	private final View offlineView;
	private final View loadedView;

	public static PaginationIndicator newInstance( Context fromContext, ViewGroup parent ) {
		final LayoutInflater layoutInflater = LayoutInflater.from( fromContext );
		View rootView = layoutInflater.inflate( R.layout.activity_chat_pagination_item, parent, false );
		PaginationIndicator indicator = new PaginationIndicator(
				rootView,
				rootView.findViewById( R.id.chat_paginationItem_progressBar_loading ),
				rootView.findViewById( R.id.chat_paginationItem_textView_offline ),
				rootView.findViewById( R.id.chat_paginationItem_textView_done )
		);
		indicator.setState( State.NONE );
		return indicator;
	}

	private PaginationIndicator( View rootView, View loadingView, View offlineView, View loadedView ) {
		this.rootView = rootView;
		this.loadingView = loadingView;
		this.offlineView = offlineView;
		this.loadedView = loadedView;
	}

	public View getRootView() {
		return rootView;
	}

	public void setState( State state ) {
		loadedView.setVisibility( vis( State.LOADED, state ) );
		offlineView.setVisibility( vis( State.OFFLINE, state ) );
		loadingView.setVisibility( vis( State.LOADING, state ) );
	}

	private static int vis( State on, State state ) {
		// NONE hides all three views with GONE. Any other state shows its own view and makes the
		// rest INVISIBLE so they keep their space; for example, LOADING shows the progress bar
		// while the offline and done texts stay invisible.
		return state == State.NONE ? View.GONE : ( state == on ? View.VISIBLE : View.INVISIBLE );
	}
}
