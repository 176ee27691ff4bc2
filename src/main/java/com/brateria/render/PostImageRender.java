/*
 * Builds the still-image body of a chat post, or hands off to PostGifVideoRender when the tag has
 * a video and that renderer is supported. Image sources are ordered local file first, then remote
 * src, and Fresco shows the first that is available. The view's aspect ratio starts from the tag's
 * width and height, or 4:3, and is animated to the decoded image's real ratio once Fresco delivers
 * it. When the decoded image turns out to be animated, an AnimatableRemoteControl attached to the
 * layout lets the chat play and pause it. Undelivered posts are drawn at a reduced alpha.
 */
package com.brateria.render;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.JsonObject;
import com.brateria.data.OnPostModifiedListener;
import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.tmpl.ImageTag;
import com.brateria.ui.ChatActivity;
import com.brateria.ui.FullScreenPostActivity;
import com.brateria.ui.util.CenterPlaceholderDrawable;
import com.brateria.util.CollectionUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.util.ArrayList;

public class PostImageRender {
    private static final TaggedLog log = TaggedLog.of(PostImageRender.class);

    /**
     * Placeholder ratio used until the real image size is known, when the tag gives no usable
     * width and height.
     */
    private static final float DEFAULT_ASPECT = 4f / 3f;

    /**
     * Play and pause control for an animated image. It stays ineligible until Fresco hands over an
     * Animatable after decoding.
     */
    private static class AnimatableRemoteControl implements PostRender.RemoteControl {
        private View view;
        // `null` indicates not eligible for remote control
        private Animatable anim = null;
        private PostRender.RemoteControl.OnPlayListener playListener = null;

        AnimatableRemoteControl(View view) {
            this.view = view;
        }

        @Override
        public boolean eligible() {
            return anim != null;
        }

        @Override
        public boolean isPlaying() {
            return anim != null && anim.isRunning();
        }

        /**
         * The listener is told about play and pause even when no animatable is set, though the
         * animation itself only changes once one exists.
         */
        @Override
        public void pause() {
            if (playListener != null) playListener.onPause();
            if (anim != null) anim.stop();
        }

        @Override
        public void play() {
            if (playListener != null) playListener.onPlay();
            if (anim != null) anim.start();
        }

        /**
         * Does nothing until an animatable has been set.
         */
        @Override
        public void playPause() {
            if (anim != null) {
                if (anim.isRunning()) pause();
                else                  play();
            }
        }

        /**
         * A listener attached after the image became eligible is brought up to date at once, with
         * onEligible and then the current play state, because that event has already passed.
         */
        @Override
        public void setOnPlayListener(PostRender.RemoteControl.OnPlayListener playListener) {
            this.playListener = playListener;
            if (playListener != null && eligible()) {
                playListener.onEligible();
                if (isPlaying()) playListener.onPlay();
                else             playListener.onPause();
        }
        }

        @Override
        public View view() {
            return view;
        }

        /**
         * onEligible fires only on the change from no animatable to one. Replacing one animatable
         * with another does not notify the listener again.
         */
        void setAnimatable(Animatable anim) {
            boolean firstTimeEligible = this.anim == null && anim != null;
            this.anim = anim;
            if (firstTimeEligible && playListener != null) {
                playListener.onEligible();
                if (isPlaying()) playListener.onPlay();
                else             playListener.onPause();
            }
        }
    }

    public static SimpleDraweeView findImageInItemBodyLayout(View view) {
        return (SimpleDraweeView) view.findViewById(R.id.chatitem_view_image);
    }

    public static FrameLayout findImageLayoutInItemBodyLayout(View view) {
        return (FrameLayout) view.findViewById(R.id.chatitem_layout_image);
    }

    public static ImageRequest[] imageRequests(final Post post, final ImageTag tag) {
        return altImageRequests(imageUris(post, tag));
    }

    /**
     * Order matters, because the requests built from this list are tried first to last. For
     * example, a local "imageLocalPath" plus a remote src gives [local, remote]. Blank entries are
     * dropped, so the array may be empty.
     */
    public static String[] imageUris(final Post post, final ImageTag tag) {
        final JsonObject ctx = post.getContext();
        final String src = tag.src.eval(ctx);
        final String localSrc = getImageLocalPath(ctx);
        final ArrayList<String> uris = CollectionUtils.newArrayList();
        if (!StringUtils.isBlank(localSrc)) {
            uris.add(localSrc);
        }
        if (!StringUtils.isBlank(src)) {
            uris.add(src);
        }
        return uris.toArray(new String[uris.size()]);
    }

