/*
 * Channel event naming the user who is typing, through a TypingData, next to a plain channel
 * identifier.
 */
package com.brateria.model.socketio;

import com.google.common.base.MoreObjects;

public class Typing implements ChannelEvent {

    private String channel_uuid;
    private TypingData data;

    @Override
    public String getChannelUuid() {
        return channel_uuid;
    }

    public TypingData getData() {
        return data;
    }

    @Override
    public String toString() {
        // Guava's toStringHelper renders this as Typing{channel_uuid=..., data=...}, with data
        // printed through TypingData.toString.
        return MoreObjects.toStringHelper(this)
                .add("channel_uuid", channel_uuid)
                .add("data", data)
                .toString();
    }
}
