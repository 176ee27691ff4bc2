/*
 * Keeps the signed-in user's own profile in memory as a UserSelfModel and posts it as a
 * UserSelfEvent on the main bus. create registers on the buses and the "connected" receiver, then
 * loads the stored model on the background handler; destroy undoes this and clears storage. Client
 * is the outward API: sync fetches changes since lastSyncAt, files embedded users and
 * subscriptions into their own stores, strips them from the model and saves it. Avatar and block
 * requests go through the request queue, and socket subscription events save the users they carry.
 */
package com.brateria.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.support.v4.content.LocalBroadcastManager;

import com.brateria.model.LoginResponse;
import com.brateria.model.Subscription;
import com.brateria.model.SystemMessage;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.SystemMessageEvent;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.model.pending.PendingAvatarUpdate;
import com.brateria.model.pending.PendingUserBlock;
import com.brateria.model.socketio.SubscriptionCreate;
import com.brateria.model.socketio.SubscriptionUpdate;
import com.brateria.net.RequestQueue;
import com.brateria.net.UsersClient;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.util.SystemMessageUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.DateUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;

public class UserSelfManagerImpl implements ManagerLifecycle {

  private static final TaggedLog log = TaggedLog.of(UserSelfManagerImpl.class);


  private final LocalBroadcastManager broadcastManager;
  private final Buses buses;
  private final ContactManager contactManager;
  private final Context context;
  private final Handlers handlers;
  private final RequestQueue reqQueue;

  private final UserListStorage userListStorage;
  private final UsersClient usersClient;
  private final UserSelfStorage userSelfStorage;
  private final UserStorage userStorage;

  private final String authToken;

  private final Client client = new Client();
  private final SocketEventSubscriber socketEventSubscriber = new SocketEventSubscriber();
  private final SubscriptionManagerImpl subscriptionManager;
  /**
   * Null until a stored model loads or a sync succeeds; callers of broadcastUserSelfEvent check it
   * first because the posted runnable dereferences it.
   */
  private UserSelfModel userSelfModel = null;
  /**
   * Local image URI set by avatarUpdate and reapplied to every new model in updateUserSelfModel,
   * so a sync finishing before the upload does not revert the shown avatar; completeAvatarUpdate
   * clears it.
   */
  private String overrideImageUrl = null;


  public UserSelfManagerImpl(LocalBroadcastManager broadcastManager, Buses buses,
      ContactManager contactManager, Context context, Handlers handlers, LoginResponse session,
      RequestQueue reqQueue, SubscriptionManagerImpl subscriptionManager,
      UserListStorage userListStorage, UsersClient usersClient, UserSelfStorage userSelfStorage,
      UserStorage userStorage) {
    authToken = session.getAuthToken();
    this.broadcastManager = broadcastManager;
    this.buses = buses;
    this.contactManager = contactManager;
    this.context = context;
    this.handlers = handlers;
    this.reqQueue = reqQueue;
    this.subscriptionManager = subscriptionManager;
    this.userListStorage = userListStorage;
    this.usersClient = usersClient;
    this.userSelfStorage = userSelfStorage;
    this.userStorage = userStorage;
  }

  @Override
  public void create() {
    // Registering on the main bus lets the @Produce method hand the current UserSelfEvent to each
    // new subscriber.
    buses.main().register(this);
    buses.bgRegisterAsync(socketEventSubscriber);
    registerReceivers();

    // The disk load runs off the main thread, and the event is posted only when a stored model
    // existed.
    handlers.bg().post(new Runnable() {
      @Override
      public void run() {
        UserSelfModel ret = userSelfStorage.load();
        updateUserSelfModel(ret);
        if (ret != null) {
          broadcastUserSelfEvent();
        }
      }
    });

    log.d("create");
  }

