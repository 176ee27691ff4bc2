/*
 * Helpers for chat posts. They render and cache a post's title and summary, decide which actions
 * (favorite, delete, edit, share, call, navigate, shuffle) apply to a post for the current user,
 * and launch sharing or a delete confirmation. They also supply selector functions and comparators
 * for sorting post lists. The render methods write into the post's cache fields and set the
 * matching isXCached flag on both branches. Several checks read post.getTemplate() directly, so
 * they need a non-null template.
 */
package com.brateria.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.PostSummary;
import com.brateria.model.Template;
import com.brateria.model.User;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.util.DateUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.IntentUtils;
import com.brateria.util.MustacheUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.emoji.EmojiUtils;
import com.brateria.util.ga.GaEvent;
import com.brateria.util.ga.GoogleAnalytics;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import im.dasher.R;

import rx.functions.Action0;
import rx.functions.Func1;

public class PostsUtils {
    /**
     * Rx selector that delegates to maxTs(Post), giving the latest of a post's created, updated
     * and deleted timestamps.
     */
    public static final Func1<Post, Date> maxTs = new Func1<Post, Date>() {
        @Override
        public Date call(Post post) {
            return maxTs(post);
        }
    };

    public static final Func1<Post, String> uuid = new Func1<Post, String>() {
        @Override
        public String call(Post post) {
            return post.getUuid();
        }
    };
    /**
     * Guava selectors that feed the PostSummary comparators near the end of the class.
     */
    private static final Function<PostSummary, Date> psUpdatedAt = new Function<PostSummary, Date>() {
        @Override
        public Date apply(PostSummary input) {
            return input.getUpdatedAt();
        }
    };
    private static final Function<PostSummary, Date> psCreatedAt =
            new Function<PostSummary, Date>() {
                @Override
                public Date apply(PostSummary input) {
                    return input.getCreatedAt();
                }
            };
    private static final Function<PostSummary, String> psUuid = new Function<PostSummary, String>() {
        @Override
        public String apply(PostSummary input) {
            return input.getUuid();
        }
    };


    public static final int FAV_NO_ONE = 0;
    public static final int FAV_SOMEONE_ELSE = 1;
    public static final int FAV_AT_LEAST_MINE = 2;

    /* True if the user's uuid is among the given favorites */
    public static class FavesUsersFilter implements Func1<User, Boolean> {

        /**
         * Held by reference; each call does a linear contains lookup on this list.
         */
        private final List<String> favorites;

        public FavesUsersFilter(List<String> favorites) {
            this.favorites = favorites;
        }

        @Override
        public Boolean call(User user) {
            return favorites.contains(user.getUuid());
        }
    }

    /**
     * Renders the template's summary through Mustache against the post's JSON context, then turns
     * emoji codes into spans. A null summary still marks the cache as filled, with a null value,
     * so callers checking isSummaryCached do not render again. Needs a non-null template.
     */
    public static void renderSummary(Post post, Context ctx) {
        final Template tmpl = post.getTemplate();
        final String summary = tmpl.getSummary();
        if (summary == null) {
            post.isSummaryCached=true;
            post.summaryCached = null;
        } else {
            post.summaryCached = EmojiUtils.ecsToSpans(MustacheUtils.render(summary, post.getContext()), ctx);
            post.isSummaryCached = true;
        }
    }

    /**
     * Same flow as renderSummary, applied to the template's title and the title cache fields.
     */
    public static void renderTitle(Post post, Context ctx) {
        final Template tmpl = post.getTemplate();
        final String title = tmpl.getTitle();
        if (title == null) {
            post.isTitleCached = true;
            post.titleCached = null;
        } else {
            post.titleCached = EmojiUtils.ecsToSpans(MustacheUtils.render(title, post.getContext()), ctx);
            post.isTitleCached = true;
        }
    }

