/*
 * Channel event for a new post, with the channel identifier as a plain string and the post with
 * its origin in a PostData.
 */
package com.brateria.model.socketio;

import com.brateria.model.Post;

public class PostCreate implements ChannelEvent {

    public PostCreate() {
    }

    /**
     * Wraps the origin identifier and the post together in a new PostData.
     */
    public PostCreate(String channel_uuid, String origin_uuid, Post post) {
        this.channel_uuid = channel_uuid;
        this.data = new PostData(origin_uuid, post);
    }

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
