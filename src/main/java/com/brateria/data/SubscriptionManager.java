/*
 * Declares the subscription and channel operations: syncing, marking read up to a date, renaming,
 * removing one or many users, setting notification status, creating channels or adding users from
 * an invite, looking up subscriptions, and accepting or blocking invitations. The Observable
 * results deliver the subscriptions or signal completion.
 */
package com.brateria.data;

import com.brateria.model.NotificationStatus;
import com.brateria.model.Subscription;
import com.brateria.model.UsersInvite;

import java.util.Date;
import java.util.List;

import rx.Observable;

public interface SubscriptionManager {
    void subscriptionSync(String channelUuid);
    void channelMarkRead(String channelUuid, Date markDate);
    void channelNameUpdate(String channelUuid, String name);
    void channelUserDelete(String channelUuid, String userUuid);
    void channelUserDelete(String channelUuid, List<String> userUuids);
    void notificationStatusUpdate(String channelUuid, NotificationStatus notificationStatus);
    Observable<Subscription> channelCreate(UsersInvite usersInvite);
    Observable<Subscription> findOneOnOneSubscriptionByUser(String userUuid);
    Observable<Subscription> channelUserAdd(String channelUuid, UsersInvite usersInvite);
    Observable<List<Subscription>> getSubscriptions(Iterable<String> channelUuids);
    Observable<Void> invitationAccept(String channelUuid);
    Observable<Void> invitationBlock(String channelUuid);
}