  @Override
  public void destroy() {
    log.d("destroy");
    unregisterReceivers();
    buses.bgUnregisterAsync(socketEventSubscriber);
    buses.main().unregister(this);
    // With the stored model cleared, a later create loads nothing and the first sync passes a null
    // lastSyncAt, which is a full fetch.
    userSelfStorage.clear();
  }


  public Client getClient() {
    return client;
  }


  @Produce
  public UserSelfEvent produceUserSelfEvent() {
    // Returns null while no model exists, so Otto delivers nothing to the new subscriber.
    return userSelfModel != null ? new UserSelfEvent(userSelfModel.userSelf) : null;
  }


  private void updateUserSelfFromSync(UserSelf userSelf, Date lastSyncAt) {
    if (userSelf != null) {
      // Cache channel names.
      cacheAllChannelNames(userSelf);

      // Update embedded users.
      userStorage.save(userSelf.toUser());
      List<User> users = CollectionUtils.newArrayList(userSelf.getUsers());
      userStorage.save(users);

      // Update subscriptions and determine DateLastSync.
      List<Subscription> subscriptions = CollectionUtils.newArrayList(userSelf.getSubscriptions());
      // A null lastSyncAt means a full fetch, so the subscriptions replace what the manager holds;
      // otherwise the response is a delta and is merged.
      if (lastSyncAt == null) {
        subscriptionManager.updateSubscriptions(subscriptions);
      } else {
        subscriptionManager.mergeSubscriptions(subscriptions);
      }

      // The nulls-first order lets null arguments lose to any date. Example: lastSyncAt 10:00,
      // createdAt 09:00, newest subscription timestamp 10:05 gives 10:05 as the next since.
      Date dateLastSync = DateUtils.ascNullsFirst.max(lastSyncAt, userSelf.getCreatedAt(),
          maxTimestamp(userSelf.getSubscriptions()));

      // Clear embedded entities.
      userSelf.getUsers().clear();
      userSelf.getSubscriptions().clear();

      UserSelfModel model = new UserSelfModel(userSelf, dateLastSync);
      updateUserSelfModel(model);
    }
  }

  private void updateUserSelfModel(UserSelfModel model) {
    if (model != null) {
      // A response with null linked services keeps the previous ones instead of erasing them.
      if (userSelfModel != null && model.userSelf.getLinkedServices() == null) {
        // Keep the previous linked services when the new model has none.
        model.userSelf.setLinkedServices(userSelfModel.userSelf.getLinkedServices());
      }

      if (overrideImageUrl != null) {
        model.userSelf.setImageUrl(overrideImageUrl);
      }

      userSelfModel = model;
    }
  }

  private void cacheAllChannelNames(UserSelf userSelf) {
    for (Subscription s : userSelf.getSubscriptions()) {
      // The returned name is discarded; the call only warms the cache, here on the background
      // scheduler thread.
      s.getChannel().getName(context);
    }
  }


  private void registerReceivers() {
    broadcastManager.registerReceiver(networkConnectivityRecv, new IntentFilter("connected"));
  }

  private void unregisterReceivers() {
    broadcastManager.unregisterReceiver(networkConnectivityRecv);
  }

  /**
   * Despite the name, the model is written immediately on the calling thread; the event runnable
   * is queued first but runs later on main.
   */
  private void scheduleSave() {
    if (userSelfModel != null) {
      broadcastUserSelfEvent();
    }
    userSelfStorage.save(userSelfModel);
  }

  private void broadcastUserSelfEvent() {
    // The runnable reads userSelfModel when it runs on main, so it posts the model current at that
    // moment, not at posting.
    handlers.main().post(new Runnable() {
      @Override
      public void run() {
        log.d("bus.post(userSelf)");
        buses.main().post(new UserSelfEvent(userSelfModel.userSelf));
      }
    });
  }

