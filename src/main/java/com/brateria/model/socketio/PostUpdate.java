/*
 * Channel event carrying a post and its origin in a PostData, alongside a plain channel
 * identifier.
 */
package com.brateria.model.socketio;

public class PostUpdate implements ChannelEvent {

    private String channel_uuid;

    private PostData data;

    @Override
    public String getChannelUuid() {
        return channel_uuid;
    }

    public PostData getPostData() {
        return data;
    }

}
