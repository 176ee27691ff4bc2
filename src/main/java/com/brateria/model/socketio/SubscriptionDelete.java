/*
 * Channel event describing a removed subscription: the acting user, a message, whether it was a
 * rejection, and a nested SubscriptionData with the channel and the unsubscribe time. The channel
 * identifier is reached through two levels, first the subscription and then its ChannelId.
 */
package com.brateria.model.socketio;

import java.util.Date;

/**
 * Provides the subscription delete model.
 */
public class SubscriptionDelete implements ChannelEvent {

    private String acting_user_uuid;
    private String message;
    private boolean rejected;
    private SubscriptionData subscription;

    public String getActingUserUuid() {
        return acting_user_uuid;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRejected() {
        return rejected;
    }

    /**
     * This represents the subscription that is to be deleted.
     *
     * @return the deleted subscription's data
     */
    public SubscriptionData getSubscriptionData() {
        return subscription;
    }

    @Override
    public String getChannelUuid() {
        // Delegates to SubscriptionData, which unwraps its ChannelId, so both subscription and its
        // channel must be non-null here.
        return subscription.getChannelUuid();
    }


    /**
     * Static nested, so it can be created without an outer SubscriptionDelete instance.
     */
    public static class SubscriptionData {
        private ChannelId channel;
        private Date unsubscribed_at;

        public String getChannelUuid() {
            return channel.getUuid();
        }

        public Date getUnsubscribedAt() {
            return unsubscribed_at;
        }
    }
}
