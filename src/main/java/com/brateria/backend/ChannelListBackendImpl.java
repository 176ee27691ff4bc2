/*
 * Builds an immutable channel-list model from bus events about the user self, subscriptions,
 * contacts and live-location status, and hands each new model to the subscriber. Handlers never
 * assign the model themselves. Each one queues a Runnable through enqueueChannelListModelUpdate,
 * which holds updates until both a user-self event and a subscription list have arrived, then runs
 * them in order and posts the result. Subscription items are built by fetching subscriptions,
 * resolving their avatar and inviter users, and checking which channels share live location.
 * Conversation-starter items come from contacts, and a date-ordered merge combines the two kinds.
 */
package com.brateria.backend;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Ordering;
import com.brateria.DasherApplication;
import com.brateria.data.ContactManager;
import com.brateria.data.Handlers;
import com.brateria.data.SubscriptionManager;
import com.brateria.data.UserManager;
import com.brateria.data.UserSelfManager;
import com.brateria.model.Channel;
import com.brateria.model.LoginResponse;
import com.brateria.model.PostSummary;
import com.brateria.model.Subscription;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.ContactsUpdateEvent;
import com.brateria.model.bus.LiveLocationStatusEvent;
import com.brateria.model.bus.SubscriptionEvent;
import com.brateria.model.bus.SubscriptionListEvent;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.model.flow.ChannelListItem.ConversationStarter;
import com.brateria.model.flow.impl.AvatarImageImpl;
import com.brateria.model.flow.impl.ChannelListItemImpl;
import com.brateria.model.flow.impl.ChannelListModelImpl;
import com.brateria.model.flow.impl.ChannelListModelImpl.Mut;
import com.brateria.model.flow.impl.ConversationStarterChannelListItemImpl;
import com.brateria.model.flow.impl.ImageAvatarImageImpl;
import com.brateria.model.flow.impl.InvitationChannelListItemImpl;
import com.brateria.model.flow.impl.SubscriptionChannelListItemImpl;
import com.brateria.model.flow.impl.UserSelfImpl;
import com.brateria.persist.LocationServicePersistence;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.concurrent.ObserverAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.brateria.util.ApplicationUtils.isPublicBuild;
import static com.brateria.util.CollectionUtils.newArrayList;
import static com.brateria.util.DateUtils.ascNullsFirst;
import static com.brateria.util.LogUtils.logErrorAction;
import static com.brateria.util.ReportingUtils.reportNonCrashError;
import static com.brateria.util.StringUtils.isEmpty;

public class ChannelListBackendImpl implements ChannelListBackend {
  private static final TaggedLog log = TaggedLog.of(ChannelListBackendImpl.class);

  private final ContactManager cm;
  private final Context context;
  private final Handlers handlers;
  private final Subscriber subscriber;
  private final SubscriptionManager sm;
  private final UserManager um;
  private final UserSelfManager usm;

  private LoadedState loadedState;

  /**
   * Each flag flips to true when its first load arrives and is never reset. Until both are true,
   * updates wait in updateQueue; after that, every update runs as soon as it is enqueued.
   */
  private static class LoadedState {
    boolean userSelf = false;
    boolean subscriptions = false;
    Queue<Runnable> updateQueue = new LinkedList<>();

    boolean isComplete() {
      return userSelf && subscriptions;
    }
  }

  /**
   * Pairs a subscription with its resolved avatar user and inviter. A user that the lookup did not
   * return stays null here.
   */
  private static class SubscriptionUsers {
    Subscription sub;
    User avatarUser;
    User invitedByUser;

    SubscriptionUsers(Subscription sub, User avatarUser, User invitedByUser) {
      this.sub = sub;
      this.avatarUser = avatarUser;
      this.invitedByUser = invitedByUser;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("sub", sub)
          .add("avatarUser", avatarUser)
          .add("invitedByUser", invitedByUser)
          .toString();
    }
  }

  /**
   * Replaced as a whole by each queued update rather than changed in place.
   */
  private ChannelListModelImpl model;
  /**
   * Channels with an invitation accept or block request in flight; their invitation items are
   * built and kept disabled.
   */
  private Set<String> disabledInvitationChannelUuids;
  /**
   * Lower bound for conversation-starter dates. It is updated on each user-self event outside the
   * queue, so starter items built afterwards use the new value.
   */
  private Date userSelfCreatedAt;

