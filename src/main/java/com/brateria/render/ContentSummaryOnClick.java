package com.brateria.render;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the given URI with an external viewer.
 */
class ContentSummaryOnClick implements View.OnClickListener {

	private final Uri uri;

	ContentSummaryOnClick(Uri uri) {
		this.uri = uri;
	}

	@Override
	public void onClick(View view) {
		Context context = view.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// If no installed app handles the URI, this throws ActivityNotFoundException, which is not
		// caught here.
		context.startActivity(intent);
	}
}
