package com.brateria.render;

import android.content.ActivityNotFoundException;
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
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No installed app handles the URI, so the tap does nothing.
		}
	}
}