  public ChannelListBackendImpl(
      ContactManager cm, Context context, LoginResponse loginResponse, Handlers handlers,
      Subscriber subscriber, SubscriptionManager sm, UserManager um, UserSelfManager usm
  ) {
    this.cm = cm;
    this.context = context;
    this.handlers = handlers;
    this.subscriber = subscriber;
    this.sm = sm;
    this.um = um;
    this.usm = usm;
    loadedState = new LoadedState(); //boolean flags
    // Starts with no items and the login response's user self, so a model exists before any event.
    // Nothing is posted until loading completes.
    model = new ChannelListModelImpl(false, Collections.<ChannelListItem>emptyList(),
        loginResponse, toUserSelf(loginResponse.getUserSelf()));
    disabledInvitationChannelUuids = new HashSet<>(3);
    userSelfCreatedAt = loginResponse.getUserSelf().getCreatedAt();
    // Event delivery starts here and continues until unregister() removes this instance from the
    // bus.
    DasherApplication.bus.register(this);
  }

  @Override
  public void avatarUpdate(LocalImageSource avatarImageSource) {
    usm.avatarUpdate(avatarImageSource);
  }

  @Override
  public void invitationAccept(final String chUuid) {
    // Disables the invitation item before the request starts, so it cannot be used twice.
    // InvitationObserver re-enables it on completion or error.
    setInvitationAcceptInProgress(chUuid, true);
    sm.invitationAccept(chUuid).subscribe(new InvitationObserver<Void>(chUuid) {
      @Override
      public void onCompleted() {
        // The subscriber hears of the acceptance before super.onCompleted re-enables the item.
        subscriber.onInvitationAccept(chUuid);
        super.onCompleted();
      }
    });
  }

  @Override
  public void invitationBlock(final String chUuid) {
    setInvitationAcceptInProgress(chUuid, true);
    sm.invitationBlock(chUuid).subscribe(new InvitationObserver(chUuid));
  }

  @Override
  public void suggestedContactDismiss(String userUuid) {
    cm.suggestedContactDismiss(userUuid);
  }

  @Override
  public void suggestedContactDismissAll() {
    // Each conversation-starter item yields its user uuid and every other item yields null, so
    // only starter users are dismissed.
    List<String> uuids = CollectionUtils.mapOpt(model.items(), new Func1<ChannelListItem,
        String>() {
      @Override
      public String call(ChannelListItem i) {
        return i instanceof ConversationStarter ? ((ConversationStarter) i).userUuid() : null;
      }
    });
    cm.suggestedContactDismiss(uuids);
  }

  @Override
  public void refresh() {
    usm.sync();
    cm.sync();
  }

  @Override
  public void unregister() {
    DasherApplication.bus.unregister(this);
  }

  @Subscribe
  public void onContactsUpdateEvent(ContactsUpdateEvent event) {
    final boolean hadStarters = CollectionUtils.any(model.items(),
        new Func1<ChannelListItem, Boolean>() {
          @Override
          public Boolean call(ChannelListItem i) {
            return i instanceof ConversationStarter;
          }
        }
    );
    // An empty contact update is dropped while starters are already shown, so it cannot wipe them.
    // With no starters shown, it still goes on to refresh hasUploadedContacts.
    if (event.contacts.length < 1 && hadStarters) return;
    log.d("onContactsUpdateEvent");
    // Items are built now from the event, but they are merged into whatever model exists when the
    // queued update finally runs.
    final List<ChannelListItem> newSuggestItems = toConversationStarterItems(Arrays.asList(
        event.contacts));
    enqueueChannelListModelUpdate(new Runnable() {
      @Override
      public void run() {
        log.d("onContactsUpdateEvent applied");
        Mut m = new Mut(model);
        m.hasUploadedContacts = cm.hasUploadedContacts();
        // Keeps the current non-starter items and replaces every starter with the new ones.
        m.items = merge(model.items(), newSuggestItems);
        model = m.immut();
      }
    });
  }

