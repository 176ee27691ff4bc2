/*
 * Queued request that removes a post from favorites on the server and then reports completion to
 * the post manager. The delete call runs synchronously on the executing thread. The completion,
 * completePostFavoriteDelete with the post id, is handed to the main handler so it runs on the
 * main thread.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.Handlers;
import com.brateria.data.PostManagerImpl;
import com.brateria.net.PostsClient;

public class PendingPostFavoriteDelete extends PendingRequest {

  public String channelUuid;
  public String postUuid;

  public PendingPostFavoriteDelete(String channelUuid, String postUuid) {
    this.channelUuid = channelUuid;
    this.postUuid = postUuid;
  }

  public PendingPostFavoriteDelete() {
  }

  @Override public void executeRequest(Context context) {
    final DasherApplication app = DasherApplication.app(context);
    Handlers handlers = app.deps().handlers();

    PostsClient postsClient = app.deps().postsClient();
    postsClient.deleteFavoriteSync(channelUuid, postUuid);

    // Skipped entirely when deleteFavoriteSync throws, because the exception leaves executeRequest
    // first.
    handlers.main().post(new Runnable() {
      @Override public void run() {
        // Requires the post manager to be a PostManagerImpl.Client, or this cast throws inside the
        // posted Runnable.
        PostManagerImpl.Client client = (PostManagerImpl.Client) app.deps().postManager();
        client.completePostFavoriteDelete(postUuid);
      }
    });
  }

  @Override public PendingRequestType type() {
    return PendingRequestType.POST_FAVORITE_DELETE;
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", postUuid)
        .toString();
  }
}
