/*
 * Keeps, for each channel, the set of other users who are currently typing, and publishes a
 * name-sorted TypingEvent on the main bus whenever that set changes. Typing and TypingEnd socket
 * events reach the inner subscriber, which is registered on the background bus, and events from
 * the logged-in user are ignored. Each Typing event (re)starts a three-second expiry on a shared
 * single-thread scheduler, and when it fires, endTyping runs on the background handler. As a
 * result, a user who stops sending Typing events drops out after the delay, even if no TypingEnd
 * arrives.
 */
package com.brateria.data;

import android.content.Context;

import com.brateria.model.LoginResponse;
import com.brateria.model.User;
import com.brateria.model.bus.TypingEvent;
import com.brateria.model.socketio.Typing;
import com.brateria.model.socketio.TypingEnd;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TypingManager implements ManagerLifecycle {
    private static final TaggedLog log = TaggedLog.of(TypingManager.class);
    private final Buses buses;
    private final Handlers handlers;
    /**
     * A single instance is kept so that create and destroy register and unregister the same
     * object.
     */
    private final SocketEventSubscriber socketEventSubscriber = new SocketEventSubscriber();

    class SocketEventSubscriber {
        @Subscribe
        public void onTyping(Typing typing) {
            String channelUuid = typing.getChannelUuid();
            User user = typing.getData().getUser();
            String userUuid = user.getUuid();
            if (userUuid.equals(userSelfUuid)) {
                return;
            }
            Map<String, User> usersTyping = usersTypingByChannelUuid.get(channelUuid);
            if (usersTyping == null) {
                usersTyping = CollectionUtils.newHashMap();
                usersTypingByChannelUuid.put(channelUuid, usersTyping);
            }
            // The map is keyed by user uuid, so repeated Typing events from one user refresh the
            // entry instead of adding duplicates.
            usersTyping.put(user.getUuid(), user);
            scheduleTypingTask(channelUuid, userUuid);
            sendChannelTypingUpdate(channelUuid);
        }

        @Subscribe
        public void onTypingEnd(TypingEnd typingEnd) {
            String channelUuid = typingEnd.getChannelUuid();
            User user = typingEnd.getData().getUser();
            String userUuid = user.getUuid();
            if (userUuid.equals(userSelfUuid)) {
                return;
            }
            // The user's pending expiry stays scheduled. When it fires, endTyping finds the user
            // already gone and posts the unchanged list again.
            endTyping(channelUuid, userUuid);
        }
    }

    /**
     * The unit is seconds, from the TimeUnit used in scheduleTypingTask.
     */
    private static final long TYPING_DELAY = 3;
    /**
     * Shared by every instance. Its one thread only waits out the delays and then hands the expiry
     * work to the background handler.
     */
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    static {
        // Names the scheduler's single worker thread
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // A core thread does not time out by default, so this name stays on the thread
                // that runs every later expiry.
                Thread.currentThread().setName("typingManager");
            }
        });
    }

    /**
     * Maps channel uuid to user uuid to that user's pending expiry. A future that has fired stays
     * here until the user's next Typing event replaces it.
     */
    private final Map<String, Map<String, Future<?>>> futures;
    /**
     * Maps channel uuid to user uuid to user. Channel entries are never removed, so a channel
     * whose users have all stopped typing still produces events, with an empty list.
     */
    private final Map<String, Map<String, User>> usersTypingByChannelUuid;
    private final String userSelfUuid;

    public TypingManager(Buses buses, Context context, Handlers handlers, LoginResponse loginResponse) {
        this.buses = buses;
        this.handlers = handlers;
        this.userSelfUuid = loginResponse.getUserSelf().getUuid();
        this.futures = CollectionUtils.newHashMap();
        this.usersTypingByChannelUuid = CollectionUtils.newHashMap();
    }

    @Override
    public void create() {
        buses.bgRegisterAsync(socketEventSubscriber);
    }

    @Override
    public void destroy() {
        buses.bgUnregisterAsync(socketEventSubscriber);
    }

    private void endTyping(String channelUuid, String userUuid) {
        Map<String, User> typingMap = usersTypingByChannelUuid.get(channelUuid);
        if (typingMap != null) {
            typingMap.remove(userUuid);
            sendChannelTypingUpdate(channelUuid);
        }
    }

    private void sendChannelTypingUpdate(String channelUuid) {
        Map<String, User> users = usersTypingByChannelUuid.get(channelUuid);
        // users is never null here, because both callers reach this only after the channel's map
        // exists.
        ArrayList<User> userList = CollectionUtils.newArrayList(users.values());
        // Sorting by name gives subscribers a stable order, whatever the hash map's iteration
        // order is.
        Collections.sort(userList, UserUtils.byNameComparator());
        final TypingEvent event = new TypingEvent(channelUuid, userList);
        // The event is built before the hop, and only the main bus post runs on the main handler.
        handlers.main().post(new Runnable() {
            @Override
            public void run() {
                buses.main().post(event);
            }
        });
    }

    private void scheduleTypingTask(final String channelUuid, final String userUuid) {
        Map<String, Future<?>> channelFutures = futures.get(channelUuid);
        if (channelFutures == null) {
            channelFutures = CollectionUtils.newHashMap();
            futures.put(channelUuid, channelFutures);
        } else {
            // cancel(false) lets an expiry that is already running finish. For example, a Typing
            // event at t=0 schedules an expiry at t=3. Another Typing event at t=2 cancels it and
            // schedules a new expiry at t=5, so the user stays listed until 5.
            Future<?> future = channelFutures.remove(userUuid);
            if (future != null) {
                log.d("cancelled " + channelUuid + " " + userUuid + " " + future.cancel(false));
            }
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The scheduler thread only forwards the work here, so endTyping and its map
                // changes run on the background handler rather than on the scheduler thread.
                handlers.bg().post(new Runnable() {
                    @Override
                    public void run() {
                        endTyping(channelUuid, userUuid);
                    }
                });
            }
        };
        channelFutures.put(userUuid, scheduler.schedule(task, TYPING_DELAY, TimeUnit.SECONDS));
    }
}