    /**
     * A PostSummary already holds plain title text, so only the emoji-to-span conversion runs,
     * with no Mustache step.
     */
    public static void renderTitle(PostSummary post, Context ctx) {
        final String title = post.getTitle();
        if (title == null) {
            post.isTitleCached = true;
            post.titleCached = null;
        } else {
            post.titleCached = EmojiUtils.ecsToSpans(title, ctx);
            post.isTitleCached = true;
        }
    }


    /**
     * Picks the greatest of the three timestamps under the DateUtils.ascNullsFirst ordering.
     */
    public static Date maxTs(Post post) {
        return DateUtils.ascNullsFirst.max(post.getCreatedAt(), post.getUpdatedAt(), post.getDeletedAt());
    }

    /**
     * Reads the "origin" string property from the post's JSON context.
     */
    public static String origin(Post post) {
        return GsonUtils.propString(post.getContext(), "origin");
    }

    /**
     * Only these two template names count as location-sharing.
     */
    public static boolean isUserLocationTemplate(String templateName) {
        return ("message_onmyway".equals(templateName) || "message_whereami".equals(templateName));
    }

    /**
     * A post without a template yields false instead of throwing.
     */
    public static boolean isUserLocationPost(Post post) {
        Template t = post.getTemplate();
        return (t != null ? isUserLocationTemplate(t.getName()) : false);
    }

    /**
     * Favoriting requires all of the following: the author's uuid differs from the fixed value,
     * the post is not deleted, and the delivery status is neither sending nor failed. Any other
     * status, including null, passes.
     */
    public static boolean canFavorite(Post post) {
        return !"AAAAAAAAAAAAAAAAAAAAAA".equals(post.getUser().getUuid()) &&
                post.getDeletedAt() == null &&
                !(PostDeliveryStatus.POST_SENDING.equals(post.getDeliveryStatus())) &&
                !(PostDeliveryStatus.POST_DELIVERY_FAILED.equals(post.getDeliveryStatus()));
    }

    /**
     * mUserUuid is the receiver of equals, so a null mUserUuid throws, while a null author uuid
     * just yields false.
     */
    public static boolean isOwnPost(Post post, String mUserUuid) {
        return mUserUuid.equals(post.getUser().getUuid());
    }

    /**
     * Picks the subject by template type. Giphy posts use the rendered title, and image and
     * on-my-way posts use fixed strings. Every other template, or a null template, leaves the
     * subject empty, and then nothing is shared.
     */
    public static void doShare(Context ctx, GoogleAnalytics.ForActivity ga, Post post) {
        String subject = "";

        if (post.getTemplate() != null) {
            if (post.getTemplate().isGiphy()) {
                subject = post.getTitle(ctx).toString();
            } else if (post.getTemplate().isImage()) {
                subject = ctx.getString(R.string.share_from_app_dialog_share_message_subject_image);
            } else if (post.getTemplate().isOnMyWay()) {
                subject = ctx.getString(R.string.share_from_app_dialog_share_message_subject_location);
            }
        }
        String teaser = post.getTeaserPath();
        // Drops one leading slash so that appending to the base URL does not produce a double
        // slash. For example, "/t/abc" becomes "t/abc".
        if (teaser != null && teaser.startsWith("/")) {
            teaser = teaser.substring(1);
        }
        if (!StringUtils.isBlank(subject) && !StringUtils.isBlank(teaser)) {
            // The analytics event is sent only when the share intent is actually started.
            ga.sendEvent(GaEvent.ui.button_press.l("share_message_initiated"));
            IntentUtils.startActionSendActivity(ctx,
                    subject,
                    Uri.parse(ServerUrlPersistence.getBaseUrl(ctx)).buildUpon().appendEncodedPath(teaser).build().toString(),
                    ctx.getString(R.string.share_from_app_dialog_title));
        }
    }

