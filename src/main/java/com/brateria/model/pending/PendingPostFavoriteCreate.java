/*
 * Queued request that marks a post as a favorite on the server and then tells the post manager the
 * change is done. executeRequest runs the synchronous add call on the calling thread. It then
 * posts a Runnable to the main handler, so completePostFavoriteCreate runs on the main thread.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.Handlers;
import com.brateria.data.PostManagerImpl;
import com.brateria.net.PostsClient;

public class PendingPostFavoriteCreate extends PendingRequest {

  public String channelUuid;
  public String postUuid;

  public PendingPostFavoriteCreate(String channelUuid, String postUuid) {
    this.channelUuid = channelUuid;
    this.postUuid = postUuid;
  }

  public PendingPostFavoriteCreate() {
  }

  @Override public void executeRequest(Context context) {
    final DasherApplication app = DasherApplication.app(context);
    Handlers handlers = app.deps().handlers();

    PostsClient postsClient = app.deps().postsClient();
    postsClient.addFavoriteSync(channelUuid, postUuid);
    // Posted only after addFavoriteSync returns, so an exception from it means the manager is
    // never told.
    handlers.main().post(new Runnable() {
      @Override public void run() {
        // The cast fails at run time unless postManager() returns a PostManagerImpl.Client.
        PostManagerImpl.Client client = (PostManagerImpl.Client) app.deps().postManager();
        client.completePostFavoriteCreate(postUuid);
      }
    });
  }

  @Override public PendingRequestType type() {
    return PendingRequestType.POST_FAVORITE_CREATE;
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", postUuid)
        .toString();
  }
}