  /**
   * Latest of updatedAt, lastRead and the channel's postsUpdatedAt across all subscriptions; an
   * empty list gives null.
   */
  private static Date maxTimestamp(List<Subscription> subs) {
    Date max = null;

    for (Subscription s : subs) {
      max = DateUtils.ascNullsFirst.max(max, s.getUpdatedAt(),
          s.getLastRead(), s.getChannel().getPostsUpdatedAt());
    }

    return max;
  }


  /**
   * Most methods either post to the background handler or return Observables that work on the
   * background scheduler and deliver on main; getUsersNow runs on the caller's thread.
   */
  public class Client extends Binder implements UserManager, UserSelfManager {

    @Override
    public void avatarUpdate(final LocalImageSource imageSrc) {
      handlers.bg().post(new Runnable() {
        @Override
        public void run() {
          if (userSelfModel != null) {
            // Set before queueing the upload so later syncs keep the local image; ignored entirely
            // when no model exists yet.
            overrideImageUrl = imageSrc.uri().toString();
            userSelfModel.userSelf.setImageUrl(overrideImageUrl);
            broadcastUserSelfEvent();  // immediately show change in avatar

            reqQueue.enqueue(new PendingAvatarUpdate(imageSrc));
          }
        }
      });
    }

    @Override
    public Observable<Void> facebookLink(String id, String token) {
      // Completes at once with no request and no sync.
      if (usersClient == null) {
        return Observable.empty();
      }
      UserSelf self = new UserSelf();
      self.setFacebookId(id);
      self.setFacebookToken(token);
      // Emits no items, only completion or error; the follow-up sync runs before observeOn, so on
      // the background scheduler.
      return usersClient.updateUserSelf(self)
          .subscribeOn(handlers.schedBg())
          .ignoreElements()
          .cast(Void.class)
          .doOnCompleted(new Action0() {
            @Override
            public void call() {
              // Sync again once the link request is done.
              sync();
            }
          })
          .observeOn(handlers.schedMain());
    }

    @Override
    public void userBlock(final String userUuid) {
      handlers.bg().post(new Runnable() {
        @Override
        public void run() {
          reqQueue.enqueue(new PendingUserBlock(userUuid));
          // The contact goes at once while the block request waits in the queue.
          contactManager.remove(userUuid);  // block implies kill from contacts immediately
        }
      });
    }

    @Override
    public void mergeUsers(final Iterable<User> users) {
      handlers.bg().post(new Runnable() {
        @Override
        public void run() {
          userStorage.save(users);
          if (userSelfModel != null) {
            broadcastUserSelfEvent();
          }
        }
      });
    }

    @Override
    public void sync() {
      if (usersClient != null) {
        // Captured on the calling thread and handed to updateUserSelfFromSync, which uses it to
        // choose replace or merge for subscriptions.
        final Date lastSyncAt = userSelfModel == null ? null : userSelfModel.lastSyncAt;
        log.d("userSelf.sync(%s)", lastSyncAt);

        usersClient.getUserSelf(true, lastSyncAt)
            .observeOn(handlers.schedBg())
            .subscribe(new Action1<UserSelf>() {
              @Override
              public void call(UserSelf userSelf) {
                log.d("userSelf.sync() network done");
                updateUserSelfFromSync(userSelf, lastSyncAt);
                scheduleSave();
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable t) {
                // Only HTTP errors carry a body to parse for a system message; parse failures are
                // logged, and every error is logged below.
                if (IoUtils.isNonNetworkRetrofitError(t)) {
                  RetrofitError err = (RetrofitError) t;
                  try {
                    SystemMessage msg = SystemMessageUtils.getSystemMessage(
                        IoUtils.retrofitHttpBodyJson(err));
                    if (msg != null) {
                      buses.main().post(new SystemMessageEvent(msg));
                    }
                  } catch (Exception e) {
                    log.e("error parsing system_message", e);
                  }
                }

                LogUtils.logErrorAction(log.tag, "error loading UserSelf since=" +
                    lastSyncAt).call(t);
              }
            });
      }
    }