  @Subscribe
  public void onSubscriptionListUpdateEvent(final SubscriptionListEvent event) {
    log.d("onSubscriptionListUpdateEvent");
    // Subscriptions are fetched, moved to the main scheduler and paired with their users.
    // Live-location channel uuids are then read before the update is enqueued. Each step logs its
    // own error.
    sm.getSubscriptions(event.subscriptionUuids)
      .observeOn(handlers.schedMain())
      .flatMap(toObsSubscriptionUsers)
      .subscribe(
        new Action1<List<SubscriptionUsers>>() {
          @Override
          public void call(final List<SubscriptionUsers> sus) {
            // These uuids are only used to label the error message of the live-location lookup.
            List<String> chUuids = channelUuidsFromSubscriptionUsers(sus);
            LocationServicePersistence.getSharingLocationChannelUuids(context)
                .observeOn(handlers.schedMain())
                .subscribe(new EnqueueUpdateOnLiveLocAndSubsAction(sus),
                    logErrorAction(log.tag, "getSharingLocationChannelUuids: " +
                        chUuids));
          }
        },
        logErrorAction(log.tag, "onSubscriptionListUpdateEvent: " +
            event.subscriptionUuids));
  }

  /**
   * Final step of a subscription-list load: turns the resolved subscriptions plus the set of
   * live-sharing channel uuids into items and queues them.
   */
  private class EnqueueUpdateOnLiveLocAndSubsAction implements Action1<Set<String>> {
    final List<SubscriptionUsers> sus;
    public EnqueueUpdateOnLiveLocAndSubsAction(List<SubscriptionUsers> sus) {
      this.sus = sus;
    }
    @Override
    public void call(final Set<String> uuidsLiveLoc) {
      final List<ChannelListItem> newSubItems = toChannelList(sus, uuidsLiveLoc);
      // Set before enqueueing, so that if the user self has already arrived, this very call drains
      // the queue, including this update.
      loadedState.subscriptions = true;
      enqueueChannelListModelUpdate(new Runnable() {
        @Override
        public void run() {
          log.d("onSubscriptionListUpdateEvent applied");
          Mut m = new Mut(model);
          // Arguments are reversed compared with the contacts update: the new subscription items
          // replace all non-starter items, and the existing starters are kept.
          m.items = merge(newSubItems, model.items());
          model = m.immut();
        }
      });
    }
  }

  @Subscribe
  public void onLiveLocationStatusEvent(final LiveLocationStatusEvent.LiveLocationStatus liveLocStatus) {
    // Ignored until a subscription list has loaded. The list load reads the live-location set
    // itself, so an earlier status is not lost from the items it builds.
    if (!loadedState.subscriptions) return;
    log.d("onSubscriptionEvent");
    enqueueChannelListModelUpdate(new Runnable() {
      @Override
      public void run() {
        boolean updated = false;
        Mut m = new Mut(model);
        List<ChannelListItem> updatedItems = new ArrayList<>(m.items.size());
        for (ChannelListItem item : m.items) {
          // Only subscription items get the new sharing flag. A matching item of another kind is
          // copied unchanged but still counts as updated.
          if (liveLocStatus.getChannelUuid().equals(item.channelUuid())) {
            updated = true;
            if (item instanceof ChannelListItem.Subscription) {
              ChannelListItem.Subscription sub = (ChannelListItem.Subscription) item;
              SubscriptionChannelListItemImpl.Mut subMut =
                  new SubscriptionChannelListItemImpl.Mut(sub);
              subMut.ongoingLiveLocation = liveLocStatus.isSharing();
              updatedItems.add(subMut.immut());
              continue;
            }
          }
          updatedItems.add(item);
        }
        // With no matching channel the model object is left as is, although
        // enqueueChannelListModelUpdate still posts it.
        if (updated) {
          log.d("onSubscriptionEvent applied");
          m.items = updatedItems;
          model = m.immut();
        }
      }
    });
  }

  /**
   * Returns the channel uuids of the entries whose subscription, channel and uuid are all
   * non-null, in input order.
   */
  public List<String> channelUuidsFromSubscriptionUsers(List<SubscriptionUsers> subUsers) {
    return CollectionUtils.map(
        CollectionUtils.filter(subUsers,
            new Func1<SubscriptionUsers, Boolean>() {
              @Override
              public Boolean call(SubscriptionUsers su) {
                return subscriptionUsersHasChannelUuid(su);
              }
            }
        ),
        new Func1<SubscriptionUsers, String>() {
          @Override
          public String call(SubscriptionUsers su) {
            return su.sub.getChannel().getUuid();
          }
        }
    );
  }

