package com.brateria.model.socketio;

import com.brateria.model.Subscription;
import com.brateria.model.User;

import java.util.List;

public class SubscriptionUpdate implements ChannelEvent {

    public SubscriptionUpdate() {
        super();
    }

    /**
     * This is the subscription itself.
     */
    private Subscription subscription;
    /**
     * This represents the users that need to have this subscription associated with them.
     */
    private List<User> users;

    private String actingUserUuid;

    public Subscription getSubscription() {
        return subscription;
    }

    public List<User> getUsers() {
        return users;
    }

    public String getActingUserUuid() {
        return actingUserUuid;
    }

    @Override
    public String getChannelUuid() {
        // Derived from the subscription's channel rather than a field here; throws
        // NullPointerException while subscription is unset.
        return subscription.getChannel().getUuid();
    }

}
