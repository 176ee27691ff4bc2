/*
 * Queued request that deletes one post from a channel on the server with a single blocking call,
 * using channel and post ids kept through serialization.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;

public class PendingDeletePost extends PendingRequest {

  public String channelUuid;
  public String postUuid;

  public PendingDeletePost(String channelUuid, String postUuid) {
    this.channelUuid = channelUuid;
    this.postUuid = postUuid;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingDeletePost() {}

  @Override
  public void executeRequest(Context context) {
    // Nothing local changes here and the result is ignored; a thrown exception is the only failure
    // signal.
    DasherApplication.app(context).deps().postsClient()
        .deletePostSync(channelUuid, postUuid);
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.POST_DELETE;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", postUuid)
        .toString();
  }

}
