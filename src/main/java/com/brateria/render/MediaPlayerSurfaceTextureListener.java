/*
 * Binds a MediaPlayer's video output to a TextureView. When the view's texture becomes available
 * it is wrapped in a Surface and handed to the player; when the texture is destroyed the Surface
 * is detached and released.
 */
package com.brateria.render;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

import com.brateria.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class MediaPlayerSurfaceTextureListener
    implements TextureView.SurfaceTextureListener {
  MediaPlayer mp;
  Surface surface;

  String url;
  RemoteControlImpl rc;

  MediaPlayerSurfaceTextureListener(MediaPlayer mp, String sourceUrl, RemoteControlImpl rc) {
    this.mp = mp;
    // Used only in log lines: strips the fixed host prefix and trailing file name, so a source
    // ending in /media/X/giphy.mp4 logs as X.
    this.url = sourceUrl
        .replaceAll("^http://media\\.giphy\\.com/media/", "")
        .replaceAll("/giphy\\.mp4$", "");
    this.rc = rc;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    Log.d("gif.video", "surface.available '" + url + "'");
    surface = new Surface(surfaceTexture);
    mp.setSurface(surface);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    Log.d("gif.video", "surface.destroy '" + url + "'");
    // The player is detached before release so it stops drawing into the Surface; returning true
    // lets TextureView release the SurfaceTexture.
    mp.setSurface(null);
    surface.release();
    return true;
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    Log.d("gif.video", "surface.sizechanged " + width + "x" + height + " '" + url + "'");
  }
  @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
