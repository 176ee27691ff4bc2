/*
 * Maintains the subscription list for the rest of the app from four sources: full syncs
 * (updateSubscriptions), incremental syncs (mergeSubscriptions), new or changed posts
 * (updateLatestPost), and socket events handled by SocketEventSubscriber. Local edits made through
 * Client first enqueue a pending server request, then apply the same change on the bg thread
 * through update, so the UI updates before the server answers. Every write ends in saveAndPost or
 * removeAndPost, which store the subscription, re-sort and save the list, and post events.
 * Invitation accept and block return an observable that completes only when the matching complete*
 * method is called. create must run before the manager is used.
 */
package com.brateria.data;

import android.content.Context;

import com.brateria.model.Channel;
import com.brateria.model.LoginResponse;
import com.brateria.model.NotificationStatus;
import com.brateria.model.Post;
import com.brateria.model.PostChannelResponse;
import com.brateria.model.PostSummary;
import com.brateria.model.Subscription;
import com.brateria.model.UsersInvite;
import com.brateria.model.bus.SubscriptionEvent;
import com.brateria.model.bus.SubscriptionListEvent;
import com.brateria.model.pending.PendingChannelMarkRead;
import com.brateria.model.pending.PendingChannelNameUpdate;
import com.brateria.model.pending.PendingChannelUserDelete;
import com.brateria.model.pending.PendingInvitationAccept;
import com.brateria.model.pending.PendingInvitationReject;
import com.brateria.model.pending.PendingNotificationStatusUpdate;
import com.brateria.model.socketio.ChannelMarkRead;
import com.brateria.model.socketio.ChannelNotificationStatusUpdate;
import com.brateria.model.socketio.ChannelUpdate;
import com.brateria.model.socketio.SubscriptionCreate;
import com.brateria.model.socketio.SubscriptionDelete;
import com.brateria.model.socketio.SubscriptionUpdate;
import com.brateria.net.PostsClient;
import com.brateria.net.RequestQueue;
import com.brateria.util.CollectionUtils;
import com.brateria.util.DateUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Keeps the user's subscriptions: each one in SubscriptionStorage (keyed by channel uuid) and
 * their order, newest first, in SubscriptionListStorage. Changes are posted on the main bus as a
 * SubscriptionEvent for the changed subscription and a SubscriptionListEvent (channel uuids) when
 * the list or its order changed. The list and the storages are only touched on the bg thread.
 */
public class SubscriptionManagerImpl implements ManagerLifecycle {

    private static final TaggedLog log = TaggedLog.of(SubscriptionManagerImpl.class);

    private final Buses buses;
    private final ContactManager contactManager;
    private final Context context;
    private final Handlers handlers;
    private final PostsClient postsClient;
    private final RequestQueue reqQueue;
    private final SubscriptionListStorage subscriptionListStorage;
    private final SubscriptionStorage subscriptionStorage;

    /**
     * The user's own uuid, read once. It keeps the user's own posts out of the unread count,
     * detects the user leaving a channel, and is ignored when looking for a one-on-one chat.
     */
    private final String userSelfUuid;

    /**
     * The single SubscriptionManager returned by getClient; it shares this instance's state.
     */
    private final Client client = new Client();
    /**
     * Kept apart from this class so that socket events arrive on the bg bus while the producer
     * stays on the main bus.
     */
    private final SocketEventSubscriber socketEventSubscriber = new SocketEventSubscriber();

    /**
     * bg thread only. Null until the list was loaded from disk or set by the first full sync.
     */
    private List<SubscriptionListItem> items = null;

    /**
     * The channel uuids of items, for the producer on the main thread; null while items is.
     */
    private volatile List<String> channelUuids = null;

    /**
     * main thread only: the invitation requests waiting for their complete* call.
     */
    private final Map<String, PublishSubject<Void>> pendingInvitations = new HashMap<>();