  public boolean subscriptionUsersHasChannelUuid(SubscriptionUsers su) {
    return su.sub != null && su.sub.getChannel() != null && su.sub.getChannel().getUuid() != null;
  }

  @Subscribe
  public void onSubscriptionUpdateEvent(final SubscriptionEvent event) {
    // Same gate as live-location events: single updates are ignored until the full list has loaded
    // once.
    if (!loadedState.subscriptions) return;
    log.d("onSubscriptionEvent");
    final Subscription sub = event.subscription;
    toObsSubscriptionUsers(Arrays.asList(sub))
        .subscribe(new Action1<List<SubscriptionUsers>>() {
          @Override
          public void call(List<SubscriptionUsers> sus) {
            // An empty user-resolution result leaves nothing to apply.
            if (sus.size() < 1) return;
            final SubscriptionUsers su = sus.get(0);
            enqueueChannelListModelUpdate(new Runnable() {
              @Override
              public void run() {
                boolean updated = false;
                Mut m = new Mut(model);
                List<ChannelListItem> updatedItems = new ArrayList<>(m.items.size());
                for (ChannelListItem item : m.items) {
                  // Every item of this channel is rebuilt from the fresh subscription. The
                  // subscription itself carries no live-location state, so the flag is copied from
                  // the existing subscription item, or false for any other kind.
                  if (sub.getChannel().getUuid().equals(item.channelUuid())) {
                    updated = true;
                    boolean ongoingLiveLocation = false;
                    if (item instanceof ChannelListItem.Subscription) {
                      ongoingLiveLocation = ((ChannelListItem.Subscription) item).ongoingLiveLocation();
                    }
                    updatedItems.add(toChannelListItem(su, ongoingLiveLocation));
                    continue;
                  }
                  updatedItems.add(item);
                }
                if (updated) {
                  log.d("onSubscriptionEvent applied");
                  m.items = updatedItems;
                  model = m.immut();
                }
              }
            });
          }
        }, logErrorAction(log.tag, "onSubscriptionUpdateEvent"));
  }

  @Subscribe
  public void onUserSelfEvent(final UserSelfEvent event) {
    log.d("onUserSelfEvent");
    // The flag and creation date are set right away rather than in the queue. This lets this same
    // call complete loading if subscriptions are already in.
    loadedState.userSelf = true;
    userSelfCreatedAt = event.userSelf.getCreatedAt();
    enqueueChannelListModelUpdate(new Runnable() {
      @Override
      public void run() {
        log.d("onUserSelfEvent applied");
        Mut m = new Mut(model);
        m.userSelf = toUserSelf(event.userSelf);
        model = m.immut();
      }
    });
  }

  /**
   * Function-object form of the method below, passed to flatMap.
   */
  private final Func1<List<Subscription>, Observable<List<SubscriptionUsers>>>
      toObsSubscriptionUsers =
      new Func1<List<Subscription>, Observable<List<SubscriptionUsers>>>() {
        @Override public Observable<List<SubscriptionUsers>> call(List<Subscription> subs) {
          return toObsSubscriptionUsers(subs);
        }
      };

  /**
   * Collects the distinct avatar and inviter uuids of all subscriptions as keys holding null,
   * fetches them in one call, fills in the returned users, then pairs each subscription with its
   * two users.
   */
  private Observable<List<SubscriptionUsers>> toObsSubscriptionUsers(final List<Subscription> subs) {
    final Map<String,User> byUuid = CollectionUtils.newHashMap();
    for (final Subscription s : subs) {
      byUuid.put(avatarUserUuid(s), null);
      String invitedByUuid = s.getInvitedByUuid();
      if (invitedByUuid != null) {
        byUuid.put(invitedByUuid, null);
      }
    }
    return um.getUsers(byUuid.keySet())
       // Some of the requested users may be missing; report them.
        .map(new Func1<List<User>, List<SubscriptionUsers>>() {
          @Override public List<SubscriptionUsers> call(List<User> users) {
            for (User uuu : users) byUuid.put(uuu.getUuid(), uuu);
            // Example: two subscriptions need three distinct uuids but two users come back. Then 2
            // < 3, and the one missing uuid is logged and reported, while its slot stays null.
            if (users.size() < byUuid.size()) {
              Set<String> missing = CollectionUtils.newHashSet(byUuid.keySet());
              missing.removeAll(CollectionUtils.map(users, User.getUuid));
              String msg = "toObsSubscriptionUsers() missing users " + users.size() + " < " + byUuid.size() +
                  " [";
              for (String m : missing) msg += m + " ";
              msg += "]";
              log.e(msg, null);
              reportNonCrashError(log.tag, msg, null);
            }
            return CollectionUtils.map(subs, new Func1<Subscription, SubscriptionUsers>() {
              @Override public SubscriptionUsers call(Subscription s) {
                return new SubscriptionUsers(s,
                    byUuid.get(avatarUserUuid(s)),
                    byUuid.get(s.getInvitedByUuid()));
              }
            });
          }
        });
  }

