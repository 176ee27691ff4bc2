/*
 * Queued request that blocks one user by passing the stored id to the posts client's synchronous
 * block call. It keeps no other request data and posts no completion callback.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.net.PostsClient;
import com.brateria.util.TaggedLog;

public class PendingUserBlock extends PendingRequest {

  private final TaggedLog log = TaggedLog.of(PendingUserBlock.class);

  public String userUuid;

  public PendingUserBlock(String userUuid) {
    this.userUuid = userUuid;
  }

  public PendingUserBlock() {
  }

  /**
   * Any exception from blockUserSync propagates out of this method.
   */
  @Override public void executeRequest(Context context) throws Exception {
    DasherApplication app = DasherApplication.app(context);
    PostsClient postsClient = app.deps().postsClient();
    postsClient.blockUserSync(userUuid);
  }

  @Override public PendingRequestType type() {
    return PendingRequestType.USER_BLOCK;
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("userUuid", userUuid)
        .toString();
  }
}
