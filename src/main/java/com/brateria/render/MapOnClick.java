/*
 * Tapping a map post passes it to the chat screen's location-sharing flow. In any other context
 * the tap does nothing.
 */
package com.brateria.render;

import android.view.View;

import com.brateria.model.Post;
import com.brateria.ui.ChatActivity;

class MapOnClick implements View.OnClickListener {

	private final Post post;

	MapOnClick(Post post) {
		this.post = post;
	}

	@Override
	public void onClick(View view) {
		if (view.getContext() instanceof ChatActivity) {
			((ChatActivity)view.getContext()).doSharingLocationActivity(post);
		}
	}
}
