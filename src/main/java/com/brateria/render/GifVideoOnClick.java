/*
 * Tapping a GIF or video opens its post in a full-screen activity, using the intent
 * FullScreenPostActivity builds from the view's context.
 */
package com.brateria.render;

import android.content.Context;
import android.view.View;

import com.brateria.model.Post;
import com.brateria.ui.FullScreenPostActivity;

class GifVideoOnClick implements View.OnClickListener {

	private final Post post;

	GifVideoOnClick(Post post) {
		this.post = post;
	}

	@Override
	public void onClick(View view) {
		Context context = view.getContext();
		context.startActivity(FullScreenPostActivity.imageFullscreenIntent(context, post));
	}
}