    /**
     * Also requires a non-null template whose isCanDelete flag permits deletion.
     */
    public static boolean canDelete(Post post, String mUserUuid) {
        // Only allowed for own posts
        return post.getDeletedAt() == null && post.getTemplate().isCanDelete() && isOwnPost(post, mUserUuid);
    }
    /**
     * A null template counts as a text post and is editable. Unlike canFavorite, posts still
     * sending are not excluded here, only failed ones.
     */
    public static boolean canEdit(Post post, String mUserUuid) {

        // Device supports... && Not deleted... && Not failed to send... && own post && text post
        return deviceCanEdit() && post.getDeletedAt() == null &&
                !(PostDeliveryStatus.POST_DELIVERY_FAILED.equals(post.getDeliveryStatus())) && mUserUuid.equals(post.getUser().getUuid()) &&
                (post.getTemplate() == null ||
                ("message_text".equals(post.getTemplate().getName())));
    }

    /**
     * Editing is offered only from API 14 upward.
     */
    public static boolean deviceCanEdit() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Needs a non-blank teaser path. Giphy posts additionally need an "imageUrl" in their context.
     * Needs a non-null template.
     */
    public static boolean canShare(Post post) {
        return !StringUtils.isBlank(post.getTeaserPath()) && (!"message_giphy".equals(post.getTemplate().getName()) || GsonUtils.propString(post.getContext(), "imageUrl") != null);
    }

    /**
     * Only place and foursquare posts qualify, and they need a non-blank venue phone. Any
     * exception while reading the context yields false. For example, getAsJsonObject fails when
     * "venue" is not an object, and getAsString fails when "phone" is JSON null.
     */
    public static boolean canCall(Post post) {
        boolean result = false;
        if ("message_place".equals(post.getTemplate().getName()) || "message_foursquare".equals(post.getTemplate().getName())) {
            try {
                final JsonObject ctx = post.getContext();
                if (ctx.has("venue")) {
                    final JsonObject venue = ctx.getAsJsonObject("venue");
                    if (venue.has("phone") && !StringUtils.isBlank(venue.get("phone").getAsString())) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Navigation is offered for the same two templates as canCall, without looking at the venue
     * data.
     */
    public static boolean canNavigate(Post post) {
        boolean result = false;
        if ("message_place".equals(post.getTemplate().getName()) || "message_foursquare".equals(post.getTemplate().getName())) {
            result = true;
        }
        return result;
    }

    public static boolean canShuffle(Post post, String mUserUuid) {
        // getAsJsonArray returns null when the key is absent, and the null check below handles
        // that case.
        final JsonArray alternatives = post.getContext().getAsJsonArray("alternatives");

        // Shuffling needs at least two alternatives, so a single alternative has nothing to swap
        // to.
        return post.getDeletedAt() == null && isOwnPost(post, mUserUuid) && alternatives != null && alternatives.size() > 1;
    }

    /**
     * The positive button runs the delete action, and any other button cancels the dialog without
     * deleting.
     */
    public static void showDeleteConfirmDialog(final Action0 actionDeletePost, Context context) {

        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    actionDeletePost.call();
                } else {
                    dialog.cancel();
                }
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.chat_entry_delete_dialog_prompt)
                .setPositiveButton(R.string.chat_entry_delete_dialog_delete_button, buttonListener)
                .setNegativeButton(R.string.chat_entry_delete_dialog_cancel_button, buttonListener)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Newest created first: reversing the nulls-first ascending order puts null dates at the end.
     * Ties are broken by ascending uuid, so two summaries compare equal only when their uuids
     * match.
     */
    public static final Comparator<PostSummary> byCreated = DateUtils.ascNullsFirst.reverse().<PostSummary>onResultOf(psCreatedAt).compound(Ordering.natural().onResultOf(psUuid));

    /**
     * Newest update first, and on equal update dates it falls back to byCreated.
     */
    public static final Comparator<PostSummary> byUpdated = DateUtils.ascNullsFirst.reverse().<PostSummary>onResultOf(psUpdatedAt).compound(byCreated);

    private static final Function<Post, Date> postCreatedAt = new Function<Post, Date>() {
        @Override public Date apply(Post post) {
            return post.getCreatedAt();
        }
    };

    /**
     * Oldest created first with null dates last, the opposite direction from byCreated.
     */
    public static final Ordering<Post> postByCreated = Ordering.natural().nullsLast().onResultOf(postCreatedAt);

}
