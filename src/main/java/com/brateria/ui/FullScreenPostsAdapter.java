/*
 * Supplies full-screen pages of posts to a ViewPager. Each page is built by an ImageType chosen
 * per post: either a zoomable still image or a video/GIF view, keyed by the post's uuid.
 * instantiateItem returns that uuid as the page key and stores the view in viewsByTag.
 * isViewFromObject and destroyItem later find pages through the same key. setPrimaryItem uses the
 * map to pause the page losing focus and play the one gaining it, through a remote control
 * attached to the page root. setPosts must be called before the pager asks for pages; until then
 * the count is zero.
 */
package com.brateria.ui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.Space;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.gson.JsonObject;
import com.brateria.model.Post;
import com.brateria.model.tmpl.ImageTag;
import com.brateria.render.PostGifVideoRender;
import com.brateria.render.PostImageRender;
import com.brateria.render.PostRender;
import com.brateria.util.StringUtils;
import com.brateria.util.ViewUtils;
import com.brateria.view.imgzoom.CustomZoomableController;
import com.brateria.view.imgzoom.ZoomableDraweeView;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NOTE: make sure to call {@link #setPosts(java.util.List)} after creating an adapter
 * or won't work properly
 */
public class FullScreenPostsAdapter extends PagerAdapter {

    /**
     * Posts shown, one page each; null until setPosts, and the list given there is held directly
     * rather than copied.
     */
    private List<Post> mPosts;
    /**
     * Click listener handed to every page: set on the zoomable image for NORMAL pages and on the
     * page root for VIDEO pages.
     */
    private View.OnClickListener onClick;

    /**
     * Live pages keyed by the object instantiateItem returned, which is the post uuid set as the
     * view's default tag; entries are removed in destroyItem.
     */
    private Map<Object, View> viewsByTag = new HashMap<>();
    /**
     * Page that is currently primary, or null; kept so the next setPrimaryItem call can pause it.
     */
    private View primary = null;

    public FullScreenPostsAdapter(Context context, View.OnClickListener onClick) {
        this.onClick = onClick;
    }

     @Override
    public int getCount() {
         return mPosts != null ? mPosts.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the post uuid held in the view's plain tag; the keyed tag set in
        // instantiateItem is stored separately and does not replace it.
        return object.equals(view.getTag());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Throws if setPosts was never called, because mPosts is then null.
        final Post post = mPosts.get(position);
        ImageType type = ImageType.forPost(container.getContext(), post);
        View view = type.createItem(container, post, onClick);
        // Stored under its own id so it does not overwrite the uuid in the default tag.
        view.setTag(R.id.tag_fullscreen_type, type);
        final Object tag = view.getTag();
        viewsByTag.put(tag, view);
        container.addView(view);
        // Returns the uuid rather than the view, so every later call from the pager must go
        // through viewsByTag to reach the view.
        return tag;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = viewsByTag.remove(object);
        final ImageType type = (ImageType) view.getTag(R.id.tag_fullscreen_type);
        container.removeView(view);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        // Passing true pauses the old primary page; passing false below starts playback on the new
        // one.
        if (primary != null) {
            setAnimating(primary, true);
        }

        // looked up by tag, not by position
        primary = viewsByTag.get(object);

        if (primary != null) {
            setAnimating(primary, false);
        }
    }

    /**
     * Does nothing when the page root has no remote control attached; in the code here only VIDEO
     * pages attach one.
     */
    private void setAnimating(View view, boolean animating) {
        PostRender.RemoteControl remoteControl = PostRender.getRemoteControl(view);
        if (remoteControl != null) {
            if (animating) {
                remoteControl.pause();
            } else {
                remoteControl.play();
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every item as gone makes the pager destroy and rebuild all pages after
        // notifyDataSetChanged, so a replaced posts list is always redrawn.
        return POSITION_NONE;
    }

    /**
     * Does not notify the pager; callers replacing the list after the pager is attached must call
     * notifyDataSetChanged themselves.
     */
    public void setPosts(List<Post> posts) {
        mPosts = posts;
    }

    /**
     * Page builders per kind of post; forPost checks them from the last declared to the first, so
     * VIDEO wins over NORMAL whenever it applies.
     */
    private static enum ImageType {
        NORMAL {

            @Override
            public View createItem(ViewGroup container, Post post, View.OnClickListener onClick) {
                final Context context = container.getContext();
                final View item = LayoutInflater.from(context).inflate(
                        R.layout.fullscreen_image_pager_item, container, false);

                final ViewGroup interior = (ViewGroup) item.findViewById(R.id.image_container);
                final ImageView placeholder = (ImageView) item.findViewById(R.id.placeholder);

                // mutate() gives this placeholder its own drawable state, so the alpha of 50 out
                // of 255 does not dim the same drawable used elsewhere.
                final Drawable drawable = ViewUtils.getDrawable(context.getResources(), R.drawable.placeholder_camera).mutate();
                drawable.setAlpha(50);
                placeholder.setImageDrawable(drawable);

                final ZoomableDraweeView view = new ZoomableDraweeView(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setHierarchy(new GenericDraweeHierarchyBuilder(container.getResources())
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_START)
                                .build()

                );
                // Fresco shows the first of the post's image requests that is available; the
                // listener hides the placeholder once the final image is set.
                view.setController(
                    Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(PostImageRender.imageRequests(post))
                        .setAutoPlayAnimations(true)
                        .setOldController(view.getController())
                        .setControllerListener(new HideViewControllerListener(placeholder))
                        .build()
                );
                view.setZoomableController(new CustomZoomableController(context));

                view.setOnClickListener(onClick);

                interior.addView(view);

                // This uuid tag becomes the page key returned by instantiateItem.
                item.setTag(post.getUuid());
                return item;
            }

            @Override
            public boolean supports(Context context, Post post) {
                return true;
            }

        },
        VIDEO {
            @Override
            public View createItem(ViewGroup container, Post post, View.OnClickListener onClick) {
                final Context context = container.getContext();
                final ImageTag imageTag = PostRender.imageTagFirst(post);

                final LinearLayout layoutInterior = new LinearLayout(context);
                // Two weight-1 zero-size spaces, one before and one after the video, take equal
                // shares of any leftover width.
                layoutInterior.addView(new Space(context), new LinearLayout.LayoutParams(0, 0, 1));

                final FrameLayout view = PostGifVideoRender.newGifImageView(imageTag, context, post);
                // The video view's remote control is copied onto the page root, because
                // setPrimaryItem looks it up on the root view that viewsByTag holds.
                PostRender.setRemoteControl(layoutInterior, PostRender.getRemoteControl(view));

                layoutInterior.setOrientation(LinearLayout.HORIZONTAL);
                final LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                childParams.gravity = Gravity.CENTER;
                layoutInterior.addView(view, childParams);

                layoutInterior.addView(new Space(context), new LinearLayout.LayoutParams(0, 0, 1));
                layoutInterior.setOnClickListener(onClick);
                layoutInterior.setTag(post.getUuid());
                return layoutInterior;
            }

            @Override
            public boolean supports(Context context, Post post) {
                JsonObject postContext = post.getContext();
                // A post counts as video when its first image tag's video expression gives a
                // non-empty string for the post context, and the device passes
                // PostGifVideoRender.isSupported.
                boolean isVideo = !StringUtils.isEmpty(PostRender.imageTagFirst(post).video.eval(postContext));
                return  isVideo && PostGifVideoRender.isSupported(context);
            }
        };

        public abstract View createItem(ViewGroup container, Post post,
                                         View.OnClickListener onClick);

        public abstract boolean supports(Context context, Post post);

        public static ImageType forPost(Context context, Post post) {
            final ImageType[] values = ImageType.values();
            // Iterates in reverse declaration order; NORMAL.supports returns true, so the loop
            // ends on NORMAL at the latest.
            for (int i = values.length - 1; i >= 0; i--) {
                final ImageType type = values[i];
                if (type.supports(context, post)) {
                    return type;
                }
            }
            // NORMAL always supported!
            return NORMAL;
        }
    }

    /**
     * Hides a view once Fresco sets the final image; the weak reference keeps the listener from
     * holding the page alive after it is removed.
     */
    private static class HideViewControllerListener extends BaseControllerListener<ImageInfo> {

        private WeakReference<View> viewToHideRef;

        /**
         * @param viewToHide view to hide once the final image is set
         */
        public HideViewControllerListener(View viewToHide) {
            this.viewToHideRef = new WeakReference<>(viewToHide);
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo,
                                    Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);
            // The view may already have been collected when the image arrives; in that case
            // nothing is done.
            final View viewToHide = viewToHideRef.get();
            if (viewToHide != null) {
                viewToHide.setVisibility(View.GONE);
            }
        }

    }
}
