/*
 * Keeps a local cache of channel posts in step with the server and publishes each channel's
 * current post list to the UI. Posts arrive from REST pages, incremental syncs and socket events,
 * and all of them pass through saveAndMergePosts. That method upserts them into PostStorage and
 * merges them, in timestamp order, into the channel's ChannelPostList, which is then saved and
 * broadcast as a ChannelPostsUpdate on the main bus. Local edits (delete, message edit, favorites,
 * send, delivery status) are applied to stored posts at once, stamped with localLastUpdatedAt, and
 * sent to the server through RequestQueue or PostsClient. Storage work runs on the background
 * handler and broadcasts are posted to the main handler. create() must run before any other call,
 * because it loads the header/footer and initialises localLastUpdatedAt.
 */
package com.brateria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.support.annotation.ColorInt;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brateria.model.ErrorResponse;
import com.brateria.model.LoginResponse;
import com.brateria.model.Message;
import com.brateria.model.Paging;
import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.PostsResponse;
import com.brateria.model.PostsSync;
import com.brateria.model.Template;
import com.brateria.model.bus.ChannelPostsUpdate;
import com.brateria.model.pending.PendingDeletePost;
import com.brateria.model.pending.PendingMessage;
import com.brateria.model.pending.PendingPostFavoriteCreate;
import com.brateria.model.pending.PendingPostFavoriteDelete;
import com.brateria.model.pending.PendingPostMessageUpdate;
import com.brateria.model.socketio.PostCreate;
import com.brateria.model.socketio.PostUpdate;
import com.brateria.model.socketio.PostUpdateFavorites;
import com.brateria.net.PostsClient;
import com.brateria.net.RequestQueue;
import com.brateria.ui.util.PostsUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.DateUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.Iso8601Utils;
import com.brateria.util.LogUtils;
import com.brateria.util.ObjectUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class PostManagerImpl implements ManagerLifecycle {

    private final Buses buses;
    private final Context context;
    private final ChannelPostListStorage channelPostListStorage;
    private final Handlers handlers;
    /**
     * Compared in mergePost with the "origin" property of post contexts, so that a locally cached
     * imageLocalPath is kept only for posts that both the stored copy and the incoming copy
     * attribute to this origin.
     */
    private final String origin;
    private final PostsClient postsClient;
    /**
     * Holds the persisted HtmlHeaderFooter; it is read in create() and rewritten on the background
     * handler whenever a response carries a different header or footer.
     */
    private final SharedPreferences postMetaStorage;
    private final PostStorage postStorage;
    private final RequestQueue reqQueue;
    private final SubscriptionManagerImpl subManager;

    private final Client client = new Client();
    private final SocketEventSubscriber socketEventSubscriber = new SocketEventSubscriber();

    /**
     * The logged-in user's uuid; it is the entry added to or removed from a post's favorites list
     * by the favorite actions and by LocalDiff.
     */
    private final String userSelfUuid;

    /**
     * Records favorite changes made here that the server has not yet confirmed, so that favorites
     * lists arriving from the server can be corrected before they are stored.
     */
    private LocalDiff localDiff;

    /**
     * Null until create() loads it; while it is null, broadcastChannelPostsUpdate sends an empty
     * post list rather than the stored one.
     */
    private HtmlHeaderFooter htmlHeaderFooter;
    /**
     * Timestamp given as updatedAt to every local edit. It starts at epoch zero in create(), and
     * each merge raises it to at least DateUtils.inc of the channel's lastUpdatedAt, so a local
     * edit is not older than the newest merged post, and isUpdatedBefore then skips incoming
     * copies stamped earlier.
     */
    private Date localLastUpdatedAt;

    /**
     * Template names that count as fullscreen: isFullscreen uses them to flag list items, and
     * channelPostsPageFullscreen passes the same list to the server as a filter.
     */
    private static final List<String> fullscreenTemplateKeys = Arrays.asList(
            "message_image",
            "message_giphy");

    /**
     * Page size for every posts request, also used to detect the end of history: a page with fewer
     * than 30 posts marks the first post (or first fullscreen post) as loaded.
     */
    private static final int pageSize = 30;

    /**
     * Date ordering used for every max/compare on timestamps here, including lastApiSyncAt,
     * lastUpdatedAt and the first-in-seq cutoff test.
     */
    private static final Ordering<Date> ordDateAsc = DateUtils.ascNullsFirst;

    private static final Function<PostListItem, Long> pliTs = new Function<PostListItem, Long>() {
        @Override
        public Long apply(PostListItem input) { return input.ts; }
    };

    private static final Function<PostListItem, Long> pliLocalTs = new Function<PostListItem, Long>() {
        @Override
        public Long apply(PostListItem input) { return input.localTs; }
    };

    /**
     * Yields ts when it is present and otherwise localTs. It is the timestamp used to date an item
     * as a whole, for example firstInSeqTs in saveAndMergePosts and the gap test in
     * isTooOldToSync.
     */
    private static final Function<PostListItem, Long> pliAnyTs = new Function<PostListItem, Long>() {
        @Override
        public Long apply(PostListItem input) {
            return CollectionUtils.coalesce(input.ts, input.localTs);
        }
    };

    /**
     * Extracts item uuids so that PostStorage can be queried for the posts behind a list, in list
     * order.
     */
    private static final Func1<PostListItem, String> pliUuid = new Func1<PostListItem, String>() {
        @Override
        public String call(PostListItem item) {
            return item.uuid;
        }
    };

    // order by ts, then localTs, then whichever of the two is present
    private static final Ordering<PostListItem> pliAscByTs = CollectionUtils.ordNullsEqual(Ordering.<Long>natural())
            .onResultOf(pliTs)
            .compound(CollectionUtils.ordNullsEqual(Ordering.<Long>natural())
                    .onResultOf(pliLocalTs))
            .compound(Ordering.<Long>natural().onResultOf(pliAnyTs));

    private static final TaggedLog log = TaggedLog.of(PostManagerImpl.class);

    /**
     * All collaborators are injected; only the user uuid is read from loginResponse, and no
     * storage is touched until create().
     */
    public PostManagerImpl(Buses buses, ChannelPostListStorage channelPostListStorage, Context context,
                           Handlers handlers, LoginResponse loginResponse, String origin,
                           PostsClient postsClient, SharedPreferences postMetaStorage,
                           PostStorage postStorage, RequestQueue reqQueue, SubscriptionManagerImpl subManager) {
        this.buses = buses;
        this.context = context;
        this.channelPostListStorage = channelPostListStorage;
        this.handlers = handlers;
        this.origin = origin;
        this.postsClient = postsClient;
        this.postMetaStorage = postMetaStorage;
        this.postStorage = postStorage;
        this.reqQueue = reqQueue;
        this.subManager = subManager;

        this.userSelfUuid = loginResponse.getUserSelf().getUuid();
        this.localDiff = new LocalDiff();
    }

    @Override
    public void create() {
        // Loaded before the bus registrations below, so a broadcast triggered by an early event
        // already sees the stored header/footer.
        htmlHeaderFooter = HtmlHeaderFooter.load(postMetaStorage);
        // Epoch zero, so the first merge immediately lifts it to just past the newest post it
        // sees.
        localLastUpdatedAt = new Date(0);

        buses.main().register(this);
        // Socket events are delivered through the background bus, so SocketEventSubscriber's
        // handlers do storage work off the main thread.
        buses.bgRegisterAsync(socketEventSubscriber);
    }

    @Override
    public void destroy() {
        // Unregisters in reverse order of create().
        buses.bgUnregisterAsync(socketEventSubscriber);
        buses.main().unregister(this);
    }

    /**
     * Exposes the public PostManager API; Client is an inner class and reads and writes this
     * manager's state directly.
     */
    public PostManager getClient() {
        return client;
    }

    /**
     * Builds a ChannelPostsUpdate from the stored posts of a list and posts it to the main bus on
     * the main handler, so subscribers always receive it on the main thread. Posts ordered before
     * the first in-seq item are split off into preFirstInSeqPosts, and only the rest go into the
     * PostsResponse.
     */
    private void broadcastChannelPostsUpdate(final ChannelPostList channelPostList) {
        final HtmlHeaderFooter htmlHeaderFooter;
        ChannelPostList channelPostList_;
        if (this.htmlHeaderFooter != null) {
            channelPostList_ = channelPostList;
            htmlHeaderFooter = this.htmlHeaderFooter;
        }
        else {
            // Without a loaded header/footer an empty list for the same channel is sent, with
            // empty header and footer, instead of the stored items.
            channelPostList_ = new ChannelPostList(channelPostList.channelUuid);
            htmlHeaderFooter = new HtmlHeaderFooter("", "");
        }

        final ChannelPostList channelPostList__ = channelPostList_;
        final PostsResponse postsResponse = new PostsResponse();
        postsResponse.setPostHeader(htmlHeaderFooter.header);
        postsResponse.setPostFooter(htmlHeaderFooter.footer);

        List<String> uuids = CollectionUtils.map(channelPostList__.items, pliUuid);
        // The split below finds firstInSeq by uuid in this result and treats everything before it
        // as older. That is only correct if load returns posts in the order of the uuids it is
        // given.
        List<Post> posts = postStorage.load(uuids);
        List<Post> preFirstInSeqPosts = Collections.emptyList();

        final PostListItem firstInSeq = channelPostList__.firstInSeq();
        if (firstInSeq != null) {
            final String firstInSeqUuid = firstInSeq.uuid;
            int firstInSeqIdx = CollectionUtils.indexOfFirstWhere(posts, new Func1<Post, Boolean>() {
                @Override
                public Boolean call(Post post) {
                    return firstInSeqUuid.equals(post.getUuid());
                }
            });

            // An index of zero means nothing precedes the first in-seq post, and a negative index
            // means it was not found; in both cases the whole list stays in posts. Example: with
            // firstInSeq at index 3 of 10, posts 0–2 become preFirstInSeqPosts and posts 3–9 are
            // broadcast as the posts.
            if (firstInSeqIdx > 0) {
                preFirstInSeqPosts = posts.subList(0, firstInSeqIdx);
                posts = posts.subList(firstInSeqIdx, posts.size());
            }
        }
        postsResponse.setPosts(posts);

        final ChannelPostsUpdate channelPostsUpdate = new ChannelPostsUpdate(
                channelPostList__.channelUuid,
                channelPostList__.isFirstPostLoaded(),
                channelPostList__.isFirstFullscreenLoaded(),
                channelPostList__.lastUpdatedAt,
                postsResponse,
                preFirstInSeqPosts);

        // The ChannelPostsUpdate is built fully on the calling thread, and only the bus post runs
        // on the main handler.
        handlers.main().post(new Runnable() {
            @Override
            public void run() {
                log.d("broadcastChannelPostsUpdate");
                buses.main().post(channelPostsUpdate);
            }
        });
    }

    /**
     * Two disjoint sets of post uuids that the user has favorited or unfavorited here, kept until
     * Client.completePostFavoriteCreate or completePostFavoriteDelete removes them. A uuid is
     * never in both sets, because each toggle removes it from the opposite set first.
     */
    private class LocalDiff {
        // favorites
        final Set<String> favoritedPostUuids = CollectionUtils.newHashSet();
        final Set<String> unfavoritedPostUuids = CollectionUtils.newHashSet();

        /**
         * Moves the uuid from the unfavorited set to the favorited set, so the latest toggle wins.
         * Example: unfavorite then favorite P leaves P only in favoritedPostUuids.
         */
        void postFavoriteCreate(String postUuid) {
            unfavoritedPostUuids.remove(postUuid);
            favoritedPostUuids.add(postUuid);
        }

        void postFavoriteDelete(String postUuid) {
            favoritedPostUuids.remove(postUuid);
            unfavoritedPostUuids.add(postUuid);
        }

        /**
         * Rewrites a server-supplied favorites list in place to reflect pending local toggles: the
         * user is added through addOrRaise when the post is pending favorite and removed when it
         * is pending unfavorite. A null list is left alone.
         */
        void modifyFavorites(List<String> favorites, String postUuid) {
            if (null != favorites) {
                if (favoritedPostUuids.contains(postUuid)) {
                    CollectionUtils.addOrRaise(favorites, userSelfUuid);
                }
                if (unfavoritedPostUuids.contains(postUuid)) {
                    favorites.remove(userSelfUuid);
                }
            }
        }
    }

    /**
     * Merges a single post (from a socket event or a local send) into its channel's list, creating
     * the list if none is stored yet. It then saves and broadcasts the list and reports the post
     * and the unseen count to the subscription manager. With isInSeqPage and isSync both false the
     * new item gets inSeq false, although an existing in-seq item for the same uuid keeps its flag
     * when the lists are merged.
     */
    private void createOrUpdatePost(Post post) {
        String channelUuid = post.getChannelUuid();
        ChannelPostList channelPostList = channelPostListStorage.load(channelUuid);

        if (channelPostList == null) {
            channelPostList = new ChannelPostList(channelUuid);
        }

        // The return value is 1 when the post was not stored before and is not dated before the
        // first in-seq item, and 0 otherwise.
        int unseenPostCount = saveAndMergePosts(channelPostList, Arrays.asList(post), false, false);
        saveAndPostUpdate(channelPostList);
        // lastUpdatedAt has already been raised by the merge above, so the subscription manager
        // receives the list's updated timestamp together with the post.
        subManager.updateLatestPost(channelUuid, channelPostList.lastUpdatedAt,
                post, unseenPostCount);
    }

    /**
     * Mutates updPost so that an incoming copy keeps the purely local data of the stored copy.
     * Favorites are corrected by LocalDiff even when there is no stored copy.
     */
    private void mergePost(Post updPost, Post oldPost) {
        // - localCreatedAt (incoming post won't have that populated)
        // - context: if origins match then keep cached imageLocalPath; keep cached renderWidth/Height
        // - favorites: merge with locally cached favorites
        localDiff.modifyFavorites(updPost.getFavorites(), updPost.getUuid());

        if (oldPost != null) {
            // A local creation time is copied over only if the stored copy has one, so it survives
            // server updates that replace the post.
            if (oldPost.getLocalCreatedAt() != null)
                updPost.setLocalCreatedAt(oldPost.getLocalCreatedAt());

            JsonObject updContext = updPost.getContext();
            JsonObject oldContext = oldPost.getContext();

            // The imageLocalPath is carried over only if this manager's origin equals the origin
            // of both the incoming and the stored context, and the stored context has a path.
            String updOrigin = GsonUtils.propString(updContext, "origin");
            if (ObjectUtils.equals(origin, updOrigin)) {
                String oldOrigin = GsonUtils.propString(oldContext, "origin");
                String oldImageLocalPath = GsonUtils.propString(oldContext, "imageLocalPath");
                if (ObjectUtils.equals(origin, oldOrigin) && oldImageLocalPath != null)
                    updContext.addProperty("imageLocalPath", oldImageLocalPath);
            }

            // Cached render sizes above zero are copied into the incoming context, overwriting any
            // value it carries. Example: a stored renderWidth of 320 replaces whatever width
            // arrived, while a stored 0 leaves the incoming context unchanged.
            int oldRenderWidth = GsonUtils.propInt(oldContext, "renderWidth");
            if (oldRenderWidth > 0)
                updContext.addProperty("renderWidth", oldRenderWidth);

            int oldRenderHeight = GsonUtils.propInt(oldContext, "renderHeight");
            if (oldRenderHeight > 0)
                updContext.addProperty("renderHeight", oldRenderHeight);
        }
    }

    // combine imported channel/post seq. with existing one
    // - existing items also imported keep inSeq if either one was in seq
    // - sorted by either ts/localTs/anyTs
    private void mergePostListItems(List<PostListItem> dbPostSeq, List<PostListItem> impPostSeq) {
        // Expects dbPostSeq to be sorted by pliAscByTs, because this is a single-pass merge of two
        // sorted lists. An empty import leaves dbPostSeq untouched, and a duplicate uuid in the
        // import throws before anything changes.
        if (1 <= impPostSeq.size()) {
            // The imported items by uuid, used below to spot existing items that are being replaced.
            Map<String, PostListItem> impPostItems = CollectionUtils.newHashMap(impPostSeq.size());
            // put returns the earlier value for a repeated uuid, which is how a duplicate is
            // detected.
            for (PostListItem i : impPostSeq) {
                if (impPostItems.put(i.uuid, i) != null) {
                    throw new IllegalStateException("updItems cannot include multiple entries for uuid '" + i.uuid + "'");
                }
            }
            // Sorts the caller's list in place, so importedItems in saveAndMergePosts is reordered
            // as a side effect.
            Collections.sort(impPostSeq, pliAscByTs);

            // merge dbChannel/postList and impChannel/postList into dbPostSeqNew
            Iterator<PostListItem> impItemIt = impPostSeq.iterator(); // sorted by ts!
            PostListItem impItem = impItemIt.hasNext() ? impItemIt.next() : null;

            List<PostListItem> dbPostSeqNew = CollectionUtils.newArrayList(dbPostSeq.size() + impPostSeq.size());

            // A worked case: db [A ts10, B ts20] and import [B' ts20, C ts15] (sorted to [C, B']).
            // A is added. At B, C sorts before B and is added, while B' is not strictly before B
            // when their timestamps match. B is imported, so it is dropped after inSeq is combined
            // into B'. B' is then appended after the loop, giving [A, C, B'].
            for (PostListItem dbPostListItem : dbPostSeq) {
                // add all imported items that sort before the current one
                while (impItem != null && isTsBefore(impItem, dbPostListItem)) {
                    dbPostSeqNew.add(impItem);
                    impItem = impItemIt.hasNext() ? impItemIt.next() : null;
                }

                // An existing item that is also imported is replaced: it is skipped here, and the
                // imported item is emitted at its own sorted position instead.
                PostListItem impPostItem = impPostItems.get(dbPostListItem.uuid);

                if (impPostItem == null) { // not imported
                    dbPostSeqNew.add(dbPostListItem);
                }
                else { // imported item replaces existing one
                    // impPostItem may already have been added to dbPostSeqNew, but it is the same
                    // object, so setting the flag here also changes the list entry.
                    impPostItem.inSeq = impPostItem.inSeq || dbPostListItem.inSeq;
                }
            }

            // impItem holds the one imported item already pulled from the iterator but not yet
            // emitted. It must be added before draining the rest, or it would be lost.
            if (impItem != null) {
                dbPostSeqNew.add(impItem);
            }
            while (impItemIt.hasNext()) {
                dbPostSeqNew.add(impItemIt.next());
            }

            // Replaces the contents in place, because the list is the ChannelPostList's own items
            // field and not a copy.
            dbPostSeq.clear();
            dbPostSeq.addAll(dbPostSeqNew);
        }
    }

    // merge new sync/page set into storage, returns the number of previously unknown posts
    private int saveAndMergePosts(ChannelPostList channelPostList, List<Post> posts, boolean isInSeqPage, boolean isSync) {
        // Walks the incoming posts together with their stored copies, drops incoming copies that
        // are older than the stored ones, merges local data into the rest, and computes each
        // post's inSeq flag. It then upserts the posts, merges their list items into
        // channelPostList.items, and advances lastApiSyncAt (only for syncs), lastUpdatedAt and
        // localLastUpdatedAt. The ChannelPostList is changed in memory and is not saved here.
        List<String> uuids = CollectionUtils.map(posts, PostsUtils.uuid);
        // The loop pairs posts with stored copies by advancing one iterator in step with posts, so
        // this relies on load returning stored posts in the order of uuids, with missing ones
        // omitted.
        List<Post> dbPosts = postStorage.load(uuids);

        Iterator<Post> dbPostIt = dbPosts.iterator();
        PostListItem firstInSeq = channelPostList.firstInSeq();
        // The first in-seq item's ts, or its localTs if ts is absent, becomes the cutoff date for
        // posts arriving outside in-seq pages.
        Date firstInSeqTs = firstInSeq != null ? new Date(pliAnyTs.apply(firstInSeq)) : null;
        Post dbPost = dbPostIt.hasNext() ? dbPostIt.next() : null;

        // prep model item list
        // prep posts for storage (upserts/updates only, no deletes)
        List<PostListItem> importedItems = CollectionUtils.newArrayList(posts.size());
        List<Post> upsertPosts = CollectionUtils.newArrayList(posts.size());
        int unseenPostCount = 0;

        // The in-seq/unseen decision is made for each post. Example: on a sync (isInSeqPage false,
        // isSync true) with firstInSeq at t=100, a new post created at t=150 gets inSeq true and
        // counts as unseen, while a new post created at t=50 gets inSeq false and is not counted.
        for (Post post : posts) {
            boolean postExists = false;

            if ((dbPost != null) && dbPost.getUuid().equals(post.getUuid())) {
                // An incoming copy with an older updatedAt than the stored one is skipped
                // entirely: it is not saved, not listed and not counted. This is how local edits
                // stamped with localLastUpdatedAt outlive stale server copies. Equal timestamps
                // are merged.
                if (isUpdatedBefore(post, dbPost)) {
                    dbPost = dbPostIt.hasNext() ? dbPostIt.next() : null;
                    continue;
                }
                postExists = true;
                mergePost(post, dbPost);
                dbPost = dbPostIt.hasNext() ? dbPostIt.next() : null;
            }

            // posts older than the first in-seq item are only in seq on in-seq pages
            boolean inSeq;
            if (!isInSeqPage && (firstInSeq != null) && ordDateAsc.compare(post.getCreatedAt(), firstInSeqTs) < 0) {
                inSeq = false;
            }
            else {
                inSeq = isSync;
                if (!postExists) {
                    // Only posts with no stored copy count as unseen, and only when they are not
                    // dated before the first in-seq item (or arrive on an in-seq page).
                    unseenPostCount++;
                }
            }

            importedItems.add(toPostListItem(post, inSeq));
            upsertPosts.add(post);
        }
        // Saved before the list merge. When every post was skipped, upsertPosts is empty and
        // maxTimestamp returns null.
        postStorage.save(upsertPosts);

        mergePostListItems(channelPostList.items, importedItems);

        // The newest timestamp among the saved posts, as computed by PostsUtils.maxTs; null when
        // nothing was saved.
        Date updatedAt = maxTimestamp(upsertPosts);
        if (isSync) {
            // Only syncs advance lastApiSyncAt, which channelPostsSync later sends as the starting
            // point of the next incremental sync.
            channelPostList.lastApiSyncAt = ordDateAsc.max(channelPostList.lastApiSyncAt, updatedAt);
        }
        channelPostList.lastUpdatedAt = ordDateAsc.max(channelPostList.lastUpdatedAt, updatedAt);
        // Keeps the local edit timestamp past the newest timestamp seen in any channel, so later
        // local edits are not skipped as older than merged server posts.
        localLastUpdatedAt = ordDateAsc.max(localLastUpdatedAt, DateUtils.inc(channelPostList.lastUpdatedAt));

        return unseenPostCount;
    }

    /**
     * Persists the list and broadcasts it built from the stored posts; it must run after
     * saveAndMergePosts so that the broadcast sees the merged items.
     */
    private void saveAndPostUpdate(ChannelPostList channelPostList) {
        channelPostListStorage.save(channelPostList);
        broadcastChannelPostsUpdate(channelPostList);
    }

    /**
     * Used after single-post edits. The post's list item is not changed, and the broadcast happens
     * only if the channel already has a stored list.
     */
    private void saveAndPostUpdate(Post post) {
        postStorage.save(post);
        ChannelPostList channelPostList = channelPostListStorage.load(post.getChannelUuid());
        if (channelPostList != null)
            broadcastChannelPostsUpdate(channelPostList);
    }

    /**
     * Adopts the header/footer from a response and persists it on the background handler only when
     * it differs from the current one, so unchanged pages cause no write.
     */
    private void updateHtmlHeaderFooter(PostsResponse postsResponse) {
        final HtmlHeaderFooter newHhf = new HtmlHeaderFooter(postsResponse.getPostHeader(), postsResponse.getPostFooter());
        // newHhf is the receiver, so a still-null htmlHeaderFooter simply compares as different
        // and gets replaced.
        if (!newHhf.equals(htmlHeaderFooter)) {
            htmlHeaderFooter = newHhf;

            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    HtmlHeaderFooter.save(postMetaStorage, newHhf);
                }
            });
        }
    }

    // feed fetched in-seq posts into posts db
    private final Action1<PostsResponse> postsInSeqOkAction(final String channelUuid, final boolean olderThanLastSynced) {
        // Produces the success handler for full fetches and older pages. Posts are merged as
        // in-seq sync data (both flags true), so all of them get inSeq true and lastApiSyncAt
        // advances.
        return new Action1<PostsResponse>() {
            @Override
            public void call(PostsResponse postsResponse) {
                updateHtmlHeaderFooter(postsResponse);

                ChannelPostList channelPostList = channelPostListStorage.load(channelUuid);
                // When the cache is too old to sync, the stored item list is replaced by a fresh
                // one; the posts themselves stay in PostStorage.
                if ((channelPostList == null) || olderThanLastSynced) {
                    channelPostList = new ChannelPostList(channelUuid);
                }

                saveAndMergePosts(channelPostList, postsResponse.getPosts(), true, true);

                int postCount = postsResponse.getPosts().size();
                // A short page ends the history. Example: a page of 12 posts (fewer than 30) marks
                // the first post as loaded, so channelPostsPage stops fetching.
                if (postCount < pageSize) {
                    channelPostList.setFirstPostLoaded();
                }

                saveAndPostUpdate(channelPostList);
            }
        };
    }

    /**
     * Receives socket events from the background bus and folds them into the cache. Create and
     * update are handled the same way, because saveAndMergePosts upserts.
     */
    private class SocketEventSubscriber {
        @Subscribe
        public void onPostCreate(PostCreate event) {
            Post post = event.getPostData().getPost();
            // The return values are unused; the calls make the post cache its title and summary
            // before it is stored.
            post.getTitle(context);
            post.getSummary(context);

            createOrUpdatePost(post);
        }

        @Subscribe
        public void onPostUpdate(PostUpdate event) {
            Post post = event.getPostData().getPost();
            post.getTitle(context);
            post.getSummary(context);

            createOrUpdatePost(post);
        }

        /**
         * Applies only to posts already stored. The event's favorites list replaces the stored one
         * after pending local toggles are applied, and updatedAt is left as stored.
         */
        @Subscribe
        public void onPostUpdateFavorites(PostUpdateFavorites event) {
            String postUuid = event.getPostData().getPost().getUuid();
            // An unknown post is ignored: favorites arriving for a post that is not cached are
            // dropped.
            Post post = postStorage.load(postUuid);
            if (post != null) {
                List<String> favorites = event.getPostData().getPost().getFavorites();

                // inject local diff (to counter async nature => race conditions)
                localDiff.modifyFavorites(favorites, postUuid);

                // modifyFavorites does nothing to a null list, so a null from the event replaces
                // the stored favorites as is.
                post.setFavorites(favorites);
                saveAndPostUpdate(post);
            }
        }
    }

    /**
     * Public operations of the manager. Observable methods defer their work to subscription on the
     * background scheduler and deliver on the main scheduler, while void methods post their work
     * to the background handler.
     */
    public class Client implements PostManager {
        @Override
        public Observable<Void> channelPostsPage(final String channelUuid) {
            // defer delays the storage read until subscription, and subscribeOn moves it to the
            // background scheduler.
            return Observable.defer(new Func0<Observable<Void>>() {
                @Override
                public Observable<Void> call() {
                    ChannelPostList channelPostList = channelPostListStorage.load(channelUuid);
                    PostListItem firstInSeq = channelPostList.firstInSeq();
                    Observable<Void> result;

                    if (firstInSeq == null) {
                        // Paging goes backwards from the first in-seq item, so a channel that was
                        // never synced cannot be paged.
                        result = Observable.error(new RuntimeException("posts page '" + channelUuid + "' w/o sync"));
                    }
                    else if (channelPostList.isFirstPostLoaded()) {
                        // Completes without a request once a short page has shown there is no
                        // older history.
                        result = Observable.empty();
                    }
                    else {
                        String msg = String.format("posts page '%s' '%s'", channelUuid, firstInSeq.uuid);
                        log.d(msg);

                        // Requests up to 30 posts before the first in-seq post, merges them on the
                        // background scheduler, logs errors, and exposes only completion or error
                        // to the caller.
                        result = postsClient.getPostsBefore(channelUuid, firstInSeq.uuid, pageSize, null)
                                .observeOn(handlers.schedBg())
                                .doOnNext(postsInSeqOkAction(channelUuid, false))
                                .doOnError(LogUtils.logErrorAction(log.tag, msg)).ignoreElements().cast(Void.class);
                    }

                    return result;
                }
            }).subscribeOn(handlers.schedBg()).observeOn(handlers.schedMain());
        }

        @Override
        public Observable<Void> channelPostsPageFullscreen(final String channelUuid) {
            // Pages backwards through fullscreen posts only, starting from the oldest known
            // fullscreen item or from the first in-seq item. The result is merged as non-in-seq,
            // non-sync data, so lastApiSyncAt does not move.
            return Observable.defer(new Func0<Observable<Void>>() {
                @Override
                public Observable<Void> call() {
                    ChannelPostList channelPostList = channelPostListStorage.load(channelUuid);
                    PostListItem firstInSeq = channelPostList.firstInSeq();
                    Observable<Void> result;

                    if (firstInSeq == null) {
                        result = Observable.error(new RuntimeException("posts pageFullscreen '" + channelUuid + "' w/o sync"));
                    }
                    else if (channelPostList.isFirstFullscreenLoaded()) {
                        // Rebroadcasts the cached list so the caller still gets an update, even
                        // though nothing is fetched.
                        broadcastChannelPostsUpdate(channelPostList);
                        result = Observable.empty();
                    }
                    else {
                        // page from the oldest known fullscreen post, falling back to firstInSeq
                        PostListItem firstFs = channelPostList.firstFullscreen();
                        if (firstFs == null) {
                            firstFs = firstInSeq;
                        }
                        String msg = String.format("posts pageFullscreen '%s' '%s' %s", channelUuid, firstFs.uuid, fullscreenTemplateKeys);
                        log.d(msg);

                        // The template key list makes the server return only image and giphy
                        // posts.
                        result = postsClient.getPostsBefore(channelUuid, firstFs.uuid, pageSize, fullscreenTemplateKeys)
                                .observeOn(handlers.schedBg())
                                .doOnNext(new Action1<PostsResponse>() {
                                    @Override
                                    public void call(PostsResponse postsResponse) {
                                        updateHtmlHeaderFooter(postsResponse);

                                        ChannelPostList channelPostList = channelPostListStorage.load(channelUuid);

                                        // Merged with both flags false: fetched posts dated before
                                        // the first in-seq item get inSeq false, so they do not
                                        // alter the in-seq sequence.
                                        saveAndMergePosts(channelPostList, postsResponse.getPosts(), false, false);

                                        int postCount = postsResponse.getPosts().size();
                                        // A short page on a non-empty list marks fullscreen
                                        // history as complete. Example: 5 posts returned with 40
                                        // items listed sets the flag.
                                        if ((channelPostList.items.size() > 0) && (postCount < pageSize)) {
                                            channelPostList.setFirstFullscreenLoaded();
                                        }

                                        saveAndPostUpdate(channelPostList);
                                    }
                                }).doOnError(LogUtils.logErrorAction(log.tag, msg)).ignoreElements().cast(Void.class);
                    }

                    return result;
                }
            }).subscribeOn(handlers.schedBg()).observeOn(handlers.schedMain());
        }

        @Override
        public Observable<Post> postGet(final String postUuid) {
            return Observable.create(new Observable.OnSubscribe<Post>() {
                @Override
                public void call(Subscriber<? super Post> subscriber) {
                    Post post = postStorage.load(postUuid);
                    if (post != null) {
                        subscriber.onNext(post);
                    }
                }
            });
        }

        @Override
        public void channelPostsSync(final String channelUuid, final boolean cachedOk) {
            // Runs on the background handler. It optionally shows the cached list first, then
            // either syncs incrementally from lastApiSyncAt or, without a sync point, fetches the
            // newest page.
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    ChannelPostList channelPostList = channelPostListStorage.load(channelUuid);

                    // cachedOk allows the UI to show stored posts immediately while the network
                    // request is pending.
                    if (channelPostList != null && cachedOk) {
                        broadcastChannelPostsUpdate(channelPostList);
                    }

                    // Incremental sync needs a stored list that has completed at least one sync,
                    // since lastApiSyncAt is set only by merges made with isSync true.
                    if (channelPostList != null && channelPostList.lastApiSyncAt != null) {
                        final String lastUpdAt = Iso8601Utils.format(channelPostList.lastApiSyncAt);

                        log.d("posts sync(%s) '%s'", lastUpdAt, channelUuid);
                        // Asks for changes since lastApiSyncAt, passing 60 along with the ISO 8601
                        // timestamp.
                        postsClient.syncPosts(channelUuid, lastUpdAt, 60).observeOn(handlers.schedBg())
                                .subscribe(new Action1<PostsSync>() {
                                    @Override
                                    public void call(PostsSync postsSync) {
                                        final ChannelPostList channelPostList   = channelPostListStorage.load(channelUuid);
                                        // When the sync result leaves a gap, the cached list is
                                        // discarded and the newest page is fetched instead of
                                        // merging the changes.
                                        if (isTooOldToSync(channelPostList, postsSync))
                                            pcGetPosts(channelUuid, pageSize, true, false);
                                        else {
                                            saveAndMergePosts(channelPostList, postsSync.getPosts(), false, true);
                                            saveAndPostUpdate(channelPostList);
                                        }
                                    }
                                }, LogUtils.logErrorAction(log.tag, "posts sync(" + lastUpdAt + ") '" + channelUuid + "'"));
                    }
                    else {
                        // firstLoad is true only when no list is stored, so that a failed fetch
                        // still gives the UI an empty first update.
                        pcGetPosts(channelUuid, pageSize, false, channelPostList == null);
                    }
                }
            });
        }

        /**
         * Detects a gap between the synced changes and the cached sequence: the result is
         * incomplete (fewer posts than paging's total), and its last post was created after the
         * first in-seq item. Example: total 80, 60 returned, last post created at t=500 while
         * firstInSeq is at t=300, so the result is too old.
         */
        private boolean isTooOldToSync(ChannelPostList channelPostList, PostsSync postsSync) {
            boolean isTooOld = false;

            List<Post> posts = postsSync.getPosts();
            if (posts.size() >= 1) {
                Paging paging = postsSync.getPaging();
                Post lastPost = posts.get(posts.size() - 1);

                PostListItem firstInSeq = channelPostList.firstInSeq();
                isTooOld = posts.size() < paging.getTotal() && pliAnyTs.apply(firstInSeq) < lastPost.getCreatedAt().getTime();
            }

            return isTooOld;
        }

        /**
         * Fetches the newest count posts and merges them as an in-seq sync page.
         * olderThanLastSynced makes the success handler start a fresh item list.
         */
        private void pcGetPosts(final String channelUuid, int count, final boolean olderThanLastSynced, final boolean firstLoad) {
            final String msg = String.format("posts sync() '%s'%s", channelUuid, olderThanLastSynced ? " discardCache" : "");
            log.d(msg);

            postsClient.getPosts(channelUuid, count).observeOn(handlers.schedBg()).subscribe(postsInSeqOkAction(channelUuid, olderThanLastSynced),
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            LogUtils.logErrorAction(log.tag, msg).call(throwable);

                            // Only failures produce this broadcast; successful fetches broadcast
                            // through postsInSeqOkAction.
                            if (firstLoad) {
                                // broadcast an empty post list so that the UI gets a first update
                                broadcastChannelPostsUpdate(new ChannelPostList(channelUuid));
                            }
                        }
                    });
        }

        @Override
        public void postDelete(final String postUuid) {
            // Marks the post deleted locally instead of removing it, so the item stays in the list
            // and the stored post carries deletedAt.
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        // Both stamps use localLastUpdatedAt, so server copies older than this
                        // edit are skipped by saveAndMergePosts.
                        post.setDeletedAt(localLastUpdatedAt);
                        post.setUpdatedAt(localLastUpdatedAt);

                        // The request is enqueued on the main handler while the save and broadcast
                        // continue on the background thread.
                        handlers.main().post(new Runnable() {
                            @Override
                            public void run() {
                                reqQueue.enqueue(new PendingDeletePost(post.getChannelUuid(), post.getUuid()));
                            }
                        });

                        saveAndPostUpdate(post);
                    }
                }
            });
        }

        @Override
        public void postMessageUpdate(final String channelUuid, final String postUuid, final String message) {
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        JsonObject context = post.getContext();

                        // The old value is saved before it is overwritten; an absent message is
                        // stored as whatever propString returns for it.
                        context.addProperty("oldMessage", GsonUtils.propString(context, "message"));
                        context.addProperty("message", message);

                        // refresh cache
                        post.isSummaryCached = false;
                        // The cached flags are cleared before each getter call, so the summary and
                        // title are recomputed from the new message.
                        post.getSummary(PostManagerImpl.this.context);
                        post.isTitleCached = false;
                        post.getTitle(PostManagerImpl.this.context);

                        post.setUpdatedAt(localLastUpdatedAt);

                        handlers.main().post(new Runnable() {
                            @Override
                            public void run() {
                                reqQueue.enqueue(new PendingPostMessageUpdate(post.getChannelUuid(), post.getUuid(), message));
                            }
                        });

                        saveAndPostUpdate(post);

                        // A null timestamp and zero unseen posts are passed, so the subscription
                        // manager gets the edited post without a new count.
                        subManager.updateLatestPost(channelUuid, null, post, 0);
                    }
                }
            });
        }

        /**
         * Called with the outcome of a message update request. Success needs no action, while
         * failure restores "message" from "oldMessage", removes "oldMessage", and refreshes
         * caches, storage, the broadcast and the latest post.
         */
        public void completePostMessageUpdate(final String postUuid, boolean ok) {
            if (!ok) {
                handlers.bg().post(new Runnable() {
                    @Override
                    public void run() {
                        final Post post = postStorage.load(postUuid);
                        if (post != null) {
                            JsonObject context = post.getContext();

                            // restore the previous message
                            context.addProperty("message", GsonUtils.propString(context, "oldMessage"));
                            // Removed so that a later failed edit cannot restore a stale value
                            // from an earlier one.
                            context.remove("oldMessage");

                            // refresh cache
                            post.isSummaryCached = false;
                            post.getSummary(PostManagerImpl.this.context);
                            post.isTitleCached = false;
                            post.getTitle(PostManagerImpl.this.context);

                            post.setUpdatedAt(localLastUpdatedAt);

                            saveAndPostUpdate(post);

                            subManager.updateLatestPost(post.getChannelUuid(), null, post, 0);
                        }
                    }
                });
            }
        }

        @Override
        public void postDeliveryStatusUpdate(final String postUuid, final PostDeliveryStatus deliveryStatus) {
            // Sets the delivery status and bumps updatedAt so that the change wins against older
            // server copies, then saves and broadcasts.
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        post.setDeliveryStatus(deliveryStatus);

                        post.setUpdatedAt(localLastUpdatedAt);

                        saveAndPostUpdate(post);
                    }
                }
            });
        }

        @Override
        public void postGifShuffle(final String postUuid) {
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        JsonObject context = post.getContext();

                        // find the current image among the alternatives and advance to the next one
                        String imageUrl = GsonUtils.propString(context, "imageUrl");
                        JsonArray alternatives = context.getAsJsonArray("alternatives");
                        int alternativesCount = alternatives.size();
                        int alternativesFound = 0;

                        // After the loop, alternativesFound is the index of the matching
                        // alternative, or the count when none matches.
                        for (; alternativesFound < alternativesCount ; alternativesFound++) {
                            JsonElement alternativeElt = alternatives.get(alternativesFound);
                            if (alternativeElt.isJsonObject() && imageUrl.equals(GsonUtils.propString(alternativeElt.getAsJsonObject(), "imageUrl")))
                                break;
                        }

                        // Example with 3 alternatives: a match at index 1 picks 2, a match at
                        // index 2 wraps to 0, and no match (index 3) picks (3 + 1) % 3 = 1.
                        JsonObject nextAlternativeContext = alternatives.get((alternativesFound + 1) % alternativesCount).getAsJsonObject();
                        if (nextAlternativeContext != null) {
                            // Every property of the chosen alternative is copied over the post's
                            // context, replacing its current imageUrl and any other overlapping
                            // keys.
                            for (Map.Entry<String,JsonElement> entry : nextAlternativeContext.entrySet()) {
                                context.add(entry.getKey(), entry.getValue());
                            }

                            post.setUpdatedAt(localLastUpdatedAt);

                            log.d("updateContext '%s' '%s'", post.getChannelUuid(), post.getUuid());
                            // The server call runs independently of the save below, and its result
                            // is only logged.
                            postsClient.updatePostContext(post.getChannelUuid(), post.getUuid(), nextAlternativeContext, null)
                                    .observeOn(handlers.schedBg()).subscribe(LogUtils.logOkAction(log.tag, "gif.shuffle '" + postUuid + "'"),
                                                              LogUtils.logErrorAction(log.tag, "gif.shuffle '" + postUuid + "'"));

                            saveAndPostUpdate(post);
                        }
                    }
                }
            });
        }

        @Override
        public void postImageSizeUpdate(final String postUuid, final Point wh) {
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        JsonObject context = post.getContext();
                        if (context != null) {
                            context.remove("width");
                            context.addProperty("width", wh.x);
                            context.remove("height");
                            context.addProperty("height", wh.y);

                            post.setUpdatedAt(localLastUpdatedAt);

                            saveAndPostUpdate(post);
                        }
                    }
                }
            });
        }

        @Override
        public void postRenderSizeUpdate(final String postUuid, final Point wh) {
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        JsonObject context = post.getContext();
                        if (context != null) {
                            boolean dirty = false;

                            int renderWidth = GsonUtils.propInt(context, "renderWidth");
                            // A stored value below 1 counts as unset and is always overwritten.
                            if (renderWidth < 1 || renderWidth != wh.x) {
                                context.addProperty("renderWidth", wh.x);
                                dirty = true;
                            }
                            int renderHeight = GsonUtils.propInt(context, "renderHeight");
                            if (renderHeight < 1 || renderHeight != wh.y) {
                                context.addProperty("renderHeight", wh.y);
                                dirty = true;
                            }

                            // stored without touching updatedAt and without broadcasting
                            if (dirty) {
                                postStorage.save(post);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void postPaletteUpdate(final String postUuid, @ColorInt final int bkgColor, @ColorInt final int urlTextColor) {
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        JsonObject context = post.getContext();
                        if (context != null) {
                            boolean dirty = false;

                            // Both colours are compared with what propInt returns for the stored
                            // key.
                            if (GsonUtils.propInt(context, "CachedBkgColor") != bkgColor) {
                                context.addProperty("CachedBkgColor", bkgColor);
                                dirty = true;
                            }
                            if (GsonUtils.propInt(context, "CachedUrlTextColor") != urlTextColor) {
                                context.addProperty("CachedUrlTextColor", urlTextColor);
                                dirty = true;
                            }

                            // stored without touching updatedAt and without broadcasting
                            if (dirty) {
                                postStorage.save(post);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public Observable<Void> postSend(final String channelUuid, final Post post) {
            return Observable.defer(new Func0<Observable<Void>>() {
                @Override
                public Observable<Void> call() {
                    post.getTitle(context);
                    post.getSummary(context);

                    // Runs before any network call, so the post appears in the channel list
                    // immediately.
                    createOrUpdatePost(post);

                    // onmyway and image posts are not sent as messages here
                    Observable<Void> postSend;
                    Template template = post.getTemplate();
                    if ((template == null) || !("message_onmyway".equals(template.getName()) || "message_image".equals(template.getName()))) {
                        final Message message = new Message(post.getUuid(),
                                GsonUtils.propString(post.getContext(), "message"),
                                GsonUtils.propString(post.getContext(), "origin"));

                        log.d("send '%s' '%s'", channelUuid, message.getUuid());
                        // On success the response is ignored apart from marking the post
                        // delivered.
                        postSend = postsClient.postMessage(channelUuid, message).observeOn(handlers.schedBg())
                                .doOnNext(new Action1<Post>() {
                                    @Override
                                    public void call(Post _post) {
                                        // Runs through the background handler, so the status
                                        // change is stored and broadcast asynchronously.
                                        postDeliveryStatusUpdate(message.getUuid(), PostDeliveryStatus.POST_DELIVERED);
                                    }
                                }).ignoreElements().cast(Void.class).onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
                                    @Override
                                    public Observable<Void> call(Throwable throwable) {
                                        // Non-null only for a payment error; every other failure
                                        // is treated as retryable.
                                        SendPostException sendPostException = getSendError(throwable, message.getUuid());
                                        Observable<Void> errorResult;

                                        if (sendPostException != null) {
                                            log.e("Error sending message: " + LogUtils.throwableToString(throwable), throwable);

                                            // set state to error
                                            postDeliveryStatusUpdate(message.getUuid(), PostDeliveryStatus.POST_DELIVERY_FAILED);
                                            // Failed delivery is recorded on the post, and the
                                            // error is passed to the subscriber.
                                            errorResult = Observable.error(sendPostException);
                                        }
                                        else {
                                            // queue the message for a later retry
                                            reqQueue.enqueue(new PendingMessage(channelUuid, message));
                                            // Completes empty so that the caller sees no error for
                                            // a message that has been queued.
                                            errorResult = Observable.empty();
                                        }
                                        return errorResult;
                                    }
                                });
                    }
                    else {
                        postSend = Observable.empty();
                    }
                    return postSend;
                }
            }).subscribeOn(handlers.schedBg()).observeOn(handlers.schedMain());
        }

        /**
         * Turns a Retrofit failure into a SendPaymentException when its body parses as an
         * ErrorResponse whose errors object has a "payment" key. Any other throwable, an
         * unparsable body or another error shape returns null.
         */
        private SendPostException getSendError(Throwable e, String postUuid) {
            SendPostException sendPostException = null;
            if (e instanceof RetrofitError) {
                ErrorResponse errorResponse = null;
                RetrofitError retrofitError = (RetrofitError) e;

                try {
                    errorResponse = (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
                }
                catch (Exception ex) {
                    log.w("failed parsing error response: " + LogUtils.retrofitErrorToString((RetrofitError) e), ex);
                }

                // Uses the server's error message as the exception's user-facing message.
                if ((errorResponse != null) && (errorResponse.getError() != null)) {
                    JsonElement errors = errorResponse.getError().getErrors();
                    if ((errors != null) && errors.isJsonObject()) {
                        if (errors.getAsJsonObject().has("payment")) {
                            sendPostException = new SendPaymentException(
                                    "error sending payment '" + postUuid + "'", errorResponse.getError().getMsg(), e);
                        }
                    }
                }
            }
            return sendPostException;
        }

        @Override
        public void postAddFavorite(final String channelUuid, final String postUuid) {
            // Enqueued even if the post turns out not to be stored.
            reqQueue.enqueue(new PendingPostFavoriteCreate(channelUuid, postUuid));
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        List<String> favorites = post.getFavorites();
                        if (null == favorites) {
                            favorites = CollectionUtils.newArrayList(1);
                            post.setFavorites(favorites);
                        }

                        // A post without favorites gets a new single-capacity list first, so it
                        // can be added to.
                        CollectionUtils.addOrRaise(favorites, userSelfUuid);
                        post.setUpdatedAt(localLastUpdatedAt);

                        // Recorded so that a favorites event arriving before the server has
                        // processed this request still shows the post as favorited.
                        localDiff.postFavoriteCreate(postUuid);
                        saveAndPostUpdate(post);
                    }
                }
            });
        }

        /**
         * Clears the pending favorite once the server has confirmed it, after which incoming
         * favorites lists are taken as they are.
         */
        public void completePostFavoriteCreate(String postUuid) {
            localDiff.favoritedPostUuids.remove(postUuid);
        }

        @Override
        public void postDeleteFavorite(final String channelUuid, final String postUuid) {
            reqQueue.enqueue(new PendingPostFavoriteDelete(channelUuid, postUuid));
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    final Post post = postStorage.load(postUuid);
                    if (post != null) {
                        if (post.getFavorites() != null) {
                            post.getFavorites().remove(userSelfUuid);
                        }
                        post.setUpdatedAt(localLastUpdatedAt);

                        // Also removes the uuid from the pending-favorite set, so only the latest
                        // toggle is applied to incoming lists.
                        localDiff.postFavoriteDelete(postUuid);

                        saveAndPostUpdate(post);
                    }
                }
            });
        }

        /**
         * Clears the pending unfavorite once the server has confirmed it.
         */
        public void completePostFavoriteDelete(String postUuid) {
            localDiff.unfavoritedPostUuids.remove(postUuid);
        }
    }

    /**
     * Strict comparison: items with equal timestamps are not before each other, which places an
     * imported item after existing items it ties with.
     */
    private static boolean isTsBefore(PostListItem i1, PostListItem i2) {
        return 0 > pliAscByTs.compare(i1, i2);
    }

    /**
     * Strictly older only, so a copy with the same updatedAt is still merged. Both dates must be
     * non-null.
     */
    private static boolean isUpdatedBefore(Post p1, Post p2) {
        return p1.getUpdatedAt().compareTo(p2.getUpdatedAt()) < 0;
    }

    /**
     * Returns null for an empty list; callers rely on ordDateAsc.max treating that null as lowest
     * when advancing timestamps.
     */
    private static Date maxTimestamp(List<Post> posts) {
        if (posts.isEmpty())
            return null;

        // Each post contributes the single timestamp given by PostsUtils.maxTs.
        List<Date> timestamps = CollectionUtils.map(posts, PostsUtils.maxTs);
        return ordDateAsc.max(timestamps);
    }

    /**
     * Builds a list item for a post. Example: a local post created with createdAt and
     * localCreatedAt both at 1000 becomes ts null, localTs 1000, while a server post at 1000
     * without a local time keeps ts 1000 and localTs null.
     */
    private static PostListItem toPostListItem(Post post, boolean inSeq) {
        Long ts = post.getCreatedAt().getTime();
        Long localTs = (post.getLocalCreatedAt() != null)
                ? post.getLocalCreatedAt().getTime() : null;

        // condense
        if (ObjectUtils.equals(ts, localTs)) {
            // Storing the duplicate only once leaves pliAnyTs still yielding 1000 for such an
            // item.
            ts = null;
        }

        return new PostListItem(post.getUuid(), ts, localTs, inSeq, isFullscreen(post));
    }

    /**
     * True only for templates named in fullscreenTemplateKeys; posts without a template are never
     * fullscreen.
     */
    private static boolean isFullscreen(Post post) {
        return (post.getTemplate() != null) && fullscreenTemplateKeys.contains(post.getTemplate().getName());
    }
}