    /**
     * Returns null, not an empty array, when the post has no image tag.
     */
    public static ImageRequest[] imageRequests(final Post post) {
        final ImageTag tag = PostRender.imageTagFirst(post);
        return tag == null ? null : imageRequests(post, tag);
    }

    @SuppressWarnings("deprecation")
    public static View readImage(ImageTag tag, final Context context, final Post post, ViewGroup parent, final OnPostModifiedListener listener) {
        final JsonObject ctx = post.getContext();

        View view;

        // Uses the still-image path when there is no video URL or the GIF-video renderer reports
        // itself unsupported.
        if (StringUtils.isEmpty(tag.video.eval(ctx)) || !PostGifVideoRender.isSupported(context)) {
            // still images
            final String remoteSrc = tag.src.eval(ctx);
            final FrameLayout layout;
            // Reuses an image view already in the parent. In that case the surrounding layout is
            // assumed to be there too and is looked up by its own id.
            SimpleDraweeView imageView = findImageInItemBodyLayout(parent);

            if (imageView == null) {
                imageView = new SimpleDraweeView(context);
                imageView.setId(R.id.chatitem_view_image);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(lp);

                final Resources res = context.getResources();
                final Drawable placeholderDrawable =
                        new CenterPlaceholderDrawable(
                                ViewUtils.getDrawable(res, R.drawable.placeholder_camera),
                                res.getColor(R.color.placeholder_bg));

                imageView.getHierarchy().setPlaceholderImage(placeholderDrawable);
                imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

                layout = new FrameLayout(context);
                layout.setId(R.id.chatitem_layout_image);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams) lp).gravity = Gravity.START;
                layout.setLayoutParams(lp);

                layout.addView(imageView);
                // The rounded overlay is added only when the layout is first built, so a reused
                // layout does not stack overlays.
                PostRender.addRoundedRectOverlay(layout);
            } else {
                final FrameLayout foundImageLayout = findImageLayoutInItemBodyLayout(parent);
                layout = foundImageLayout;
            }

            Point wh;
            // A 640x480 tag gives a ratio of 640 / 480 ≈ 1.333, while a missing or zero dimension
            // falls back to 4:3.
            if ((wh = toWh(tag, ctx)) != null) {
                imageView.setAspectRatio(wh.x / (float) wh.y);
            } else {
                imageView.setAspectRatio(DEFAULT_ASPECT);
            }
            PostRender.adjustLayoutParamsForScaled(layout, wh);


            // read the image file path from the context (may be null)
            final String localSrc = getImageLocalPath(ctx);
            // Recomputes the requests in the same local-then-remote order as imageUris.
            final ImageRequest[] requests = altImageRequests(localSrc, remoteSrc);

            log.d("postImage '%s' src=%s localSrc=%s status=%s", post.getUuid(), remoteSrc, localSrc, post.getDeliveryStatus().name());