  /**
   * Runs on the caller's thread. Before loading completes, this only queues updateFn. Afterwards
   * it drains every queued update in FIFO order, then posts the model once.
   */
  private void enqueueChannelListModelUpdate(Runnable updateFn) {
    checkNotNull(updateFn);
    loadedState.updateQueue.add(updateFn);
    if (loadedState.isComplete()) {
      log.d("enqueueChannelListModelUpdate loading complete, applying updates...");
      Runnable update;
      // Polling until empty also runs any update that is added while the queue is being drained.
      while ((update = loadedState.updateQueue.poll()) != null) {
        update.run();
      }
      log.d("enqueueChannelListModelUpdate post");
      subscriber.onChannelListModelUpdate(model);
    }
  }

  private UserSelfImpl toUserSelf(UserSelf userSelf) {
    return new UserSelfImpl(toAvatarImage(userSelf.toUser()), userSelf.getName(),
        userSelf.getLinkedServices());
  }

  private List<ChannelListItem> toChannelList(List<SubscriptionUsers> subs,
      final Set<String> uuidsLiveLoc) {
    return CollectionUtils.map(subs, new Func1<SubscriptionUsers, ChannelListItem>() {
       @Override public ChannelListItem call(SubscriptionUsers su) {
         // The live flag is true only when the subscription has a channel uuid and that uuid is in
         // the sharing set.
         boolean isSharingLiveLoc = subscriptionUsersHasChannelUuid(su) &&
             uuidsLiveLoc.contains(su.sub.getChannel().getUuid());
         return toChannelListItem(su, isSharingLiveLoc);
       }
     });
  }

  private ChannelListItem toChannelListItem(SubscriptionUsers s, boolean isSharingLiveLoc) {
    Subscription sub = s.sub;
    final Channel ch = sub.getChannel();
    AvatarImageImpl avatarImage;
    // An avatar failure is wrapped with the full SubscriptionUsers description. It is reported
    // outside public builds and then rethrown, so one bad subscription fails the whole mapping.
    try {
      avatarImage = toAvatarImage(s.avatarUser);
    } catch (Exception e) {
      RuntimeException compositeE = new RuntimeException("toAvatarImage() error: "+ s, e);
      if (!isPublicBuild(context)) {
        reportNonCrashError(ChannelListBackendImpl.class.getSimpleName(),
            compositeE.getMessage(),
            compositeE);
      }
      throw compositeE;
    }
    String channelUuid = ch.getUuid();
    // Counts pending members too: 3 users plus 1 pending gives 4.
    int userCount = ch.getUserUuids().size() + ch.getPendingUserUuids().size();
    ChannelListItemImpl channelItem;
    // A subscription with an inviter uuid becomes an invitation item, which uses the resolved
    // inviter's name. Otherwise it becomes a regular subscription item.
    if (sub.getInvitedByUuid() != null) {
      channelItem = new InvitationChannelListItemImpl(avatarImage,
          channelUuid,
          sub.getCreatedAt(),
          s.invitedByUser.getName(),
          !disabledInvitationChannelUuids.contains(channelUuid),
          userCount,
          ch.getUserUuids());
          
    }
    else {
      CharSequence msgPreview = "";
      Date msgPreviewDeletedAt = null;
      List<PostSummary> posts = sub.getPosts();
      // The preview comes from the first post. With no posts, the preview is empty and its
      // deletion date is null.
      if (!CollectionUtils.isEmptyOrNull(posts)) {
        PostSummary post = posts.get(0);
        msgPreview = post.getTitle(context);
        msgPreviewDeletedAt = post.getDeletedAt();
      }
      // Sort date is the channel's posts-updated time, falling back to the subscription's
      // updatedAt when that is null.
      Date updatedAt = ch.getPostsUpdatedAt() != null ? ch.getPostsUpdatedAt() : sub.getUpdatedAt();
      channelItem = new SubscriptionChannelListItemImpl(avatarImage,
          channelUuid,
          msgPreview,
          ch.getName(context),
          ch.getUserUuids(),
          updatedAt,
          msgPreviewDeletedAt,
          sub.getUnreadCount(),
          userCount,
          sub.getNotificationStatus(),
          isSharingLiveLoc);
    }
    return channelItem;
  }

