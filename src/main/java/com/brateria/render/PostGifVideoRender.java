/*
 * Builds a looping video view that stands in for an animated GIF in a post: a FrameLayout holding
 * a texture view driven by a MediaPlayer, with an optional placeholder image stacked in the same
 * frame. newGifImageView checks device support and sizes the frame from the tag and post context,
 * then asks prepareVideoViewIceCreamSandwich for the video view. That method wires the player to
 * the texture view and hands a RemoteControlImpl back through the view's tag, which
 * newGifImageView moves onto the frame and then clears. measureVideoView turns a video size and
 * measure specs into dimensions that keep the video's aspect ratio.
 */
package com.brateria.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.brateria.model.Post;
import com.brateria.model.tmpl.ImageTag;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.Log;

import java.io.IOException;

public class PostGifVideoRender {

  /**
   * Support needs a device that is not emulated and API 14 or later; newGifImageView throws when
   * this is false, so callers must check it first.
   */
  public static boolean isSupported(Context context) {

    // Despite the name, this is true on real devices and false on emulators.
    boolean productionEmulatorBlacklisted = !ApplicationUtils.isDeviceEmulated(context);
    boolean operatingSystemVersionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    return productionEmulatorBlacklisted && operatingSystemVersionSupported;
  }

  public static View readGifImage(ImageTag gifvideoTag, final Context context, final Post post,
                                  ViewGroup parent) {

    // Click handling and the rounded overlay go on the outer frame, not on the video view; parent
    // is not used.
    FrameLayout $ = newGifImageView(gifvideoTag, context, post);
    $.setOnClickListener(new GifVideoOnClick(post));
    PostRender.addRoundedRectOverlay(($));
    return $;
  }

