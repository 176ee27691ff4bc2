/*
 * Binds a list of chat posts to reusable list-item views and carries out the actions those views
 * offer. getView keeps a holder as each item view's tag and re-renders the post body through
 * PostRender only when the post's uuid or update time changed. After that it sets up the options
 * bar, the name and avatar block, and the favorite icons and avatar row. Delete, favorite, shuffle
 * and edit go to the weakly held OnPostModifiedListener or to the activity, while call and
 * navigate start dial and map intents. setPosts swaps in the post list and the uuid-to-user map
 * used for favorites, and onScrollStateChanged runs render work that was held back until scrolling
 * stopped.
 */
package com.brateria.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brateria.data.OnPostModifiedListener;
import com.brateria.model.Post;
import com.brateria.model.PostsResponse;
import com.brateria.model.User;
import com.brateria.render.PostRender;
import com.brateria.render.StaticMapRender;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.PostsUtils;
import com.brateria.ui.util.ProfileDialogFragment;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.ObjectUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.UuidUtils;
import com.brateria.util.ViewUtils;
import com.brateria.util.ga.GaEvent;
import com.brateria.view.AvatarImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import im.dasher.R;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Also serves as the list's scroll listener, so holders can hold back work until scrolling stops.
 * It also serves as the profile dialog's callbacks and forwards each one to the callbacks object
 * given to the constructor.
 */
public class PostsAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener, ProfileDialogFragment.Callbacks {

    /**
     * Posts whose user uuid equals this constant never show the name, timestamp or avatar,
     * whatever post comes before them.
     */
    private static final String SYSTEM_USER_UUID = "AAAAAAAAAAAAAAAAAAAAAA";

    private static final TaggedLog log = TaggedLog.of(PostsAdapter.class);

    private ChatActivity activity;

    /**
     * Always the list returned by pr.getPosts(), assigned together with pr in the constructor and
     * in setPosts. getCount, getItem and getItemId all read this list.
     */
    private List<Post> posts;

    /**
     * User uuid to User, rebuilt by setPosts. Favorite uuids with no entry here are left out of
     * both the avatar row and the favorited-by dialog.
     */
    private Map<String, User> favUsers;

    /**
     * True while the list is not idle. While it is set, getView parks each new scroll-idle
     * listener on its holder instead of running it.
     */
    private boolean isScrolling = false;

    private String userSelfUuid;

    /**
     * Held weakly, like the listener and callbacks below, so the adapter does not keep them alive.
     * Each use calls get() and may receive null.
     */
    private WeakReference<StaticMapRender> mapRenderRef;

    /**
     * Supplies the post list and the header and footer passed to every PostRender.render call.
     */
    private PostsResponse pr;

    /**
     * Stays null if loading the raw config throws. computeLiveEmojiTemplate then returns null for
     * every post.
     */
    private LiveEmojiTemplate.Config liveEmojiConfig;

    private WeakReference<OnPostModifiedListener> onPostModifiedListenerRef;

    private WeakReference<ProfileDialogFragment.Callbacks> profileDialogCallbacks;

