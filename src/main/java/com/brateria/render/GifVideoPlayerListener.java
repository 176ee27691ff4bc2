/*
 * Listens to a MediaPlayer that plays a GIF as video. It hides the placeholder once frames appear
 * and flags the shared remote control when playback fails.
 */
package com.brateria.render;

import android.media.MediaPlayer;
import android.view.View;

import com.brateria.util.Log;

class GifVideoPlayerListener implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	RemoteControlImpl remoteControl;
	String url;
	View placeholderView;

	GifVideoPlayerListener(String url, View placeholderView, RemoteControlImpl remoteControl) {
		this.url = url;
		this.placeholderView = placeholderView;
		this.remoteControl = remoteControl;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		boolean handled;
		switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				Log.d("gif.video", "render.start '" + url + "'");
				// The placeholder stays in the layout as INVISIBLE rather than GONE, so it keeps
				// its space.
				if (placeholderView != null)
					placeholderView.setVisibility(View.INVISIBLE);
				handled = true;
				break;
			default:
				Log.d("gif.video", "info(" + what + ", " + extra + ") '" + url + "'");
				// Returning false reports other info codes as unhandled.
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.w("gif.video", "error(" + what + ", " + extra + ") '" + url + "'");
		// Returning false makes the MediaPlayer also call its completion listener after the error.
		remoteControl.crashed = true;
		return false;
	}
}
