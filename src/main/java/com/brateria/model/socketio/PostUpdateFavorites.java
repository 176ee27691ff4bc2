/*
 * Same shape as PostUpdate: a plain channel identifier plus a PostData holding a post and its
 * origin.
 */
package com.brateria.model.socketio;

public class PostUpdateFavorites implements ChannelEvent {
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