    public PostsAdapter(ChatActivity activity, StaticMapRender mapRender,
            OnPostModifiedListener onPostModifiedListener, String userSelfUuid,
            ProfileDialogFragment.Callbacks profileDialogCallbacks) {
        this.activity = activity;
        mapRenderRef = new WeakReference<>(mapRender);
        onPostModifiedListenerRef = new WeakReference<>(onPostModifiedListener);
        this.userSelfUuid = userSelfUuid;
        this.profileDialogCallbacks = new WeakReference<>(
                profileDialogCallbacks);

        // Any exception while reading the raw config is logged and swallowed so construction goes
        // on without live emoji. The stream is closed in finally whether or not the load
        // succeeded.
        InputStream is = null;
        try {
            is = activity.getResources().openRawResource(
                    R.raw.live_emoji_config);
            liveEmojiConfig = LiveEmojiTemplates.loadConfig(is);
        } catch (Exception e) {
            log.e("Error loading live emoji config", e);
        } finally {
            IoUtils.closeQuietly(is);
        }

        // Starts from an empty PostsResponse, so the adapter reports zero items until setPosts is
        // called.
        pr = new PostsResponse();
        pr.setPosts(new ArrayList<Post>());
        this.posts = pr.getPosts();
        this.favUsers = CollectionUtils.newHashMap();

        // The divider sizes are static, so only the first adapter built in the process reads them
        // from resources.
        initStandardSizes(activity);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    /**
     * Each constant's ordinal is the view type handed to the list, so a recycled view only comes
     * back for a position with the same ordinal. Adding or reordering constants changes those ids;
     * getViewTypeCount follows the number of constants.
     */
    private enum ViewType {
        POST, ICONTEXT_HTML("message_yesno"), SUMMARY_HTML("app_version",
                "code_deploy", "github_commits", "message_fb_video",
                "message_html5video", "message_rdio", "message_tweet",
                "message_vimeo", "message_vine", "message_youtube");

        private final String[] templateNames;

        private ViewType(String... templateNames) {
            this.templateNames = templateNames;
        }

        /**
         * Searches every constant's names in declaration order and returns null when none match.
         * POST lists no names, so it is never returned here; for example "message_tweet" gives
         * SUMMARY_HTML.
         */
        public static ViewType byTemplateName(String templateName) {
            for (ViewType t : values()) {
                for (String tName : t.templateNames) {
                    if (tName.equals(templateName)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        final Post p = posts.get(position);
        // Deleted posts always get the POST type whatever their template, so a deleted
        // "message_yesno" post uses ordinal 0.
        if (p.getDeletedAt() == null) {
            final String templateName = p.getTemplate().getName();
            ViewType vt = ViewType.byTemplateName(templateName);
            if (vt != null) {
                return vt.ordinal();
            }
        }
        return ViewType.POST.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The id is derived from the post uuid, not its position, which keeps the stable-id promise
     * above when posts are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        final String uuid = posts.get(position).getUuid();
        return UuidUtils.toPseudoId(uuid);
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so the list never treats a row as clickable or selectable itself. All
        // taps go to listeners on the row's child views.
        return false;
    }

    /**
     * Records which version of a post a view last rendered. equals compares both uuid and
     * updatedAt, while isSamePost compares uuid only. Two tags that are the same post but not
     * equal mean the post was updated.
     */
    public static class ViewTag {

        public final String postUuid;

        public final Date updatedAt;

        public ViewTag(Post post) {
            this.postUuid = post.getUuid();
            this.updatedAt = post.getUpdatedAt();
        }

        public boolean isSamePost(ViewTag that) {
            return that != null && ObjectUtils.equals(this.postUuid, that.postUuid);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof ViewTag))
                return false;

            ViewTag that = (ViewTag) obj;
            if (!ObjectUtils.equals(this.postUuid, that.postUuid))
                return false;
            if (!ObjectUtils.equals(this.updatedAt, that.updatedAt))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(postUuid, updatedAt);
        }

    }

    /**
     * Caches the child views of one chat_item_post layout together with its render state. That
     * state is the post version last rendered, any held-back scroll-idle work, and the live emoji
     * template matched for its summary.
     */
    private static class ConversationsViewHolder {
        SimpleDraweeView avatarImage;

        ViewGroup bodyLayout;

        ViewGroup favoritesLayout;

        ViewGroup favList;

        View favoritesLayoutIcon;

        TextView nameText;

        TextView timestampView;

        ViewGroup root;

        ImageView favsIcon;

        View optionsBar;

        ViewGroup optFavLayout;

        ImageView optFavIcon;

        ViewGroup optionsLayout;

        ViewTag tag;

        PostRender.OnScrollIdleListener onScrollIdle;

        LiveEmojiTemplate liveEmojiTemplate;

        /**
         * The findViewById lookups run once per item view. The holder is then stored as the view's
         * tag, and later calls just return it.
         */
        public static ConversationsViewHolder findOrCreate(View parent) {
            ConversationsViewHolder holder = findTag(parent);
            if (holder == null) {
                holder = new ConversationsViewHolder();
                holder.avatarImage = (SimpleDraweeView) parent
                        .findViewById(R.id.chatpost_imageView_avatar);
                holder.bodyLayout = (ViewGroup) parent
                        .findViewById(R.id.chatpost_layout_body);
                holder.favList = (ViewGroup) parent
                        .findViewById(R.id.chatpost_layout_favoriteUsers);
                holder.favoritesLayout = (ViewGroup) parent
                        .findViewById(R.id.chatpost_layout_favorites);
                holder.favoritesLayoutIcon = parent
                        .findViewById(R.id.chatpost_view_favoriteIcon);
                holder.favsIcon = (ImageView) parent
                        .findViewById(R.id.chatpost_button_favorite);
                holder.optFavIcon = (ImageView) parent
                        .findViewById(R.id.chat_fav);
                holder.optFavLayout = (ViewGroup) parent
                        .findViewById(R.id.chat_fav_layout);
                holder.optionsBar = parent
                        .findViewById(R.id.chatpost_layout_optionsBar);
                holder.optionsLayout = (ViewGroup) parent
                        .findViewById(R.id.chatpost_layout_options);
                holder.nameText = (TextView) parent
                        .findViewById(R.id.chatpost_textView_userName);
                holder.root = (ViewGroup) parent;
                holder.timestampView = (TextView) parent
                        .findViewById(R.id.chatpost_textView_timestamp);
                parent.setTag(holder);
            }
            return holder;
        }

        /**
         * Returns null for any view whose tag is not a holder, which lets the static helpers below
         * accept arbitrary list children.
         */
        public static ConversationsViewHolder findTag(View parent) {
            Object tag = parent.getTag();
            return tag instanceof ConversationsViewHolder ? (ConversationsViewHolder) tag
                    : null;
        }

        /**
         * Hiding also removes the avatar's click listener and clears its image, so a recycled view
         * cannot open the previous user's profile or show their picture.
         */
        public void setNameAvatarVisible(boolean visible) {
            nameText.setVisibility(visible ? View.VISIBLE : View.GONE);
            timestampView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) {
                avatarImage.setClickable(false);
                avatarImage.setOnClickListener(null);
                ViewUtils.clearImageView(avatarImage, View.GONE);
            } else {
                avatarImage.setVisibility(View.VISIBLE);
            }
        }

        public void setFavoriteListVisible(boolean visible) {
            favoritesLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setFavoriteButtonVisible(boolean visible) {
            favsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setOptionsVisible(boolean visible) {
            optionsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The body and options bar are rebuilt only when the view's tag changes. The avatar block and
     * favorites are refreshed on every call, because they depend on the previous position and on
     * the favorite state stored in the view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context c = activity;
        final Post post = (Post) getItem(position);
        ViewTag newTag = new ViewTag(post);
        ViewTag oldTag = null;
        boolean needsRender = false;

        final ConversationsViewHolder holder;
        if (convertView != null) {
            holder = ConversationsViewHolder.findOrCreate(convertView);

            // Recycled view: render again only if the post changed.
            oldTag = holder.tag;
            // A null oldTag, or a different uuid or updatedAt, forces a render. The same post with
            // the same update time skips the render and the whole options bar setup.
            if (!newTag.equals(oldTag)) {
                needsRender = true;
                holder.tag = newTag;
            }
        } else {
            LayoutInflater inflater = LayoutInflater.from(c);
            convertView = inflater.inflate(R.layout.chat_item_post, parent,
                    false);
            holder = ConversationsViewHolder.findOrCreate(convertView);
            holder.tag = newTag;
            needsRender = true;
        }

        if (needsRender) {
            log.d("render post '%s'", newTag.postUuid);
            // Drops any remote-control object tagged on the body by an earlier render before this
            // post is rendered into it.
            holder.bodyLayout.setTag(R.id.chatitem_remoteControl, null);
            // oldTag is passed so the renderer knows what the view showed before; it is null for a
            // newly inflated view.
            PostRender.render(c, post, holder.bodyLayout, oldTag,
                    mapRenderRef.get(), pr.getPostHeader(),
                    pr.getPostFooter(), onPostModifiedListenerRef.get(), userSelfUuid);
            // The render may leave an idle listener on the body. It is taken off the body and
            // either run now or kept on the holder until onScrollStateChanged reports idle.
            // Without a new listener the holder's old one is dropped, so it cannot fire for a post
            // no longer shown.
            PostRender.OnScrollIdleListener listener = PostRender
                    .getOnScrollIdle(holder.bodyLayout);
            if (listener != null) {
                PostRender.setOnScrollIdle(holder.bodyLayout, null);
                if (isScrolling) {
                    holder.onScrollIdle = listener;
                } else {
                    listener.onScrollIdle();
                }
            } else {
                holder.onScrollIdle = null;
            }
            // Must run after the render, because it matches against the summary text the render
            // just produced.
            holder.liveEmojiTemplate = computeLiveEmojiTemplate(convertView);

            // If the creation time cannot be parsed, the failure is logged and the timestamp view
            // keeps its previous text.
            try {
                String timestamp = StringUtils.calculateElapsedTime(
                        post.getCreatedAt(), c);
                holder.timestampView.setText(timestamp);
            } catch (ParseException e) {
                log.e("getView failure while adding timestamp ", e);
            }

            if (PostsUtils.canEdit(post, userSelfUuid)) {
                prepareEditableView(convertView, post);
            }

            // A post counts as summary-only when the body has exactly one child and that child is
            // the summary TextView. For example, a plain text post shows the inline favorite star
            // (if it can be favorited) and no options bar. Richer posts get the options bar
            // instead.
            boolean isSummaryOnly = holder.bodyLayout.getChildCount() == 1
                    && holder.bodyLayout.getChildAt(0) == PostRender
                            .findSummaryTextView(holder.bodyLayout);
            holder.setFavoriteButtonVisible(PostsUtils.canFavorite(post) && isSummaryOnly);
            holder.setOptionsVisible(!isSummaryOnly);
            if (!isSummaryOnly) {

                // Delete
                View deleteLayout = holder.optionsLayout
                        .findViewById(R.id.chat_delete_layout);
                // Delete asks for confirmation first. The listener is read from the weak reference
                // only when the user confirms, so if it is gone by then just the analytics event
                // is sent.
                if (PostsUtils.canDelete(post, userSelfUuid)) {
                    deleteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PostsUtils.showDeleteConfirmDialog(new Action0() {
                                @Override
                                public void call() {
                                    doDeletePost(post, onPostModifiedListenerRef.get());
                                }
                            }, c);
                        }
                    });
                    deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    deleteLayout.setVisibility(View.GONE);
                }

                // Call
                View callLayout = holder.optionsLayout
                        .findViewById(R.id.chat_call_layout);
                if (PostsUtils.canCall(post)) {
                    callLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doCall(c, post);
                        }
                    });
                    callLayout.setVisibility(View.VISIBLE);
                } else {
                    callLayout.setVisibility(View.GONE);
                }

                // Navigate
                View navLayout = holder.optionsLayout
                        .findViewById(R.id.chat_nav_layout);
                if (PostsUtils.canNavigate(post)) {
                    navLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doNavigate(c, post);
                        }
                    });
                    navLayout.setVisibility(View.VISIBLE);
                } else {
                    navLayout.setVisibility(View.GONE);
                }

                // Shuffle
                final View shuffleLayout = holder.optionsLayout
                        .findViewById(R.id.chat_shuffle_layout);
                if (PostsUtils.canShuffle(post, userSelfUuid)) {
                    shuffleLayout
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doShuffle(post);
                                }
                            });
                    shuffleLayout.setVisibility(View.VISIBLE);
                } else {
                    shuffleLayout.setVisibility(View.GONE);
                    shuffleLayout.setOnClickListener(null);
                }

                // Download and play/pause share a slot in the options bar. Whenever the remote
                // control is eligible, play/pause is shown and download is hidden.
                final View downloadView = holder.optionsLayout
                        .findViewById(R.id.chat_download_layout);

                final View playPauseLayout = holder.optionsLayout.findViewById(R.id.chat_playPause_layout);
                final ImageView playPauseView = (ImageView) holder.optionsLayout.findViewById(R.id.chat_playPause);

                // When the rendered body offers a remote control, its callbacks update this row.
                // onEligible reveals play/pause and hides download, and onPause/onPlay swap the
                // icon and its spoken description.
                final PostRender.RemoteControl remoteControl = PostRender.getRemoteControl(holder.bodyLayout);
                if (remoteControl != null) {
                    remoteControl.setOnPlayListener(new PostRender.RemoteControl.OnPlayListener() {
                        @Override
                        public void onEligible() {
                            playPauseLayout.setVisibility(View.VISIBLE);
                            downloadView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onPause() {
                            playPauseView.setImageResource(R.drawable.ic_play_arrow_24dp);
                            playPauseView.setContentDescription(activity
                                    .getString(R.string.post_options_play_button));
                        }

                        @Override
                        public void onPlay() {
                            playPauseView.setImageResource(R.drawable.ic_pause_24dp);
                            playPauseView.setContentDescription(activity
                                    .getString(R.string.post_options_pause_button));
                        }
                    });

                    final ConversationsViewHolder holderCopy = holder;
                    playPauseLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Playback is toggled by the activity for this holder's body layout,
                            // whichever post the view shows when tapped.
                            activity.toggleGifVideoPlaying(holderCopy.bodyLayout);
                        }
                    });
                    playPauseLayout.setVisibility(remoteControl.eligible() ? View.VISIBLE : View.GONE);
                } else {
                    playPauseLayout.setVisibility(View.GONE);
                    playPauseLayout.setOnClickListener(null);
                }

                // Download. Only set on image views that are not RemoteControl
                // eligible.
                if (ImageDownloadHelper.canDownload(post)
                        && (remoteControl == null || !remoteControl.eligible())) {
                    downloadView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.doPostImageDownload(post);
                        }
                    });
                    downloadView.setVisibility(View.VISIBLE);
                } else {
                    downloadView.setVisibility(View.GONE);
                }

                // Share
                final View shareLayout = holder.optionsLayout
                        .findViewById(R.id.chat_share_layout);
                if (PostsUtils.canShare(post)) {
                    // The share click does nothing once the weakly held context has been
                    // collected.
                    final WeakReference<Context> ctxRef = new WeakReference<Context>(
                            c);
                    shareLayout
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (ctxRef != null && ctxRef.get() != null) {
                                        PostsUtils.doShare(ctxRef.get(), activity.ga_(),
                                                post);
                                    }
                                }
                            });
                    shareLayout.setVisibility(View.VISIBLE);
                }
                else {
                    shareLayout.setVisibility(View.GONE);
                }
            }
        } else {
            log.d("render post (no change) '%s'", newTag.postUuid);
        }

        // Show user's avatar if:
        // -This is the first post, or
        // -The previous post has a different user
        if (SYSTEM_USER_UUID.equals(post.getUser().getUuid())) {
            holder.setNameAvatarVisible(false);
        } else {
            boolean prevDiffUser = position < 1;
            if (!prevDiffUser) {
                Object prevItem = getItem(position - 1);
                if (prevItem instanceof Post) {
                    String prevUserUuid = ((Post) prevItem).getUser().getUuid();
                    prevDiffUser = !post.getUser().getUuid()
                            .equals(prevUserUuid);
                }
            }
            if (prevDiffUser) {
                AvatarUtils.applyAvatar(holder.avatarImage, post.getUser());
                holder.nameText.setText(post.getUser().getName());

                holder.setNameAvatarVisible(true);
                // this should get cleared every time, not assume it is not set
                holder.avatarImage.setClickable(true);
                final User postUser = post.getUser();
                holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This adapter is passed as the dialog's callbacks, so the dialog's
                        // actions reach the forwarding methods further down.
                        ProfileDialogFragment.createAndShowDialog(postUser, userSelfUuid,
                                PostsAdapter.this, activity.getSupportFragmentManager());
                    }
                });
            } else {
                holder.setNameAvatarVisible(false);
            }
        }


        // Runs on every bind, including the ones that skipped the render, so favorite changes
        // always show.
        setupFavoriteIcon(c, holder, post);

        return convertView;
    }

    /**
     * Display favorites.
     */
    private void setupFavoriteIcon(Context c, ConversationsViewHolder holder,
            Post post) {

        // The previous bind's uuid, status and count are kept as tags on favsIcon. When the same
        // post is bound again with a different status, both icons cross-fade; otherwise they are
        // set directly. For example, favorites going from [B] to [B, self] moves from
        // FAV_SOMEONE_ELSE to FAV_AT_LEAST_MINE and fades outline into filled.
        if (PostsUtils.canFavorite(post)) {
            String lastUuid = (String) holder.favsIcon
                    .getTag(R.id.tagHolderLastPostUuid);
            Integer lastFavStatus = (Integer) holder.favsIcon
                    .getTag(R.id.tagHolderLastFavStatus);
            Integer lastFavCount = (Integer) holder.favsIcon
                    .getTag(R.id.tagHolderLastFavCount);
            boolean favorite;

            // Update user favorites items
            int currentFavCount;
            List<String> favoritesList;
            favoritesList = post.getFavorites();
            // A null favorites list counts as zero favorites and no favorites, the same as an
            // empty one.
            currentFavCount = favoritesList == null ? 0 : favoritesList.size();
            int curFavStatus = PostsUtils.FAV_NO_ONE;
            boolean hasFavorites = favoritesList != null
                    && !favoritesList.isEmpty();
            if (hasFavorites) {
                favorite = favoritesList.contains(userSelfUuid);
                curFavStatus = favorite ? PostsUtils.FAV_AT_LEAST_MINE : PostsUtils.FAV_SOMEONE_ELSE;
                fillFavList(holder.favList, post);
                holder.setFavoriteListVisible(true);
                if (post.getUuid().equals(lastUuid)
                        && !lastFavStatus.equals(curFavStatus)) {
                    setTransitionAndStart(c, lastFavStatus, curFavStatus,
                            holder.favsIcon);
                    setTransitionAndStart(c, lastFavStatus, curFavStatus,
                            holder.optFavIcon);
                } else {
                    holder.favsIcon
                            .setImageResource(favorite ? R.drawable.ic_favorite
                                    : R.drawable.ic_favorite_outline);
                    holder.optFavIcon
                            .setImageResource(favorite ? R.drawable.ic_favorite
                                    : R.drawable.ic_favorite_outline);
                }

            }
            else {
                favorite = false;
                holder.setFavoriteListVisible(false);
                if (post.getUuid().equals(lastUuid)
                        && !lastFavStatus.equals(curFavStatus)) {
                    setTransitionAndStart(c, lastFavStatus, curFavStatus,
                            holder.favsIcon);
                    setTransitionAndStart(c, lastFavStatus, curFavStatus,
                            holder.optFavIcon);
                } else {
                    holder.favsIcon.setImageResource(R.drawable.ic_favorite_outline);
                    holder.optFavIcon
                            .setImageResource(R.drawable.ic_favorite_outline);
                }
            }
            // The listener captures the current favorite state, so its first click removes the
            // favorite if the user had one and adds it otherwise.
            FavoriteStarOnClickListener listener = new FavoriteStarOnClickListener(
                    onPostModifiedListenerRef, favorite, post, this);
            holder.favsIcon.setOnClickListener(listener);
            holder.optFavLayout.setOnClickListener(listener);
            holder.favoritesLayout
                    .setOnClickListener(new ShowFavesOnClickListener(post, activity, userSelfUuid));

            // Update options bar
            holder.optFavLayout.setVisibility(View.VISIBLE);

            holder.favsIcon.setTag(R.id.tagHolderLastPostUuid, post.getUuid());
            // The stored status equals curFavStatus computed above: mine, someone else's, or no
            // one.
            holder.favsIcon.setTag(R.id.tagHolderLastFavStatus, favorite ? PostsUtils.FAV_AT_LEAST_MINE
                    : hasFavorites ? PostsUtils.FAV_SOMEONE_ELSE : PostsUtils.FAV_NO_ONE);
            holder.favsIcon.setTag(R.id.tagHolderLastFavCount,
                    currentFavCount);
            // Raised only when the count grew compared with the previous bind of this view, for
            // example from 2 to 3. resetShowFavoriteAnimation reads and clears it.
            holder.favsIcon
                    .setTag(R.id.tagHolderShowFavoriteAnimation,
                            lastFavCount != null
                                    && currentFavCount > lastFavCount);
        } else {
            holder.optFavLayout.setVisibility(View.GONE);
            holder.setFavoriteListVisible(false);

            holder.favsIcon.setTag(R.id.tagHolderLastPostUuid, "");
            holder.favsIcon.setTag(R.id.tagHolderLastFavStatus, PostsUtils.FAV_NO_ONE);
            // Storing a count of 0 means the next favoritable post with at least one favorite
            // bound into this view raises the animation flag.
            holder.favsIcon.setTag(R.id.tagHolderLastFavCount, 0);
            holder.favsIcon.setTag(R.id.tagHolderShowFavoriteAnimation, false);
        }
    }

    /**
     * Reuses the existing avatar children in order, inflates more when there are more users than
     * children, and trims the surplus from the end. With 4 children and 2 users, the first two are
     * reused and removeViews(2, 2) drops the rest. With no users, every child is removed.
     */
    private void fillFavList(ViewGroup favList, Post post) {
        int imageViewCount = favList.getChildCount();
        int favCount;
        List<User> favoriteUsers = postFavorites(post);
        if (favoriteUsers == null) {
            favoriteUsers = java.util.Collections.emptyList();
        }
        int imageViewIndex = 0;
        for (User user : favoriteUsers) {
            AvatarImageView favImage;
            if (imageViewIndex < imageViewCount) {
                favImage = (AvatarImageView) favList
                        .getChildAt(imageViewIndex);
                ++imageViewIndex;
            } else {
                LayoutInflater inflater = LayoutInflater.from(activity);
                favImage = (AvatarImageView) inflater.inflate(
                        R.layout.chat_item_post_favorite_item, favList, false);
                favList.addView(favImage, favList.getChildCount());
            }
            AvatarUtils.replaceAvatar(favImage, user);
        }
        favCount = favList.getChildCount();
        if (favCount > favoriteUsers.size()) {
            favList.removeViews(favoriteUsers.size(), favCount
                    - favoriteUsers.size());
        }
    }

    /**
     * Builds a two-layer drawable going from the old status icon to the new one and plays it over
     * 200 ms.
     */
    private void setTransitionAndStart(Context c, int oldStatus, int newStatus,
            ImageView favIcon) {

        int from = favStatusToDrawableId(oldStatus);
        int to = favStatusToDrawableId(newStatus);

        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                ContextCompat.getDrawable(c, from), ContextCompat.getDrawable(c, to) });
        favIcon.setImageDrawable(transition);
        transition.startTransition(200);
    }

    private int favStatusToDrawableId(int favStatus) {
        // Only FAV_AT_LEAST_MINE gives the filled icon; no-one and someone-else both use the
        // outline.
        return favStatus == PostsUtils.FAV_AT_LEAST_MINE ? R.drawable.ic_favorite
                : R.drawable.ic_favorite_outline;
    }

    @Override
    public void profileDialogActionEditSelfProfile() {
        // Each forwarder drops the call when the callbacks object has been collected.
        if(profileDialogCallbacks.get() != null){
            profileDialogCallbacks.get().profileDialogActionEditSelfProfile();
        }
    }

    @Override
    public void profileDialogActionChatTo(User other, String reason) {
        if(profileDialogCallbacks.get() != null){
            profileDialogCallbacks.get().profileDialogActionChatTo(other, reason);
        }
    }

    @Override
    public void profileDialogOnDismiss(DialogInterface dialog) {
        if(profileDialogCallbacks.get() != null){
            profileDialogCallbacks.get().profileDialogOnDismiss(dialog);
        }
    }

    @Override
    public Boolean profileDialogIsGroupChat() {
        // Falls back to false when there is no callbacks object to ask.
        return profileDialogCallbacks.get() != null ? profileDialogCallbacks.get().profileDialogIsGroupChat() :
                Boolean.valueOf(false);
    }

    /**
     * Returns null when the post has no favorites. Otherwise it returns the users found in
     * favUsers, sorted by name. Unknown uuids are dropped, so the result can be empty, for example
     * when none of three uuids is in the map.
     */
    private List<User> postFavorites(Post post) {
        List<String> favoritesList = post.getFavorites();
        if (favoritesList.size() < 1) {
            return null;
        }
        List<User> users = lookup(favoritesList, favUsers);
        Collections.sort(users, UserUtils.byNameComparator());
        return users;
    }

    /**
     * Keeps the order of userIds and skips ids with no User in the map.
     */
    private static List<User> lookup(Iterable<String> userIds,
            Map<String, User> favoritedBy) {
        List<User> users = CollectionUtils.newArrayList();
        for (String userId : userIds) {
            User user = favoritedBy.get(userId);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Moves only the first user whose uuid matches to the end and keeps the others in order; [A,
     * self, C] becomes [A, C, self]. It does nothing when no user matches.
     */
    private static void moveUserToEnd(List<User> users, String userSelfUuid) {

        int selfIndex = -1;
        int i = 0;
        for (User u : users) {
            if (userSelfUuid.equals(u.getUuid())) {
                selfIndex = i;
                break;
            }
            ++i;
        }
        if (selfIndex != -1) {
            User self = users.remove(selfIndex);
            users.add(self);
        }
    }

    /**
     * Builds the favorited-by list when clicked, so it reflects favUsers at that moment, and shows
     * it in a dialog that stays open after a user is picked.
     */
    private final class ShowFavesOnClickListener implements
            View.OnClickListener {

        private Post mPost;

        private final WeakReference<ActivityCompat> activityRef;

        private String mUserSelfUuid;

        public ShowFavesOnClickListener(Post post, ActivityCompat activity,
                String userSelfUuid) {
            mPost = post;
            activityRef = new WeakReference<>(activity);
            mUserSelfUuid = userSelfUuid;
        }

        @Override
        public void onClick(View v) {
            // Does nothing once the activity has been collected, or when the post has no
            // favorites.
            ActivityCompat activity = activityRef.get();
            if (activity != null) {
                List<User> favoritedBy = PostsAdapter.this.postFavorites(mPost);
                if (favoritedBy != null) {
                    moveUserToEnd(favoritedBy, PostsAdapter.this.userSelfUuid);
                    SelectUserDialogFragment dialog = new SelectUserDialogFragment();
                    dialog.setTitle(activity
                            .getString(R.string.post_favorite_users_dialog_title));
                    dialog.setDismissAfterSelect(false);
                    dialog.setUsers(favoritedBy);
                    dialog.show(activity.getSupportFragmentManager(),
                            "PostFavoritedByFragment");
                }
            }
        }
    }

    /**
     * Static and weakly referencing the post and adapter, so a listener left on a view keeps
     * neither alive. Each dispatch flips its own flag, so repeated clicks before the next rebind
     * alternate between add and remove.
     */
    private static final class FavoriteStarOnClickListener implements
            View.OnClickListener {

        WeakReference<OnPostModifiedListener> onPostModifiedListenerRef;

        boolean isFavorite = false;

        WeakReference<Post> postRef;

        WeakReference<PostsAdapter> postsAdapterRef;

        public FavoriteStarOnClickListener(
                WeakReference<OnPostModifiedListener> onPostModifiedListenerRef,
                boolean isFavorite, Post post, PostsAdapter postsAdapter) {

            this.onPostModifiedListenerRef = onPostModifiedListenerRef;
            this.isFavorite = isFavorite;
            postRef = new WeakReference<>(post);
            postsAdapterRef = new WeakReference<>(postsAdapter);
        }

        @Override
        public void onClick(View v) {
            Post post = postRef.get();
            // If the post or the adapter has been collected, the click is ignored and the flag
            // stays as it was.
            if (post != null) {
                PostsAdapter postsAdapter = postsAdapterRef.get();
                if (postsAdapter != null) {
                    if (isFavorite) {
                        postsAdapter.doDeleteFavorite(post, onPostModifiedListenerRef.get());
                    } else {
                        postsAdapter.doAddFavorite(post, onPostModifiedListenerRef.get());
                    }
                    isFavorite = !isFavorite;
                }
            }
        }
    }

    /**
     * Sends the analytics event and then, if the listener still exists, asks it to shuffle this
     * post by uuid.
     */
    private void doShuffle(Post post) {
        log.d("shuffling '" + post.getUuid() + "'");
        sendGaEvent(GaEvent.ui.button_press.l("gif_shuffle"));
        OnPostModifiedListener l = onPostModifiedListenerRef.get();
        if(l != null) {
            l.postGifShuffle(post.getUuid());
        }
    }

    /**
     * Needs context.map.pin.position. If any step of reading it throws, the method returns without
     * starting anything. The two array elements are joined with a comma, so [52.5, 13.4] gives
     * "52.5,13.4".
     */
    private void doNavigate(Context context, Post post) {
        String title = "";
        String actualAddress = "";
        JsonObject postContext;
        JsonObject pinAsJsonObject;
        String coordinates;

        try {
            postContext = post.getContext();
            pinAsJsonObject = postContext.getAsJsonObject("map").getAsJsonObject("pin");
            JsonArray positionAsJsonArray = pinAsJsonObject.getAsJsonArray("position");
            coordinates = positionAsJsonArray.get(0) + "," + positionAsJsonArray.get(1);
        } catch (Exception e) {
            return;
        }

        // Title and address are read separately, so a missing title does not affect the address.
        try {
            title = pinAsJsonObject.get("title").getAsString();
        } catch (Exception e) {
            // title is optional
        }
        try {
            actualAddress = postContext.getAsJsonObject("venue").get("address").getAsString();
        } catch (Exception e) {
            // address is optional
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;

        // When the Google Maps package is installed, a navigation URI with the coordinates is sent
        // to that package. Otherwise a geo URI is used, with the address preferred over the
        // coordinates and the title in parentheses. Spaces, commas and parentheses stay unencoded,
        // so "1 Main St" with title "Cafe" gives geo:0,0?q=1 Main St (Cafe).
        if (ApplicationUtils.isPackageInstalled(context, "com.google.android.apps.maps")) {
            intent.setPackage("com.google.android.apps.maps");
            uri = Uri.parse("google.navigation:q=" + coordinates);

        } else {
            String destination = StringUtils.isBlank(actualAddress) ? coordinates : actualAddress;
            String destinationTitle = StringUtils.isBlank(title) ? "" : " (" + title + ")";
            uri = Uri.parse("geo:0,0?q=" +
                    Uri.encode(destination + destinationTitle, " ,()"));
        }

        intent.setData(uri);
        // The intent is started only when some activity can handle it; otherwise the tap does
        // nothing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Opens the dialer with the venue phone filled in, using ACTION_DIAL, which does not place the
     * call itself.
     */
    private void doCall(Context context, Post post) {
        JsonObject postContext = post.getContext();
        JsonObject venueAsJsonObject = postContext.getAsJsonObject("venue");
        String phone = venueAsJsonObject.get("phone").getAsString();

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    private void doDeletePost(final Post post, OnPostModifiedListener postModifiedListener) {
        sendGaEvent(GaEvent.ui.button_press.l("delete_"
                + post.getTemplate().getName()));
        if (postModifiedListener != null) {
            postModifiedListener.postDelete(post.getUuid());
        }
    }

    /**
     * Logs an analytics event named after the template, then hands the post uuid and its context's
     * "message" value to the activity, which performs the edit.
     */
    private void doEditPost(final Post post, OnPostModifiedListener onPostModifiedListener) {
        sendGaEvent(GaEvent.ui.button_press.l("edit_"
                + post.getTemplate().getName()));
        JsonObject context = post.getContext();
        String message = GsonUtils.propString(context, "message");
        activity.doEditPost(post.getUuid(), message);
    }

    /**
     * The favorite add and delete methods send only the post uuid to the listener, and do nothing
     * when it is null.
     */
    protected void doAddFavorite(Post post, OnPostModifiedListener postModifiedListener) {
        if (postModifiedListener != null) {
            postModifiedListener.postAddFavorite(post.getUuid());
        }
    }

    protected void doDeleteFavorite(Post post, OnPostModifiedListener postModifiedListener) {
        if (postModifiedListener != null) {
            postModifiedListener.postDeleteFavorite(post.getUuid());
        }
    }

    /**
     * Focusing the summary queues the edit with post() rather than running it at once. When it
     * runs, it is skipped if text is selected (start differs from end). Afterwards focus is
     * cleared on a later loop pass, so the next tap focuses the view again and reopens the editor.
     */
    private void prepareEditableView(View convertView, final Post post) {
        if (PostsUtils.deviceCanEdit()) {
            final TextView summary = (TextView) convertView
                    .findViewById(R.id.chatitem_view_summary);
            // The selection action-mode callback exists only from API 11, so older devices get the
            // focus and long-click handling alone.
            if (Build.VERSION.SDK_INT >= 11) {
                clearFocusOnDestroyActionModeHoneycomb(summary);
            }
            final Runnable editPost = new Runnable() {
                @Override
                public void run() {
                    if (summary.getSelectionStart() == summary
                            .getSelectionEnd()) {
                        doEditPost(post, onPostModifiedListenerRef.get());
                        summary.post(new Runnable() {
                            @Override
                            public void run() {
                                summary.clearFocus();
                            }
                        });
                    }
                }
            };
            summary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        summary.post(editPost);
                    }
                }
            });

            // A long press removes the queued edit, so pressing to select text does not open the
            // editor. Returning false lets the view's own long-click handling, such as starting a
            // selection, go ahead.
            summary.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    summary.removeCallbacks(editPost);
                    return false;
                }
            });
        }
    }

    /**
     * Clears the focus of the summary when its text selection ActionMode is
     * dismissed.
     */
    @TargetApi(11)
    private static void clearFocusOnDestroyActionModeHoneycomb(
            final TextView summary) {
        // onCreateActionMode returns true so the selection mode still starts. The other two return
        // false, leaving its menu and item handling unchanged. Clearing focus on destroy lets the
        // next tap refocus the summary.
        summary.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                summary.clearFocus();
            }
        });
    }

    /**
     * Removes the edit listeners set by prepareEditableView.
     */
    public static void resetEditableTextView(TextView summary) {
        // Uses the same device and API-level checks as the setup, so it only removes listeners
        // that prepareEditableView could have set.
        if (PostsUtils.deviceCanEdit()) {
            summary.setOnFocusChangeListener(null);
            summary.setOnLongClickListener(null);
            if (Build.VERSION.SDK_INT >= 11) {
                resetActionModeCallbackHoneycomb(summary);
            }
        }
    }

    @TargetApi(11)
    private static void resetActionModeCallbackHoneycomb(TextView summary) {
        summary.setCustomSelectionActionModeCallback(null);
    }

    private void sendGaEvent(GaEvent event) {
        activity.sendGaEvent(event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pending listeners run only on the change from scrolling to idle, and only for the
        // currently visible children. Each one is cleared from its holder before it is called, so
        // it runs at most once.
        final boolean wasScrolling = isScrolling;
        isScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        if (!isScrolling && wasScrolling) {
            int numChildren = view.getChildCount();
            for (int i = 0; i < numChildren; ++i) {
                View child = view.getChildAt(i);

                ConversationsViewHolder holder = ConversationsViewHolder
                        .findTag(child);
                if (holder != null && holder.onScrollIdle != null) {
                    PostRender.OnScrollIdleListener l = holder.onScrollIdle;
                    holder.onScrollIdle = null;
                    l.onScrollIdle();
                }
            }

        }
    }

    /**
     * Reads and clears the flag set by setupFavoriteIcon, so it returns true once for each bind
     * that raised it. Views without a holder always return false.
     */
    public static boolean resetShowFavoriteAnimation(View listItemView) {
        boolean result = false;
        ConversationsViewHolder holder = ConversationsViewHolder
                .findTag(listItemView);
        if (holder != null) {
            if (holder.favsIcon.getTag(R.id.tagHolderShowFavoriteAnimation) == Boolean.TRUE) {
                holder.favsIcon.setTag(R.id.tagHolderShowFavoriteAnimation,
                        false);
                result = true;
            }
        }
        return result;
    }

    /**
     * @return the favorite icon location relative to the list item's parent,
     *         or null if there is none
     */
    public static Point getFavoiteAnimationOrigin(View listItemView) {
        Point result = null;
        ConversationsViewHolder holder = ConversationsViewHolder
                .findTag(listItemView);
        if (holder != null) {
            View bor = holder.favoritesLayoutIcon;
            if (bor != null) {
                result = new Point(0, 0);
                for (; bor != listItemView.getParent(); bor = (View) bor
                        .getParent()) {
                    result.x += bor.getLeft();
                    result.y += bor.getTop();
                }
            }
        }
        return result;
    }

    /**
     * Returns the uuid of the post last rendered into the view, or null when the view has no
     * holder or tag.
     */
    public static String findPostUuid(View listItemView) {
        String result = null;
        ConversationsViewHolder holder = ConversationsViewHolder
                .findTag(listItemView);
        if (holder != null && holder.tag != null) {
            result = holder.tag.postUuid;
        }
        return result;
    }

    /**
     * Casts the view tag directly, relying on getView having created the holder just before
     * calling this. It matches the rendered summary text against the loaded config.
     */
    private LiveEmojiTemplate computeLiveEmojiTemplate(View listItemView) {
        LiveEmojiTemplate result = null;
        ConversationsViewHolder holder = (ConversationsViewHolder) listItemView
                .getTag();
        TextView summaryTextView = PostRender.findSummaryTextView(holder.bodyLayout);
        if (summaryTextView != null && liveEmojiConfig != null) {
            result = liveEmojiConfig.match(summaryTextView.getText()
                    .toString());
        }
        return result;
    }

    /**
     * Returns the template stored at the view's last render, without matching again.
     */
    public static LiveEmojiTemplate findLiveEmojiTemplate(View listItemView) {
        LiveEmojiTemplate result = null;
        ConversationsViewHolder holder = (ConversationsViewHolder) listItemView
                .getTag();
        if (holder != null) {
            result = holder.liveEmojiTemplate;
        }
        return result;
    }

    public static View findBodyLayout(View listItemView) {
        View result = null;
        ConversationsViewHolder holder = ConversationsViewHolder
                .findTag(listItemView);
        if (holder != null) {
            result = holder.bodyLayout;
        }
        return result;
    }

    /**
     * Replaces the response, the post list and the uuid-to-user map together. Passing notify as
     * false leaves it to the caller to call notifyDataSetChanged later.
     */
    public void setPosts(PostsResponse pr, List<User> users, boolean notify) {
        this.pr = pr;
        this.posts = pr.getPosts();
        this.favUsers = CollectionUtils.toMap(users, new Func1<User, String>() {
            @Override
            public String call(User user) {
                return user.getUuid();
            }
        });
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Static and shared by every adapter. Each is filled once and kept for the life of the
     * process.
     */
    private static Integer DIVIDER_HEIGHT_MINI = null;

    private static Integer DIVIDER_HEIGHT_BIG = null;

    private static void initStandardSizes(Context c) {
        Resources res = c.getResources();
        if (DIVIDER_HEIGHT_MINI == null) {
            // getDimension returns pixels as a float, and intValue truncates it, so 2.75 becomes
            // 2.
            DIVIDER_HEIGHT_MINI = Float.valueOf(res
                    .getDimension(R.dimen.chat_post_divider_height_mini)).intValue();
        }
        if (DIVIDER_HEIGHT_BIG == null) {
            DIVIDER_HEIGHT_BIG = Float.valueOf(res
                    .getDimension(R.dimen.chat_post_divider_height_big)).intValue();
        }
    }
}
