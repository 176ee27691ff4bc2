package com.brateria.model.socketio;

import com.brateria.model.Channel;

/**
 * A channel update from the socket io.
 */
public class ChannelUpdate implements ChannelEvent {

    private String channel_uuid;

    private Channel data;

    @Override
    public String getChannelUuid() {
        // The uuid comes from channel_uuid, not from the Channel in data.
        return channel_uuid;
    }

    public Channel getChannel() {
        return data;
    }
}