            // A reused view may still carry the previous post's click handler. It is cleared here
            // and set again only after this post's final image loads.
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
            if (requests.length > 0) {
                // A fresh control is attached for every render, so a recycled view never keeps the
                // previous post's animation.
                final AnimatableRemoteControl ctrl = new AnimatableRemoteControl(imageView);

                PostRender.setRemoteControl(layout, ctrl);

                final SimpleDraweeView imageViewRef = imageView;
                // Fresco tries the requests in order and shows the first one available, so a
                // cached local file is used before the remote URL.
                PipelineDraweeControllerBuilder dcBuilder = ((PipelineDraweeControllerBuilder)
                        Fresco.newDraweeControllerBuilder()
                                .setFirstAvailableImageRequests(requests)
                                //don't start playing an animated image out of the blue
                                .setAutoPlayAnimations(false));
                // Passing the view's current controller to the builder lets Fresco reuse it rather
                // than build one from scratch.
                DraweeController draweeController = dcBuilder
                        .setControllerListener(new BaseControllerListener<ImageInfo>() {

                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo,
                                                        Animatable animatable) {
                                log.d("Fresco.onFinalImg(" + id + ", " + post.getUuid() + ")");

                                setAspectRatio(imageInfo);

                                // The size is reported only when the tag gave no dimensions, so
                                // the listener learns the real size of an image that had none.
                                if (wh == null && listener != null) {
                                    listener.postImageSizeUpdate(post.getUuid(), new Point(imageInfo.getWidth(), imageInfo.getHeight()));
                                }

                                if (animatable != null) {
                                    ctrl.setAnimatable(animatable);

                                    // an animatable means the image is animated, so let the chat start playing visible animations
                                    Context hostContext = imageViewRef.getContext();
                                    if (hostContext instanceof ChatActivity) {
                                        ((ChatActivity) hostContext).playVisibleGifVideo();
                                    }
                                } else {
                                    PostRender.setRemoteControl(imageViewRef, null);
                                }

                                // Tapping opens the full-screen viewer only once a final image is
                                // shown.
                                imageViewRef.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Context context = v.getContext();
                                        context.startActivity(FullScreenPostActivity.imageFullscreenIntent(context, post));
                                    }
                                });
                            }

                            @Override
                            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                                log.d("Fresco.onInterImg(" + id + ", " + post.getUuid() + ")");

                                setAspectRatio(imageInfo);
                            }

                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                log.e("Fresco.onFail(" + id + ", " + post.getUuid() + ")", throwable);
                            }

                            @Override
                            public void onIntermediateImageFailed(String id, Throwable throwable) {
                                log.e("Fresco.onInterFail(" + id + ", " + post.getUuid() + ")", throwable);
                            }

                            private void setAspectRatio(final ImageInfo imageInfo) {
                                // For example, an 800x600 image gives 1.333. The value is used as
                                // decoded, with no check for a zero height.
                                final float aspectRatio = (float) imageInfo.getWidth() / imageInfo.getHeight();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    setAspectRatioHoneycomb(aspectRatio);
                                else
                                    imageViewRef.setAspectRatio(aspectRatio);
                            }

                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            private void setAspectRatioHoneycomb(float newAspectRatio) {
                                // Animates the "aspectRatio" property through the view's setter,
                                // so the row grows or shrinks smoothly from its placeholder ratio.
                                // Nothing is animated when the ratio is already the same.
                                float curRatio = imageViewRef.getAspectRatio();
                                if (newAspectRatio != curRatio) {
                                    ObjectAnimator anim = ObjectAnimator.ofFloat(
                                            imageViewRef,
                                            "aspectRatio",
                                            curRatio,
                                            newAspectRatio);
                                    anim.start();
                                }
                            }

                        })
                        .setOldController(imageView.getController())
                        .build();
                imageView.setController(draweeController);
            } else {
                // neither src nor localSrc exist, so set remote control as no longer eligible
                PostRender.setRemoteControl(layout, null);
                // Clears any image left from an earlier post on a reused view.
                imageView.setImageURI(null);
            }

            // set alpha to indicate post has not been delivered
            if (post.getDeliveryStatus() != PostDeliveryStatus.POST_DELIVERED) {
                final Resources res = context.getResources();
                // Reads the pending_alpha fraction resource with base 1, giving the plain fraction
                // as the alpha.
                final float value = res.getFraction(R.fraction.pending_alpha, 1, 1);
                ViewCompat.setAlpha(imageView, value);
            } else {
                // Full opacity is set explicitly because a reused view may have been dimmed for an
                // earlier pending post.
                ViewCompat.setAlpha(imageView, 1);
            }

            view = layout;
        } else {
            view = PostGifVideoRender.readGifImage(tag, context, post, parent);
        }

        return view;
    }

    /**
     * Skips null and empty URIs while keeping the order of the rest. With all entries empty the
     * result is an empty array, never null.
     */
    public static ImageRequest[] altImageRequests(String... uris) {
        ArrayList<ImageRequest> requests = CollectionUtils.newArrayList(uris.length);
        for (String uri : uris) {
            if (!StringUtils.isEmpty(uri)) {
                requests.add(ImageRequest.fromUri(Uri.parse(uri)));
            }
        }
        return requests.toArray(new ImageRequest[requests.size()]);
    }

    /**
     * Both dimensions must be present and non-zero. Otherwise null signals "size unknown" to
     * callers.
     */
    static Point toWh(final ImageTag tag, final JsonObject ctx) {
        final Integer w = tag.width.eval(ctx);
        final Integer h = tag.height.eval(ctx);
        if (w == null || w == 0 || h == null || h == 0) {
            return null;
        }
        return new Point(w, h);
    }

    private static String getImageLocalPath(JsonObject postContext) {
        return GsonUtils.propString(postContext, "imageLocalPath");
    }

    /**
     * Returns the local image path when the post context has a non-blank one, and otherwise
     * returns remoteSrc unchanged, which may be null. A post with no context falls back to
     * remoteSrc.
     */
    public static String getLocalImageFileIfAvailable(Post post, String remoteSrc) {
        String possibleImage = remoteSrc;
        JsonObject postContext = post.getContext();
        if (null != postContext) {
            String localPath = getImageLocalPath(postContext);
            if (!StringUtils.isBlank(localPath)) {
                possibleImage = localPath;
            }
        }
        return possibleImage;
    }
}
