/*
 * Queued request that replaces a post's message text and reports the outcome to the post manager.
 * executeRequest sends {"message": ...} through the posts client's synchronous context update,
 * then calls completePostMessageUpdate with true. onNonRecoverableError makes the same call with
 * false. The completion runs on the executing thread rather than being posted to the main handler.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.data.PostManagerImpl;
import com.brateria.net.PostsClient;

public class PendingPostMessageUpdate extends PendingRequest {

  public String channelUuid;
  public String postUuid;
  public String message;

  public PendingPostMessageUpdate(String channelUuid, String postUuid, String message) {
    this.channelUuid = channelUuid;
    this.postUuid = postUuid;
    this.message = message;
  }

  public PendingPostMessageUpdate() {
  }

  @Override public void executeRequest(Context context) {
    DasherApplication app = DasherApplication.app(context);
    PostsClient postsClient = app.deps().postsClient();
    PostManagerImpl.Client postManager = (PostManagerImpl.Client) app.deps().postManager();

    JsonObject updatePostJsonObject = new JsonObject();
    updatePostJsonObject.addProperty("message", message);

    postsClient.updatePostContextSync(channelUuid, postUuid, updatePostJsonObject, null);

    // Reached only if the update did not throw.
    postManager.completePostMessageUpdate(postUuid, true);
  }

  /**
   * Overrides the empty base version so that the manager also hears of failure. isRecoverable is
   * not overridden, so the inherited version returns false for every exception.
   */
  @Override public void onNonRecoverableError(Exception e, Context context) {
    DasherApplication app = DasherApplication.app(context);
    PostManagerImpl.Client postManager = (PostManagerImpl.Client) app.deps().postManager();

    postManager.completePostMessageUpdate(postUuid, false);
  }

  @Override public PendingRequestType type() {
    return PendingRequestType.POST_MESSAGE_UPDATE;
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", postUuid)
        .add("message", message)
        .toString();
  }
}
