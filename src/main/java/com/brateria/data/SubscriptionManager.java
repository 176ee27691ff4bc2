package com.brateria.data;

import com.brateria.model.NotificationStatus;
import com.brateria.model.Subscription;
import com.brateria.model.UsersInvite;

import java.util.Date;
import java.util.List;

import rx.a_2;

public interface SubscriptionManager {
    void subscriptionSync(String channelUuid);
    void channelMarkRead(String channelUuid, Date markDate);
    void channelNameUpdate(String channelUuid, String name);
    void channelUserDelete(String channelUuid, String userUuid);
    /**
     * Overload that removes several users in one call.
     */
    void channelUserDelete(String channelUuid, List<String> userUuids);
    void notificationStatusUpdate(String channelUuid, NotificationStatus notificationStatus);
    a_2<Subscription> channelCreate(UsersInvite usersInvite);
    a_2<Subscription> findOneOnOneSubscriptionByUser(String userUuid);
    a_2<Subscription> channelUserAdd(String channelUuid, UsersInvite usersInvite);
    /**
     * Subscriptions are looked up by channel UUID, the same key SubscriptionStorage stores them
     * under.
     */
    a_2<List<Subscription>> getSubscriptions(Iterable<String> channelUuids);
    a_2<Void> invitationAccept(String channelUuid);
    a_2<Void> invitationBlock(String channelUuid);
}
