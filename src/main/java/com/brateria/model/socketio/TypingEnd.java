/*
 * Same fields as Typing, a channel identifier and a TypingData, but with no toString override.
 */
package com.brateria.model.socketio;

public class TypingEnd implements ChannelEvent {

    private String channel_uuid;
    private TypingData data;

    @Override
    public String getChannelUuid() {
        return channel_uuid;
    }

    public TypingData getData() {
        return data;
    }

}
