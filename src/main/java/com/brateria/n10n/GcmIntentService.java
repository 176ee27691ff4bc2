/*
 * Handles incoming push messages by posting an in-app event and updating the shown system
 * notification. Receiver drops pushes while logged out and otherwise hands the intent to this
 * service under a wake lock. onHandleIntent parses the JSON payload, and updateNotification builds
 * background work that posts a channel-read or new-post event. When the app is not visible, it
 * also updates the persisted NotificationState and redraws the notification. The wake lock is
 * released only after that event work ends, and a clear action empties the state and removes the
 * notification.
 */
package com.brateria.n10n;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brateria.DasherApplication;
import com.brateria.data.Buses;
import com.brateria.data.Handlers;
import com.brateria.model.Post;
import com.brateria.model.n10n.Notification;
import com.brateria.model.n10n.NotificationData;
import com.brateria.model.n10n.User;
import com.brateria.model.socketio.ChannelMarkRead;
import com.brateria.model.socketio.PostCreate;
import com.brateria.ui.n10n.NotificationRenderer;
import com.brateria.ui.n10n.NotificationType;
import com.brateria.ui.util.PostsUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;

import im.dasher.R;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;

public class GcmIntentService extends IntentService {
    public static final String ACTION_CLEAR = "com.brateria.action.CLEAR";

    private static final int NOTIFICATION_ID = R.id.notification;

    private static final Gson gson = GsonUtils.uniqueInstance();
    private static final TaggedLog log = TaggedLog.of(GcmIntentService.class);

    private GoogleCloudMessaging gcm;
    private NotificationManager n10nManager;
    private NotificationRenderer n10nRenderer;
    private NotificationState notificationState;