  // Conversation Starters
  private final Ordering<User> ordConvStart = Ordering.natural().nullsFirst().reverse().
      onResultOf(new Function<User, Date>() {
        // Sort key is the later of the user's creation time and userSelfCreatedAt. For example,
        // self created at T5 and user created at T3 gives T5. The reversed order puts newest
        // first, and ties fall back to ordering by name.
        @Override public Date apply(User u) {
          return ascNullsFirst.max(u.getCreatedAt(), userSelfCreatedAt);
        }
      }).compound(UserUtils.byNameComparator);

  private List<ChannelListItem> toConversationStarterItems(List<User> users) {
    List<User> convStartUsers = newArrayList();
    // Only users whose suggest value is "starter" become conversation starters.
    for (User u : users) if ("starter".equals(u.getSuggest())) convStartUsers.add(u);
    Collections.sort(convStartUsers, ordConvStart);
    List<ChannelListItem> items = newArrayList(convStartUsers.size());
    for (User u : convStartUsers) {
      // The same clamped date becomes the item date, so merge orders starters consistently with
      // this sort.
      Date createdAt = ascNullsFirst.max(u.getCreatedAt(), userSelfCreatedAt);
      items.add(new ConversationStarterChannelListItemImpl(toAvatarImage(u), u.getUuid(),
          u.getName(), true, u.getSource(), createdAt));
    }
    return items;
  }

  private void setInvitationAcceptInProgress(final String channelUuid, boolean nowInProgress) {
    if (nowInProgress) {
      disabledInvitationChannelUuids.add(channelUuid);
    }
    else {
      disabledInvitationChannelUuids.remove(channelUuid);
    }
    // The set is changed first, then a queued pass brings every invitation item's enabled flag in
    // line with it.
    updateAllInvitationsAcceptInProgress();
  }

  private void updateAllInvitationsAcceptInProgress() {
    enqueueChannelListModelUpdate(new Runnable() {
      @Override
      public void run() {
        List<ChannelListItem> updated =
            new ArrayList<ChannelListItem>(model.items().size());
        for (ChannelListItem item : model.items()) {
          if (item instanceof InvitationChannelListItemImpl) {
            InvitationChannelListItemImpl i = (InvitationChannelListItemImpl)item;
            boolean isEnabled = !disabledInvitationChannelUuids.contains(item.channelUuid());
            // Only invitation items whose flag actually differs are rebuilt; all others are reused
            // as they are.
            if (i.isEnabled() != isEnabled) {
              InvitationChannelListItemImpl.Mut m = new InvitationChannelListItemImpl.Mut(i);
              m.isEnabled = isEnabled;
              updated.add(m.immut());
              continue;
            }
          }
          updated.add(item);
        }
        Mut m = new Mut(model);
        m.items = updated;
        // The model is replaced even when no item changed.
        model = m.immut();
      }
    });
  }

  private AvatarImageImpl toAvatarImage(User u) {
    // Color is derived from the name. Only users with a non-empty image url get an image avatar;
    // others get initials only.
    int color = AvatarUtils.getColor(u.getName(), context);
    String initials = AvatarUtils.genInitials(u);
    String imageUrl = u.getImageUrl();
    return !isEmpty(imageUrl)
        ? new ImageAvatarImageImpl(color, initials, imageUrl)
        : new AvatarImageImpl(color, initials);
  }

