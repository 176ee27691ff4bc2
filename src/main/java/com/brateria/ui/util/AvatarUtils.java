/*
 * Fills Fresco drawee views with user avatars. An initials drawable in the avatar color serves as
 * placeholder, and an image request is added when the avatar has a URL, resized through the image
 * proxy. applyAvatar starts fresh. replaceAvatar uses the URL stored in the view's tag by the
 * previous call as a low-res request, so the old image can show while the new one loads. Colors
 * come from a hash of the user's name, used to index a resource color array.
 */
package com.brateria.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brateria.model.User;
import com.brateria.model.flow.AvatarImage;
import com.brateria.model.flow.impl.AvatarImageImpl;
import com.brateria.model.flow.impl.ImageAvatarImageImpl;
import com.brateria.util.StringUtils;
import com.brateria.util.img.ImageProxyUtils;

import im.dasher.R;

public class AvatarUtils {

    public static void applyAvatar(SimpleDraweeView avatarView, User user) {
        applyAvatar(avatarView, user, 0);
    }

    public static void applyAvatar(SimpleDraweeView avatarView, User user, int sizePx) {
        applyAvatar(avatarView, toAvatarImage(user, avatarView.getContext()), sizePx);
    }

    public static void applyAvatar(SimpleDraweeView avatarView, AvatarImage avatar) {
        applyAvatar(avatarView, avatar, 0);
    }

    public static void applyAvatar(SimpleDraweeView avatarView, AvatarImage avatar, int sizePx) {
        Context context = avatarView.getContext();
        InitialsDrawable initialsDrawable = initialsDrawable(avatar);
        // The URL is null for avatars without an image; imageRequest then returns null and only
        // the initials placeholder shows.
        String url = avatarUrl(context, avatar, sizePx);

        avatarView.getHierarchy().setPlaceholderImage(initialsDrawable);

        avatarView.setController(Fresco.newDraweeControllerBuilder()
                                       .setImageRequest(imageRequest(toUri(url)))
                                       .build());

        // Remembered on the view so a later replaceAvatar can use it as the low-res image.
        avatarView.setTag(R.id.avatarView_url, url);
    }

    public static void replaceAvatar(SimpleDraweeView avatarView, User user, int sizePx) {
        replaceAvatar(avatarView, toAvatarImage(user, avatarView.getContext()), sizePx);
    }

    public static void replaceAvatar(SimpleDraweeView avatarView, User user) {
        replaceAvatar(avatarView, toAvatarImage(user, avatarView.getContext()));
    }

    public static void replaceAvatar(SimpleDraweeView avatarView, AvatarImage avatar) {
        replaceAvatar(avatarView, avatar, 0);
    }

    public static void replaceAvatar(SimpleDraweeView avatarView, AvatarImage avatar, int sizePx) {
        Context context = avatarView.getContext();
        InitialsDrawable initialsDrawable = initialsDrawable(avatar);
        String url = avatarUrl(context, avatar, sizePx);
        // The URL from the previous apply or replace call; it is null if none was stored, which
        // gives no low-res request.
        String lowUrl = (String) avatarView.getTag(R.id.avatarView_url);

        avatarView.getHierarchy().setPlaceholderImage(initialsDrawable);

        avatarView.setController(Fresco.newDraweeControllerBuilder()
                                       .setLowResImageRequest(imageRequest(toUri(lowUrl)))
                                       .setImageRequest(imageRequest(url != null ? toUri(url) : failUri()))
                                       .setOldController(avatarView.getController())
                                       .build());

        avatarView.setTag(R.id.avatarView_url, url);
    }

    private static String avatarUrl(Context context, AvatarImage avatar, int sizePx) {
        final String url;
        if (avatar instanceof AvatarImage.Image) {
            String src = ((AvatarImage.Image) avatar).url();
            // A size of zero or less falls back to the dimension resource, and the same value is
            // used for both width and height.
            if (sizePx <= 0) {
                sizePx = defaultAvatarSizePx(context);
            }
            url = ImageProxyUtils.getSrcForResizeIfProxy(src, context, sizePx, sizePx);
        } else {
            url = null;
        }
        return url;
    }

    private static InitialsDrawable initialsDrawable(AvatarImage avatar) {
        return new InitialsDrawable(avatar.initials(), avatar.color());
    }

    public static AvatarImage toAvatarImage(User user, Context context) {
        int color = getColor(user.getName(), context);
        String initials = genInitials(user);
        String imageUrl = user.getImageUrl();
        // A null or empty image URL gives an initials-only avatar; any other value gives an image
        // avatar.
        return StringUtils.isEmpty(imageUrl) ? new AvatarImageImpl(color, initials) : new ImageAvatarImageImpl(color, initials, imageUrl);
    }

    public static SimpleDraweeView applyRoundAsCircle(SimpleDraweeView avatar) {
        RoundingParams roundingParams = avatar.getHierarchy().getRoundingParams();
        if (roundingParams != null) {
            // Reusing existing rounding params keeps their other settings and only turns on circle
            // rounding.
            roundingParams.setRoundAsCircle(true);
            avatar.getHierarchy().setRoundingParams(roundingParams);
        } else {
            avatar.getHierarchy().setRoundingParams(new RoundingParams().setRoundAsCircle(true));
        }
        return avatar;
    }

    private static Uri toUri(String url) {
        return url != null ? Uri.parse(url) : null;
    }

    private static Uri failUri() {
        return Uri.parse("file:///.null");
    }

    private static ImageRequest imageRequest(Uri uri) {
        return uri == null ? null : ImageRequestBuilder.newBuilderWithSource(uri)
                .setImageType(ImageRequest.ImageType.SMALL)
                .build();
    }

    public static String genInitials(User user) {
        return UserNameUtils.toInitials(user.getFirstName(), user.getLastName());
    }

    public static String genInitials(String fullName) {
        // Splits on single spaces and keeps only the first two parts, so "Ann Marie Lee" gives
        // "Ann" and "Marie". A blank name passes null for both.
        String[] names = StringUtils.isBlank(fullName) ? null : fullName.split(" ");
        String first = null;
        String last = null;
        if (names != null && names.length > 0) {
            first = names[0];
            if (names.length > 1) {
                last = names[1];
            }
        }
        return UserNameUtils.toInitials(first, last);
    }

    public static int getColor(String name, Context context) {
        final int color;
        if (StringUtils.isEmpty(name)) {
            color = chooseAvatarColor(0, context);
        } else {
            int hash = 0;
            for (int i = 0, len = name.length(); i < len; i++) {
                // hash = hash*31 + char, with int overflow wrapping. For "ab": 0 becomes 97, then
                // 97*31+98 = 3105.
                hash = name.charAt(i) + (hash << 5) - hash;
            }
            color = chooseAvatarColor(hash, context);
        }
        return color;
    }

    private static int defaultAvatarSizePx(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.contact_in_chat_image);
    }

    private static int chooseAvatarColor(int hash, Context context) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.avatar_colors);
        try {
            // The index is the absolute hash modulo the array length; for hash 3105 and 8 colors,
            // the index is 1. A missing color entry yields opaque black.
            int color = colors.getColor(Math.abs(hash) % colors.length(), 0xFF000000);
            return color;
        } finally {
            // Recycling in finally releases the TypedArray even if reading the color throws.
            colors.recycle();
        }
    }
}
