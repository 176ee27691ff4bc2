/*
 * Holds one subscription entry of a channel list as an immutable value. It adds a post summary,
 * name, member ids, unread count, timestamps, notification status and a live-location flag to the
 * avatar, channel id and user count handled by the parent class. The nested Mut class is the
 * editable form: it is filled field by field or by copying an existing subscription, and immut()
 * passes its fields in constructor order to build a new instance. Equality combines the parent's
 * check with a comparison of the subscription fields.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.NotificationStatus;
import com.brateria.model.flow.AvatarImage;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.util.ObjectUtils;

import java.util.Date;
import java.util.List;

public class SubscriptionChannelListItemImpl extends ChannelListItemImpl implements ChannelListItem.Subscription  {
    private final CharSequence lastPostSummary;

    private final CharSequence name;

    private final List<String> userUuids;

    private final int unreadCount;

    private final Date updatedAt;

    private final Date deletedAt;

    private final NotificationStatus notificationStatus;

    private final boolean ongoingLiveLocation;

    /**
     * lastPostSummary, name and updatedAt must be non-null or the Guava checks throw
     * NullPointerException. userUuids, deletedAt and notificationStatus may be null and are stored
     * as given, so the list reference is kept rather than copied.
     */
    public SubscriptionChannelListItemImpl(
            AvatarImage avatarImage, String channelUuid,
            CharSequence lastPostSummary,
            CharSequence name,
            List<String> userUuids, Date updatedAt, Date deletedAt, int unreadCount, int userCount,
            NotificationStatus notificationStatus, boolean ongoingLiveLocation) {
        super(avatarImage, channelUuid, userCount);
        this.lastPostSummary = Preconditions.checkNotNull(lastPostSummary);
        this.name = Preconditions.checkNotNull(name);
        this.userUuids = userUuids;
        this.unreadCount = Preconditions.checkNotNull(unreadCount);
        this.updatedAt = Preconditions.checkNotNull(updatedAt);
        this.deletedAt = deletedAt;
        this.notificationStatus = notificationStatus;
        this.ongoingLiveLocation = ongoingLiveLocation;
    }

    @Override
    public CharSequence lastPostSummary() {
        return lastPostSummary;
    }

    @Override
    public CharSequence name() {
        return name;
    }

    @Override
    public List<String> userUuids() {
        return userUuids;
    }

    @Override
    public int unreadCount() {
        return unreadCount;
    }

    @Override
    public Date updatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isGroup() {
        return userCount() > 1;
    }

    @Override
    public Date deletedAt() {
        return deletedAt;
    }

    @Override
    public NotificationStatus notificationStatus() {
        return notificationStatus;
    }

    @Override
    public boolean ongoingLiveLocation() {
        return ongoingLiveLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubscriptionChannelListItemImpl)) return false;
        final SubscriptionChannelListItemImpl v = (SubscriptionChannelListItemImpl) o;
        return this == o ||
                super.equals(o) &&
                        ObjectUtils.equals(lastPostSummary.toString(), v.lastPostSummary.toString()) &&
                        ObjectUtils.equals(name.toString(), v.name.toString()) &&
                        ObjectUtils.equals(unreadCount, v.unreadCount) &&
                        ObjectUtils.equals(updatedAt, v.updatedAt) &&
                        ObjectUtils.equals(deletedAt, v.deletedAt) &&
                        ObjectUtils.equals(notificationStatus, v.notificationStatus) &&
                        ObjectUtils.equals(ongoingLiveLocation, v.ongoingLiveLocation);
    }

    /**
     * Editable builder whose inherited fields plus these are passed to the constructor by immut(),
     * so the constructor's null checks apply only at that point.
     */
    public static class Mut extends ChannelListItemImpl.Mut {
        public CharSequence lastPostSummary;
        public CharSequence name;
        public List<String> userUuids;
        public int unreadCount;
        public Date updatedAt;
        public Date deletedAt;
        public NotificationStatus notificationStatus;
        public boolean ongoingLiveLocation;

        /**
         * Copies each subscription value by reference, so the userUuids list and the dates are
         * shared with the source rather than duplicated.
         */
        public Mut(ChannelListItem.Subscription subscription) {
            super(subscription);
            lastPostSummary = subscription.lastPostSummary();
            name = subscription.name();
            userUuids = subscription.userUuids();
            unreadCount = subscription.unreadCount();
            updatedAt = subscription.updatedAt();
            deletedAt = subscription.deletedAt();
            notificationStatus = subscription.notificationStatus();
            ongoingLiveLocation = subscription.ongoingLiveLocation();
        }

        public Mut() {
        }

        /**
         * Throws NullPointerException if lastPostSummary, name or updatedAt is still null, for
         * example after the no-arg constructor with those fields left unset.
         */
        public SubscriptionChannelListItemImpl immut() {
            return new SubscriptionChannelListItemImpl(
                    avatarImage, channelUuid, lastPostSummary, name, userUuids, updatedAt, deletedAt, unreadCount, userCount,
                    notificationStatus, ongoingLiveLocation
            );
        }
    }
}
