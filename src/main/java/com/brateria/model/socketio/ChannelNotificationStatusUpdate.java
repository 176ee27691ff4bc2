/*
 * Channel event pairing a NotificationStatus with a channel identifier wrapped in a ChannelId; the
 * class exposes only getters for both.
 */
package com.brateria.model.socketio;

import com.brateria.model.NotificationStatus;

public class ChannelNotificationStatusUpdate implements ChannelEvent {

    public NotificationStatus getStatus() {
        return status;
    }

    private ChannelId channel;

    private NotificationStatus status;

    @Override
    public String getChannelUuid() {
        return channel.getUuid();
    }
}