  public static FrameLayout newGifImageView(ImageTag gifVideoTag, final Context context, final Post post) {
    if (!isSupported(context)) throw new IllegalStateException("unsupported device");

    final JsonObject postContext = post.getContext();

    FrameLayout $ = new FrameLayout(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.START;
    $.setLayoutParams(layoutParams);

    Point size = PostImageRender.toWh(gifVideoTag, postContext);
    // Layout params are adjusted before the 300 fallback height, so that fallback only reaches the
    // placeholder ratio and the texture view's starting size.
    PostRender.adjustLayoutParamsForScaled($, size);
    if (size.y < 1) size.y = 300;
    String placeholder = gifVideoTag.placeholder.eval(postContext);
    SimpleDraweeView placeholderView = null;
    // A null placeholder means no image view; the later branches then add only the video.
    if (placeholder != null) {
      placeholderView = new SimpleDraweeView(context);
      placeholderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
      // The ratio is width over height, with 400 used as the width when none is known: width 0 and
      // height 300 give 400/300 ≈ 1.33, and 640x480 also gives 1.33.
      placeholderView.setAspectRatio(size.x < 1 ? 400.0f / size.y : (float)size.x / size.y);
      placeholderView.setImageURI(Uri.parse(placeholder));
    }

    final String video = gifVideoTag.video.eval(postContext);
    final View videoView;
    // Below API 17 the placeholder is added first, so the video draws over it, and no placeholder
    // is passed on. From API 17 the placeholder draws over the video and is handed to the player
    // listener.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      videoView = prepareVideoViewIceCreamSandwich(context, video, size, null);
      if (placeholderView != null) $.addView(placeholderView);
      $.addView(videoView);
    } else {
      videoView = prepareVideoViewIceCreamSandwich(context, video, size, placeholderView);
      $.addView(videoView);
      if (placeholderView != null) $.addView(placeholderView);
    }
    // The tag is only a handoff channel: it must be read before it is cleared, and clearing it
    // leaves the texture view without the reference.
    PostRender.setRemoteControl($, (PostRender.RemoteControl) videoView.getTag());
    videoView.setTag(null);

    return $;
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private static View prepareVideoViewIceCreamSandwich(final Context context,
                                                       final java.lang.String url,
                                                       Point size, final View placeholderView) {
    // Each view gets its own player, which lives until the view is detached from its window.
    final MediaPlayer mediaPlayer = new MediaPlayer();
    final SizedTextureView textureView = new SizedTextureView(context, size);

    final MpControllable controllable = new MpControllable(mediaPlayer);
    final RemoteControlImpl remoteControl = new RemoteControlImpl(controllable, textureView);
    textureView.setTag(remoteControl);
    textureView.setSurfaceTextureListener(new MediaPlayerSurfaceTextureListener(mediaPlayer, url, remoteControl));

    textureView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {}

      @Override
      public void onViewDetachedFromWindow(View v) {
        Log.d("gif.video", "view.detach '" + url + "'");
        // The listener removes itself, so this cleanup runs once and reattaching the same view
        // does not recreate the released player.
        textureView.removeOnAttachStateChangeListener(this);
        remoteControl.detach();
        // The player is stopped if playing, then reset, then released; a failing release is only
        // logged.
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        Log.d("gif.video", "mp.reset '" + url + "'");
        mediaPlayer.reset();
        Log.d("gif.video", "mp.reset(done) '" + url + "'");
        try {
          mediaPlayer.release();
          Log.d("gif.video", "mp.release '" + url + "'");
        } catch (IllegalStateException e) {
          Log.e("gif.video", "mp.release '" + url + "'", e);
        }
      }
    });

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        Log.d("gif.video", "prepared '" + url + "'");
        int vWidth = mp.getVideoWidth();
        int vHeight = mp.getVideoHeight();
        // Actual video dimensions replace the size from the tag only when they differ, for example
        // 400x300 from the tag against a 480x360 video, and only then is a new layout requested.
        if (textureView.wh.x != vWidth || textureView.wh.y != vHeight) {
          textureView.wh.set(vWidth, vHeight);
          textureView.requestLayout();
        }
        // Looping is done by seeking to 0 and restarting on each completion, unless the remote
        // control has been marked crashed.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            if (!remoteControl.crashed) {
              mp.seekTo(0);
              mp.start();
            }
          }
        });
        remoteControl.onPrepared();
      }
    });

    // One listener object handles both info and error callbacks.
    final GifVideoPlayerListener playerListener = new GifVideoPlayerListener(url, placeholderView, remoteControl);
    mediaPlayer.setOnInfoListener(playerListener);
    mediaPlayer.setOnErrorListener(playerListener);

    try {
      // A failed setDataSource is only logged; the view is still returned.
      mediaPlayer.setDataSource(url);
    } catch (IOException e) {
      Log.d("gif.video", "error: " + e);
    }

    return textureView;
  }

  /**
   * When either video dimension is 0 or less, the measure specs' default sizes are returned
   * unchanged.
   */
  static Point measureVideoView(Point size, int widthMeasureSpec, int heightMeasureSpec) {
    int videoWidth = size.x;
    int videoHeight = size.y;

    int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
    int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

    if (videoWidth > 0 && videoHeight > 0) {
      int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
      int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
      int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
      int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

      if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
        width = widthSpecSize;
        height = heightSpecSize;
        // adjust size based on aspect ratio
        if (videoWidth * height < width * videoHeight) {
          width = height * videoWidth / videoHeight;
        } else if (videoWidth * height > width * videoHeight) {
          height = width * videoHeight / videoWidth;
        }
      } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
        // only the width is fixed, adjust the height to match aspect ratio if possible
        width = widthSpecSize;
        // With an exact width of 1080 and a 640x480 video, the height is 810, then capped if an
        // AT_MOST height is smaller.
        height = width * videoHeight / videoWidth;
        if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
          // couldn't match aspect ratio within the constraints
          height = heightSpecSize;
        }
      } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
        // only the height is fixed, adjust the width to match aspect ratio if possible
        height = heightSpecSize;
        width = height * videoWidth / videoHeight;
        if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
          // couldn't match aspect ratio within the constraints
          width = widthSpecSize;
        }
      } else {
        // neither the width nor the height are fixed, try to use actual video size
        width = videoWidth;
        height = videoHeight;
        // The height is capped first and the width is then capped against the rescaled result;
        // integer division truncates each step.
        if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
          // too tall, decrease both width and height
          height = heightSpecSize;
          width = height * videoWidth / videoHeight;
        }
        if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
          // too wide, decrease both width and height
          width = widthSpecSize;
          height = width * videoHeight / videoWidth;
        }
      }
    }
    return new Point(width, height);
  }
}