    /**
     * Uses a plain startService, not a wakeful start, so no wake lock is held for this request.
     */
    public static void clearAllNotifications(Context context) {
        Intent clearIntent = new Intent(context, GcmIntentService.class);
        clearIntent.setAction(ACTION_CLEAR);
        context.startService(clearIntent);
    }

    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());

        gcm = null;
        n10nManager = null;
        n10nRenderer = null;
        notificationState = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        gcm = GoogleCloudMessaging.getInstance(this);
        n10nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        n10nRenderer = new NotificationRenderer(this);
        // Notification history lives in the named file and is loaded once per service instance.
        notificationState = NotificationState.loadNotificationState(this, "notification.json");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Clear requests arrive without a wake lock, so they return before the completion logic
        // below.
        if (ACTION_CLEAR.equals(intent.getAction())) {
            updateNotificationState(null);
            n10nManager.cancel(NOTIFICATION_ID);
            return;
        }

        Observable<Void> work = null;

        try {
            Bundle extras = intent.getExtras();

            String messageType = gcm.getMessageType(intent);
            // An empty payload returns early, but the finally block still releases the wake lock.
            if (extras == null || extras.isEmpty()) {
                return;
            }

            // Other message types are ignored.
            if ("gcm".equals(messageType)) {
                NotificationData data = fromExtras(extras);
                if (data != null) {
                    work = updateNotification(data);
                }
            }
        } finally {
            Action0 completeWakefulIntent = new Action0() {
                @Override
                public void call() {
                    Receiver.completeWakefulIntent(intent);
                }
            };

            // release the wake lock once the background work is done
            if (work != null) {
                // Subscribing here is what starts the event work; the release runs once it
                // completes or errors.
                work.finallyDo(completeWakefulIntent).subscribe();
            } else {
                completeWakefulIntent.call();
            }
        }
    }

    private Observable<Void> updateNotification(NotificationData data) {
        log.d("got push: " + data);

        DasherApplication app = DasherApplication.app(this);
        // Expects a logged-in session, which Receiver checks before starting the service.
        final String userSelfUuid = app.loginResponse().getUserSelf().getUuid();

        final Object socketEvent = toSocketEvent(data);

        final Observable<Void> workBg;
        if (socketEvent != null) {
            final Buses buses = app.deps().buses();
            final Handlers handlers = app.deps().handlers();
            app.deps().postManager();
            app.deps().subscriptionManager();

            // Nothing is posted until onHandleIntent subscribes. Posting runs on the background
            // scheduler, completion is delivered on the main one, and any thrown error goes to the
            // subscriber.
            workBg = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    try {
                        buses.bg().post(socketEvent);
                        subscriber.onCompleted();
                    } catch (Throwable e) {
                        subscriber.onError(e);
                    }
                }
            }).subscribeOn(handlers.schedBg()).observeOn(handlers.schedMain());
        } else {
            workBg = Observable.empty();
        }

        // Notifies only while the app isn't visible, never for a post the user created, and only
        // when there is a message or a channel was read. Example: a postCreate whose acting user
        // is the user themself is skipped even with text.
        if (!app.isVisible() &&
                (!"postCreate".equals(data.getType()) || !actingUserMatches(data, userSelfUuid)) &&
                (!StringUtils.isEmpty(data.getMessage()) || "channelMarkRead".equals(data.getType()))) {
            NotificationState state = updateNotificationState(data);
            // With non-null data, updateNotificationState returns the state object.
            if (state != null) {
                // Sound plays only for the value default, and the renderer is told whether this
                // push ends the stored list.
                Notification n10n = new Notification(state.getNotificationDatas(),
                        "default".equals(data.getSound()),
                        isLastItem(state.getNotificationDatas(), data),
                        data.getUnreadCount()
                );
                n10nRenderer.updateNotification(n10n);
            }
        }

        return workBg;
    }

    /**
     * True when the last equal occurrence of item sits at the final index. Example: three entries
     * with item at index 2 give lastIndexOf 2, equal to size minus one, so true; an empty list
     * gives false.
     */
    private static <A> boolean isLastItem(List<A> data, A item) {
        int size = data.size();
        return size > 0 && data.lastIndexOf(item) == --size;
    }

    private Object toSocketEvent(NotificationData data) {
        Object event;

        // Channel reads always map to an event; a post-create maps to one only with a post that
        // has a context, and anything else yields null and no background work.
        if ("channelMarkRead".equals(data.getType())) {
            event = new ChannelMarkRead(data.getChannel().getUuid());
        } else {
            Post post = data.getPost();
            if ("postCreate".equals(data.getType()) && post != null && post.getContext() != null) {
                event = new PostCreate(data.getChannel().getUuid(), PostsUtils.origin(post), post);
            } else {
                event = null;
            }
        }

        return event;
    }

    /**
     * synchronized guards the shared notificationState. A null push clears everything and returns
     * null, and a channel read drops that channel's entries. A favorite repeated by the same user
     * on the same post is skipped, and muted or unknown types aren't added, but the state is still
     * returned for redrawing.
     */
    private synchronized NotificationState updateNotificationState(NotificationData data) {
        if (data == null) {
            notificationState.clear();
            notificationState.save();
            return null;
        }

        if ("channelMarkRead".equals(data.getType())) {
            notificationState.clearChannel(data.getChannel().getId());
            notificationState.save();
            return notificationState;
        }

        NotificationType type = NotificationType.byKey(data.getType());
        if (type == NotificationType.POST_UPDATE_FAVORITES && !data.isMuted()) {
            if (!isAlreadyFavorited(data, notificationState.getNotificationDatas())) {
                notificationState.add(data);
                notificationState.save();
            }
        } else if (type != null && !data.isMuted()) {
            notificationState.add(data);
            notificationState.save();
        }

        return notificationState;
    }

    private boolean actingUserMatches(NotificationData data, String uuid) {
        User user = data.getActingUser();
        return user != null && uuid.equals(user.getUuid());
    }

    private boolean postMatches(NotificationData data, String uuid) {
        Post post = data.getPost();
        return post != null && uuid.equals(post.getUuid());
    }

    private boolean isAlreadyFavorited(NotificationData newData, List<NotificationData> datas) {
        String typeKey = NotificationType.POST_UPDATE_FAVORITES.getKey();
        // Expects the new push to carry both an acting user and a post.
        String userUuid = newData.getActingUser().getUuid();
        String postUuid = newData.getPost().getUuid();

        for (NotificationData data : datas) {
            // A duplicate needs the favorites type, the same acting user and the same post.
            if (typeKey.equals(data.getType()) && actingUserMatches(data, userUuid) && postMatches(data, postUuid)) {
                return true;
            }
        }

        return false;
    }

    private NotificationData fromExtras(Bundle extras) {
        NotificationData data = null;

        // A missing key or malformed JSON both yield null, which skips the push.
        String serialized = extras.getString("com.brateria.NOTIFICATION");
        if (serialized != null) {
            try {
                data = gson.fromJson(serialized, NotificationData.class);
            } catch (JsonSyntaxException e) {
                Log.e(getClass().getSimpleName(), "error parsing data", e);
            }
        }

        return data;
    }

    public static class Receiver extends WakefulBroadcastReceiver {
        private static final TaggedLog log = TaggedLog.of(Receiver.class);

        @Override
        public void onReceive(Context context, Intent intent) {
            DasherApplication application = DasherApplication.app(context);
            // Pushes are dropped before the service starts while logged out, which lets
            // updateNotification read the logged-in user.
            if (!application.isLoggedIn()) {
                log.w("recv'd push while logged out; discarding", null);
                return;
            }

            ComponentName cn = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            // startWakefulService holds a wake lock until onHandleIntent calls
            // completeWakefulIntent.
            startWakefulService(context, intent.setComponent(cn));

            setResultCode(Activity.RESULT_OK);
        }
    }
}
