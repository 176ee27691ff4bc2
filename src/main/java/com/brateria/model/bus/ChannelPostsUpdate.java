/*
 * Holds one consistent snapshot of a channel's post loading in public final fields that only the
 * constructor sets: the channel id, a posts response, two loading flags, a last-update time and a
 * list of posts.
 */
package com.brateria.model.bus;

import com.brateria.model.Post;
import com.brateria.model.PostsResponse;

import java.util.Date;
import java.util.List;

public class ChannelPostsUpdate {
  
  public final String channelUuid;
  public final PostsResponse postsResponse;
  public final boolean isFirstPostLoaded, isFirstFullscreenLoaded;
  public final Date lastUpdatedAt;
  public final List<Post> beforeFirstInSeqPosts;
  
  /**
   * The argument order differs from the field order: the two flags come second and third and
   * postsResponse fifth, so positional calls must follow this signature.
   */
  public ChannelPostsUpdate(String channelUuid, boolean isFirstPostLoaded, boolean isFirstFullscreenLoaded,
      Date lastUpdatedAt, PostsResponse postsResponse, List<Post> beforeFirstInSeqPosts) {
    this.channelUuid = channelUuid;
    this.isFirstPostLoaded = isFirstPostLoaded;
    this.isFirstFullscreenLoaded = isFirstFullscreenLoaded;
    this.lastUpdatedAt = lastUpdatedAt;
    this.postsResponse = postsResponse;
    this.beforeFirstInSeqPosts = beforeFirstInSeqPosts;
  }
}