  /**
   * True for exactly one member and no pending users, or for no members and exactly one pending
   * user. For example, 1 and 0 gives true, 0 and 1 gives true, and 1 and 1 gives false.
   */
  private boolean isOneOnOne(Channel ch) {
    int numUserUuids = ch.getUserUuids().size();
    int numPendingUserUuids = ch.getPendingUserUuids().size();
    boolean includesSelf = 1 == numUserUuids;
    boolean justPending = 0 == numUserUuids && 1 == numPendingUserUuids;
    return (includesSelf && 0 == numPendingUserUuids) || justPending;
  }

  private String avatarUserUuid(Subscription s) {
    Channel ch = s.getChannel();
    List<PostSummary> latestPosts = s.getPosts();
    User heuristicUser = null;
    String uuid;
    // Invitations always use the inviter as the avatar.
    if (s.getInvitedByUuid() != null) {
      uuid = s.getInvitedByUuid();
    }
    else {
      // For channels that are not one-on-one and have posts, the author of the first post is tried
      // first.
      if (!isOneOnOne(ch) && !CollectionUtils.isEmptyOrNull(latestPosts)) {
        heuristicUser = latestPosts.get(0).getUser();
      }
      // Falls back when there is no author, the author uuid is null, or it equals the constant
      // compared here. The fallback is the first member, or the first pending uuid when there are
      // no members. That branch needs at least one of the two lists to be non-empty, since get(0)
      // throws otherwise.
      if ((heuristicUser == null || heuristicUser.getUuid() == null) ||
          "AAAAAAAAAAAAAAAAAAAAAA".equals(heuristicUser.getUuid())) {
        uuid = ch.getUserUuids().size() > 0 ?
          ch.getUserUuids().get(0) : ch.getPendingUserUuids().get(0);
      }
      else uuid = heuristicUser.getUuid();
    }
    return uuid;
  }

  /**
   * Orders items newest updatedAt first. Because nullsFirst is applied before reverse, items with
   * a null date go last.
   */
  Ordering<ChannelListItem> ordCli = Ordering.natural().nullsFirst().reverse().
      onResultOf(new Function<ChannelListItem, Date>() {
        @Override
        public Date apply(ChannelListItem i) {
          return i.updatedAt();
        }
      });

  // Merges the non-starter items of xs with the conversation starter items of ys.
  private List<ChannelListItem> merge(Iterable<ChannelListItem> xs, Iterable<ChannelListItem> ys) {
    // Two-cursor merge: one cursor skips starters in xs, the other skips non-starters in ys. On
    // equal dates the xs item goes first. The result is in ordCli order only if each filtered
    // input already is.
    List<ChannelListItem> mergedItems =
        CollectionUtils.newArrayList(CollectionUtils.sizeOf(xs) + CollectionUtils.sizeOf(ys));
    ChannelListItem item1 = null, item2 = null;
    Iterator<ChannelListItem> it1 = xs.iterator();
    Iterator<ChannelListItem> it2 = ys.iterator();
    // Example: xs non-starters dated T9 and T4, ys starter dated T6. The output is T9, T6, T4. The
    // loop ends when both cursors are exhausted.
    while (true) {
      if (item1 == null) {
        while (it1.hasNext()) {
          ChannelListItem i = it1.next();
          if (i instanceof ConversationStarter) continue;
          else {
            item1 = i;
            break;
          }
        }
      }
      if (item2 == null) {
        while (it2.hasNext()) {
          ChannelListItem i = it2.next();
          if (!(i instanceof ConversationStarter)) continue;
          else {
            item2 = i;
            break;
          }
        }
      }
      if(item1 != null && item2 != null) {
        if(ordCli.compare(item1, item2) <= 0) {
          mergedItems.add(item1); item1 = null;
        }
        else {
          mergedItems.add(item2); item2 = null;
        }
      }
      else if (item1 != null) {
        mergedItems.add(item1); item1 = null;
      }
      else if (item2 != null) {
        mergedItems.add(item2); item2 = null;
      }
      else break;
    }
    return mergedItems;
  }

  /**
   * Re-enables the invitation item whether the request completes or fails. Emitted values are
   * ignored.
   */
  private class InvitationObserver<T> extends ObserverAdapter<T> {
    private final String channelUuid;

    InvitationObserver(String channelUuid) {
      this.channelUuid = channelUuid;
    }

    @Override
    public void onCompleted() {
      setInvitationAcceptInProgress(channelUuid, false);
    }

    @Override
    public void onError(Throwable error) {
      setInvitationAcceptInProgress(channelUuid, false);
    }
  }
}