    @Override
    public Observable<User> getUser(final String uuid) {
      // Storage is read only on subscribe, on the background scheduler; any exception becomes
      // onError delivered on main.
      return Observable.create(new Observable.OnSubscribe<User>() {
        @Override
        public void call(Subscriber<? super User> subscriber) {
          try {
            subscriber.onNext(userStorage.load(uuid));
            subscriber.onCompleted();
          } catch (Throwable t) {
            subscriber.onError(t);
          }
        }
      })
          .subscribeOn(handlers.schedBg())
          .observeOn(handlers.schedMain());
    }

    @Override
    public Observable<List<User>> getUsers(final Iterable<String> uuids) {
      return Observable.create(new Observable.OnSubscribe<List<User>>() {
        @Override
        public void call(Subscriber<? super List<User>> subscriber) {
          try {
            subscriber.onNext(userStorage.load(uuids));
            subscriber.onCompleted();
          } catch (Throwable t) {
            subscriber.onError(t);
          }
        }
      })
          .subscribeOn(handlers.schedBg())
          .observeOn(handlers.schedMain());
    }

    @Override
    public List<User> getUsersNow(List<String> uuids) {
      return userStorage.load(uuids);
    }

    /**
     * No-op without a model; otherwise drops the local URI and syncs so the server's image URL
     * takes over.
     */
    public void completeAvatarUpdate() {
      handlers.bg().post(new Runnable() {
        @Override
        public void run() {
          if (userSelfModel != null) {
            overrideImageUrl = null;
            sync();
          }
        }
      });
    }
  }


  /**
   * Registered on the background bus in create and unregistered in destroy.
   */
  private class SocketEventSubscriber {

    @Subscribe
    public void onSubscriptionCreate(SubscriptionCreate event) {
      userStorage.save(event.getUsers());
      // Users carried by the event are stored, and their UUIDs are dropped from suggested
      // contacts.
      contactManager.suggestedContactClear(CollectionUtils.map(event.getUsers(), User.getUuid));
    }

    @Subscribe
    public void onSubscriptionUpdate(SubscriptionUpdate event) {
      userStorage.save(event.getUsers());
      contactManager.suggestedContactClear(CollectionUtils.map(event.getUsers(), User.getUuid));
    }
  }


  private final BroadcastReceiver networkConnectivityRecv = new BroadcastReceiver() {

    // Reconnects can come in quick bursts; at most one sync per 60 seconds is triggered here.

    private static final String NAME = "userSelfSync";
    private static final String KEY = "lastReconnectSyncAt";

    // -1 means not loaded yet; the value is kept in preferences so the limit holds across process
    // restarts.
    private long lastReconnectSyncAt = -1;
    private SharedPreferences prefs = null;

    @Override
    public void onReceive(Context context, Intent intent) {
      // Preferences are fetched lazily from the receiver's context on the first broadcast.
      prefs = prefs != null ? prefs : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

      // Load the last sync time from preferences on first use.
      lastReconnectSyncAt = lastReconnectSyncAt < 0
          ? prefs.getLong(KEY, -1)
          : lastReconnectSyncAt;

      long now = new Date().getTime();
      // Clamped at 0 when the clock moved backwards, so such a time counts as recent. Example:
      // last sync 12:00:00, broadcast 12:00:45 gives 45000 and is skipped; at 12:01:01 it gives
      // 61000 and syncs.
      long diff = Math.max(now - lastReconnectSyncAt, 0);

      if ((lastReconnectSyncAt < 0) || (diff > 60000)) {  // 60 seconds
        // No recorded sync yet, or the last one was more than 60 seconds ago: sync.
        lastReconnectSyncAt = now;
        prefs.edit().putLong(KEY, lastReconnectSyncAt).apply();

        client.sync();
      } else {
        // Synced within the last 60 seconds.
        log.d("skipping duplicate sync(); network is volatile");
      }
    }
  };
}
