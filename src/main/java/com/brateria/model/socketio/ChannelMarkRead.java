/*
 * Channel event whose channel identifier is wrapped in a ChannelId; the string constructor builds
 * that wrapper from a plain identifier.
 */
package com.brateria.model.socketio;

public class ChannelMarkRead implements ChannelEvent {
    private ChannelId channel;

    @Override
    public String getChannelUuid() {
        return channel.getUuid();
    }

    public ChannelMarkRead() {
    }

    public ChannelMarkRead(String uuid) {
        channel = new ChannelId(uuid);
    }
}