    public SubscriptionManagerImpl(Buses buses, ContactManager contactManager, Context context,
                                   Handlers handlers, LoginResponse loginResponse, PostsClient postsClient,
                                   RequestQueue reqQueue, SubscriptionListStorage subscriptionListStorage,
                                   SubscriptionStorage subscriptionStorage) {
        this.buses = buses;
        this.contactManager = contactManager;
        this.context = context;
        this.handlers = handlers;
        this.postsClient = postsClient;
        this.reqQueue = reqQueue;
        this.subscriptionListStorage = subscriptionListStorage;
        this.subscriptionStorage = subscriptionStorage;

        // loginResponse must carry the user self.
        this.userSelfUuid = loginResponse.getUserSelf().getUuid();
    }

    @Override
    public void create() {
        // Registering on the main bus lets the @Produce method below answer each new subscriber
        // with the current list.
        buses.main().register(this);
        buses.bgRegisterAsync(socketEventSubscriber);

        handlers.bg().post(new Runnable() {
            @Override
            public void run() {
                // The disk load runs on the bg thread, like every other access to items.
                List<SubscriptionListItem> stored = subscriptionListStorage.load();
                // Nothing stored (first login): the first full sync builds the list.
                if (stored != null && items == null) {
                    // Reached only when no sync or channel creation filled items first, so a newer
                    // list is never overwritten by the disk copy. The copy is mutable because
                    // putItem and removeItem change items in place.
                    items = new ArrayList<>(stored);
                    // Publishes the stored order and takes channelUuids out of its null state.
                    postList();
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Unregisters in the reverse order of create.
        buses.bgUnregisterAsync(socketEventSubscriber);
        buses.main().unregister(this);
    }

    public SubscriptionManager getClient() {
        return client;
    }

    /**
     * Null until the list has loaded, so a subscriber never takes a premature empty list as "no
     * subscriptions".
     */
    @Produce
    public SubscriptionListEvent produceSubscriptionListEvent() {
        // The volatile field is read once, so the null check and the event use the same list.
        List<String> uuids = channelUuids;
        return uuids != null ? new SubscriptionListEvent(uuids) : null;
    }

    /**
     * bg thread. Called for every new or changed post, also the user's own: the post becomes the
     * subscription's latest post summary when it is not older than the current one, and
     * unseenCount is added to the unread count unless the user wrote the post.
     */
    public void updateLatestPost(String channelUuid, Date lastUpdatedAt, Post post, int unseenCount) {
        // Reads from storage rather than from items, so it works before the list has loaded.
        Subscription sub = subscriptionStorage.load(channelUuid);
        if (sub == null) {
            log.d("updateLatestPost: no subscription '%s'", channelUuid);
            return;
        }

        List<PostSummary> posts = sub.getPosts();
        // Stored subscriptions may have no post list; a one-slot list is created for the summary.
        if (posts == null) {
            posts = new ArrayList<>(1);
            sub.setPosts(posts);
        }
        if (posts.isEmpty()) {
            posts.add(post.toPostSummary(context));
        } else {
            // Only slot 0, the latest summary, is compared and replaced. An edit of the same post
            // always replaces it. Another post replaces it only if it is at least as new: a post
            // created at 10:01 replaces a 10:00 summary, but one created at 9:59 leaves it
            // unchanged.
            PostSummary latest = posts.get(0);
            if (post.getUuid().equals(latest.getUuid())
                    || DateUtils.ascNullsFirst.compare(post.getCreatedAt(), latest.getCreatedAt()) >= 0) {
                posts.set(0, post.toPostSummary(context));
            }
        }

        Channel channel = sub.getChannel();
        if (lastUpdatedAt != null) {
            // Taking the max keeps postsUpdatedAt from moving backwards when events arrive out of
            // order. This date is what toListItem sorts the channel by.
            channel.setPostsUpdatedAt(DateUtils.ascNullsFirst.max(channel.getPostsUpdatedAt(), lastUpdatedAt));
        }

        // A post without a user counts as someone else's, so its unseenCount is added.
        boolean bySelf = post.getUser() != null && userSelfUuid.equals(post.getUser().getUuid());
        if (!bySelf) {
            sub.setUnreadCount(sub.getUnreadCount() + unseenCount);
        }

        // Because saveAndPost re-sorts the list, a new post can move the channel to the top.
        saveAndPost(sub);
    }

    /**
     * bg thread. A full sync: the given subscriptions replace all stored ones.
     */
    public void updateSubscriptions(List<Subscription> subscriptions) {
        // Only subscriptions without unsubscribedAt survive the sync; merge removes the others.
        Set<String> newUuids = new HashSet<>();
        for (Subscription sub : subscriptions) {
            if (sub.getUnsubscribedAt() == null) {
                newUuids.add(sub.getChannel().getUuid());
            }
        }
        // Channels that were listed but are missing from the sync are cleared from storage here,
        // because the rebuilt list would otherwise leave them orphaned on disk.
        if (items != null) {
            for (SubscriptionListItem item : items) {
                if (!newUuids.contains(item.uuid)) {
                    subscriptionStorage.clear(item.uuid);
                }
            }
        }
        // The list is emptied, so merge rebuilds it only from this sync.
        items = new ArrayList<>(newUuids.size());
        // The list is always posted. merge takes before from the list just emptied, so comparing
        // would miss changes of order. An empty sync must also take channelUuids out of null; in
        // that case before and after are both [], and a comparison would post nothing.
        merge(subscriptions, true);
    }

    /**
     * bg thread. An incremental sync: the given subscriptions are added or replace stored ones;
     * those with unsubscribedAt set are removed.
     */
    public void mergeSubscriptions(List<Subscription> subscriptions) {
        // A sync that arrives before the disk load creates the list, and the pending disk load in
        // create is then skipped.
        if (items == null) {
            items = new ArrayList<>(subscriptions.size());
        }
        merge(subscriptions, false);
    }

    private void merge(List<Subscription> subscriptions, boolean alwaysPostList) {
        // A snapshot of the order, compared after the batch to decide whether the list changed.
        List<String> before = uuidsOf(items);
        List<Subscription> changed = new ArrayList<>(subscriptions.size());
        for (Subscription sub : subscriptions) {
            String channelUuid = sub.getChannel().getUuid();
            if (sub.getUnsubscribedAt() != null) {
                removeItem(channelUuid);
                subscriptionStorage.clear(channelUuid);
            } else {
                // Relies on Subscription.equals. An unchanged subscription is saved again but not
                // posted.
                if (!sub.equals(subscriptionStorage.load(channelUuid))) {
                    changed.add(sub);
                }
                subscriptionStorage.save(sub);
                // putItem replaces any existing item, so a channel repeated in the batch keeps one
                // item, and the last copy wins.
                putItem(sub);
            }
        }
        // The list is sorted and saved once per batch, not once per subscription.
        sortAndSaveList();
        // Events are posted only after the list is saved, so a listener that reads the list sees
        // the new state.
        for (Subscription sub : changed) {
            postSubscription(sub);
        }
        if (alwaysPostList || !before.equals(uuidsOf(items))) {
            postList();
        }
    }

    /**
     * bg thread. Saves the subscription and, once the list exists, its list item; posts a
     * SubscriptionEvent, and a SubscriptionListEvent when the list or its order changed.
     */
    private void saveAndPost(Subscription sub) {
        subscriptionStorage.save(sub);
        boolean listChanged = false;
        // While items is null, the subscription is stored, but it gets no list item and no list
        // event.
        if (items != null) {
            List<String> before = uuidsOf(items);
            putItem(sub);
            sortAndSaveList();
            // Example: before [a, b], a new post in b sorts it first, giving [b, a], so the list
            // is posted. A change to the unread count alone keeps the order, and only the
            // SubscriptionEvent goes out.
            listChanged = !before.equals(uuidsOf(items));
        }
        postSubscription(sub);
        if (listChanged) {
            postList();
        }
    }

    /**
     * bg thread. Drops the subscription from the list and the storage.
     */
    private void removeAndPost(String channelUuid) {
        // Storage is cleared even before the list exists.
        subscriptionStorage.clear(channelUuid);
        // The list is posted only if the channel was in it.
        if (items != null && removeItem(channelUuid)) {
            // Removal keeps the order; this call also saves the shortened list to disk.
            sortAndSaveList();
            postList();
        }
    }

    private void putItem(Subscription sub) {
        // Removing first keeps at most one item per channel, which removeItem relies on when it
        // stops at the first match.
        removeItem(sub.getChannel().getUuid());
        // The item is appended, so the caller must sort afterwards to put it in place.
        items.add(toListItem(sub));
    }

    /**
     * A linear scan that returns true and stops at the first item with the channel uuid.
     */
    private boolean removeItem(String channelUuid) {
        Iterator<SubscriptionListItem> it = items.iterator();
        while (it.hasNext()) {
            if (it.next().uuid.equals(channelUuid)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private void sortAndSaveList() {
        // Sorts newest first by the timestamp from toListItem, then persists the result.
        Collections.sort(items, SubscriptionListItem.ordDescTs);
        subscriptionListStorage.save(items);
    }

    /**
     * The timestamp the channel list sorts by: the invitation time for an invitation, else the
     * latest post time, else the subscription's update time.
     */
    private static SubscriptionListItem toListItem(Subscription sub) {
        // coalesce picks the first non-null date. Example: a channel with no posts and no
        // updatedAt falls back to createdAt. An invitation always uses createdAt, so it sorts by
        // the time it arrived.
        Date ts = sub.getInvitedByUuid() != null ? sub.getCreatedAt()
                : CollectionUtils.coalesce(sub.getChannel().getPostsUpdatedAt(), sub.getUpdatedAt(), sub.getCreatedAt());
        // With no date at all, the timestamp is 0, which puts the channel at the end of a
        // newest-first list.
        return new SubscriptionListItem(sub.getChannel().getUuid(), ts != null ? ts.getTime() : 0L, null,
                sub.getUnreadCount());
    }

    private static List<String> uuidsOf(List<SubscriptionListItem> items) {
        List<String> uuids = new ArrayList<>(items.size());
        for (SubscriptionListItem item : items) {
            uuids.add(item.uuid);
        }
        return uuids;
    }

    private void postSubscription(Subscription sub) {
        // Events are delivered on the main bus, whatever thread posts them.
        buses.mainPostAsync(new SubscriptionEvent(sub));
    }

    private void postList() {
        // A new unmodifiable list is built each time, so main-thread readers never see items while
        // it is being changed and cannot change it.
        channelUuids = Collections.unmodifiableList(uuidsOf(items));
        buses.mainPostAsync(new SubscriptionListEvent(channelUuids));
    }

    /**
     * Loads the subscription on the bg thread and, when it exists, changes it, saves it and posts
     * the events.
     */
    private void updateAsync(final String channelUuid, final Action1<Subscription> change) {
        // Lets the Client methods, which are called on the main thread, reach storage on the bg
        // thread.
        handlers.bg().post(new Runnable() {
            @Override
            public void run() {
                update(channelUuid, change);
            }
        });
    }

    private void update(String channelUuid, Action1<Subscription> change) {
        Subscription sub = subscriptionStorage.load(channelUuid);
        if (sub != null) {
            // The change mutates the loaded object, which is then saved and posted as a whole.
            change.call(sub);
            saveAndPost(sub);
        } else {
            // When no subscription is stored, nothing is saved and no event is posted.
            log.d("no subscription '%s'", channelUuid);
        }
    }

    /**
     * main thread. The observable completes once the request's complete* call arrives.
     */
    private Observable<Void> pendingInvitation(String channelUuid) {
        // One subject per channel: a second accept or block before completion gets the same
        // subject. No item is emitted on it, only completion.
        PublishSubject<Void> subject = pendingInvitations.get(channelUuid);
        if (subject == null) {
            subject = PublishSubject.create();
            pendingInvitations.put(channelUuid, subject);
        }
        return subject;
    }

    /**
     * Hops to the main thread, because pendingInvitations is only used there.
     */
    private void completePendingInvitation(final String channelUuid) {
        handlers.main().post(new Runnable() {
            @Override
            public void run() {
                // The subject is removed before it completes, so a later accept or block for the
                // channel gets a fresh subject.
                PublishSubject<Void> subject = pendingInvitations.remove(channelUuid);
                if (subject != null) {
                    // Nothing happens when no request is waiting for this channel.
                    subject.onCompleted();
                }
            }
        });
    }

    /**
     * Members followed by pending invitees. Duplicates are kept, and either list may be null.
     */
    private static List<String> usersOf(Channel channel) {
        List<String> uuids = new ArrayList<>();
        if (channel.getUserUuids() != null) uuids.addAll(channel.getUserUuids());
        if (channel.getPendingUserUuids() != null) uuids.addAll(channel.getPendingUserUuids());
        return uuids;
    }

    public class Client implements SubscriptionManager {

        /**
         * Posts the stored state again without changing it; nothing is posted when the channel has
         * no subscription.
         */
        @Override
        public void subscriptionSync(final String channelUuid) {
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    Subscription sub = subscriptionStorage.load(channelUuid);
                    if (sub != null) {
                        postSubscription(sub);
                    }
                }
            });
        }

        @Override
        public void channelMarkRead(final String channelUuid, final Date markDate) {
            // The server request is queued first, then the same change is applied locally on the
            // bg thread.
            reqQueue.enqueue(new PendingChannelMarkRead(channelUuid, markDate));
            updateAsync(channelUuid, new Action1<Subscription>() {
                @Override
                public void call(Subscription sub) {
                    sub.setUnreadCount(0);
                    // The mark date becomes lastRead together with the reset unread count.
                    sub.setLastRead(markDate);
                }
            });
        }

        @Override
        public void channelNameUpdate(final String channelUuid, final String name) {
            reqQueue.enqueue(new PendingChannelNameUpdate(channelUuid, name));
            updateAsync(channelUuid, new Action1<Subscription>() {
                @Override
                public void call(Subscription sub) {
                    sub.getChannel().setName(name);
                    // Marks the name as set explicitly.
                    sub.getChannel().setNamed(true);
                }
            });
        }

        @Override
        public void channelUserDelete(String channelUuid, String userUuid) {
            // Wraps the single uuid in a list and delegates to the list version.
            channelUserDelete(channelUuid, CollectionUtils.newArrayList(userUuid));
        }

        /**
         * Removing the user self leaves the channel: the subscription is dropped at once.
         */
        @Override
        public void channelUserDelete(final String channelUuid, final List<String> userUuids) {
            reqQueue.enqueue(new PendingChannelUserDelete(channelUuid, userUuids));
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the bg thread after the request is queued. If self is in the
                    // list, the whole subscription goes; otherwise only the listed users are
                    // removed.
                    if (userUuids.contains(userSelfUuid)) {
                        removeAndPost(channelUuid);
                    } else {
                        update(channelUuid, new Action1<Subscription>() {
                            @Override
                            public void call(Subscription sub) {
                                Channel channel = sub.getChannel();
                                // Changes the stored channel's lists in place; a null list is
                                // skipped.
                                if (channel.getUserUuids() != null) channel.getUserUuids().removeAll(userUuids);
                                if (channel.getPendingUserUuids() != null) channel.getPendingUserUuids().removeAll(userUuids);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void notificationStatusUpdate(final String channelUuid, final NotificationStatus notificationStatus) {
            // Same order as the other edits: queue the request, then change the local copy.
            reqQueue.enqueue(new PendingNotificationStatusUpdate(channelUuid, notificationStatus));
            updateAsync(channelUuid, new Action1<Subscription>() {
                @Override
                public void call(Subscription sub) {
                    sub.setNotificationStatus(notificationStatus);
                }
            });
        }

        /**
         * The new subscription is in the list before it is emitted, so a chat opened for it is not
         * closed by the list.
         */
        @Override
        public Observable<Subscription> channelCreate(UsersInvite usersInvite) {
            // The server call runs first, the local save on the bg scheduler, and the result is
            // delivered on the main scheduler.
            log.d("channelCreate");
            return postsClient.createChannel(usersInvite)
                    .observeOn(handlers.schedBg())
                    .map(new Func1<PostChannelResponse, Subscription>() {
                        @Override
                        public Subscription call(PostChannelResponse response) {
                            Subscription sub = response.getSubscription();
                            // Creating a channel before the list has loaded starts the list, so
                            // the new channel gets an item; the pending disk load in create is
                            // then skipped.
                            if (items == null) {
                                items = new ArrayList<>(1);
                            }
                            saveAndPost(sub);
                            // Every member and pending invitee of the new channel is removed from
                            // suggested contacts.
                            contactManager.suggestedContactClear(usersOf(sub.getChannel()));
                            return sub;
                        }
                    })
                    .observeOn(handlers.schedMain());
        }

        /**
         * Emits exactly one item: the one-on-one subscription with the user, or null when there is
         * none.
         */
        @Override
        public Observable<Subscription> findOneOnOneSubscriptionByUser(final String userUuid) {
            // Runs on the bg scheduler because items may only be read there.
            return Observable.create(new Observable.OnSubscribe<Subscription>() {
                @Override
                public void call(Subscriber<? super Subscription> subscriber) {
                    try {
                        Subscription found = null;
                        if (items != null) {
                            // Subscriptions are loaded in list order, so when several match, the
                            // newest one is found.
                            for (Subscription sub : subscriptionStorage.load(uuidsOf(items))) {
                                List<String> users = usersOf(sub.getChannel());
                                // Example: members [self, u] become [u] and match u; [self, u, v]
                                // leaves two users and does not match.
                                users.remove(userSelfUuid);
                                if (users.size() == 1 && userUuid.equals(users.get(0))) {
                                    found = sub;
                                    break;
                                }
                            }
                        }
                        // null is emitted when the list has not loaded or nothing matched.
                        subscriber.onNext(found);
                        subscriber.onCompleted();
                    } catch (Throwable t) {
                        subscriber.onError(t);
                    }
                }
            }).subscribeOn(handlers.schedBg()).observeOn(handlers.schedMain());
        }

        @Override
        public Observable<Subscription> channelUserAdd(final String channelUuid, UsersInvite usersInvite) {
            log.d("channelUserAdd '%s'", channelUuid);
            return postsClient.addUserToChannel2(channelUuid, usersInvite)
                    .observeOn(handlers.schedBg())
                    .map(new Func1<Channel, Subscription>() {
                        @Override
                        public Subscription call(Channel channel) {
                            // The channel returned by the server replaces the stored one. When no
                            // subscription is stored, null is emitted and nothing is saved.
                            Subscription sub = subscriptionStorage.load(channelUuid);
                            if (sub != null) {
                                sub.setChannel(channel);
                                saveAndPost(sub);
                            }
                            return sub;
                        }
                    })
                    .observeOn(handlers.schedMain());
        }

        @Override
        public Observable<List<Subscription>> getSubscriptions(final Iterable<String> channelUuids) {
            return Observable.create(new Observable.OnSubscribe<List<Subscription>>() {
                @Override
                public void call(Subscriber<? super List<Subscription>> subscriber) {
                    try {
                        // Read straight from storage on the bg scheduler; items is not consulted.
                        subscriber.onNext(subscriptionStorage.load(channelUuids));
                        subscriber.onCompleted();
                    } catch (Throwable t) {
                        subscriber.onError(t);
                    }
                }
            }).subscribeOn(handlers.schedBg()).observeOn(handlers.schedMain());
        }

        @Override
        public Observable<Void> invitationAccept(String channelUuid) {
            // The returned observable completes only when completeInvitationAccept runs for this
            // channel. Only completion is ever signalled on it here.
            reqQueue.enqueue(new PendingInvitationAccept(channelUuid));
            return pendingInvitation(channelUuid);
        }

        @Override
        public Observable<Void> invitationBlock(String channelUuid) {
            // Completes through completeInvitationBlock, in the same way as accept.
            reqQueue.enqueue(new PendingInvitationReject(channelUuid));
            return pendingInvitation(channelUuid);
        }

        /**
         * main thread, after the server accepted: the invitation becomes a plain subscription.
         */
        public void completeInvitationAccept(final String channelUuid) {
            // The work moves to the bg thread because it touches storage.
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    update(channelUuid, new Action1<Subscription>() {
                        @Override
                        public void call(Subscription sub) {
                            // Once invitedByUuid is cleared, toListItem sorts the channel by post
                            // time instead of createdAt, so it may move, and saveAndPost then
                            // posts the list.
                            sub.setInvitedByUuid(null);
                        }
                    });
                    // Completion is queued only after the local update, so the waiting caller
                    // resumes after the change has been stored.
                    completePendingInvitation(channelUuid);
                }
            });
        }

        /**
         * main thread, after the server rejected the invitation: it leaves the list.
         */
        public void completeInvitationBlock(final String channelUuid) {
            handlers.bg().post(new Runnable() {
                @Override
                public void run() {
                    // Clearing storage and the item comes before completion, for the same reason
                    // as in accept.
                    removeAndPost(channelUuid);
                    completePendingInvitation(channelUuid);
                }
            });
        }

        /**
         * main thread, after the server removed the users: the local change was made already, so
         * the subscription (if still there) is posted again.
         */
        public void completeChannelUserDelete(String channelUuid) {
            // Only a re-post of the stored state is needed here.
            subscriptionSync(channelUuid);
        }
    }

    /**
     * Registered on the bg bus: subscription and channel changes from the socket (and pushes).
     */
    private class SocketEventSubscriber {

        @Subscribe
        public void onSubscriptionCreate(SubscriptionCreate event) {
            // Create and update are both stored whole through saveAndPost, so an existing
            // subscription is replaced.
            saveAndPost(event.getSubscription());
        }

        @Subscribe
        public void onSubscriptionUpdate(SubscriptionUpdate event) {
            saveAndPost(event.getSubscription());
        }

        @Subscribe
        public void onSubscriptionDelete(SubscriptionDelete event) {
            // Removes by channel uuid, the key the storage uses.
            removeAndPost(event.getSubscriptionData().getChannelUuid());
        }

        @Subscribe
        public void onChannelUpdate(final ChannelUpdate event) {
            update(event.getChannelUuid(), new Action1<Subscription>() {
                @Override
                public void call(Subscription sub) {
                    // The whole channel is replaced, including its member lists.
                    sub.setChannel(event.getChannel());
                }
            });
        }

        @Subscribe
        public void onChannelMarkRead(ChannelMarkRead event) {
            update(event.getChannelUuid(), new Action1<Subscription>() {
                @Override
                public void call(Subscription sub) {
                    // Unlike a local channelMarkRead, only the count is reset; lastRead is left
                    // unchanged.
                    sub.setUnreadCount(0);
                }
            });
        }

        @Subscribe
        public void onChannelNotificationStatusUpdate(final ChannelNotificationStatusUpdate event) {
            update(event.getChannelUuid(), new Action1<Subscription>() {
                @Override
                public void call(Subscription sub) {
                    sub.setNotificationStatus(event.getStatus());
                }
            });
        }
    }
}
