/*
 * Queued request that posts a text message to a channel and keeps the message's delivery status in
 * step with the outcome.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.PostManager;
import com.brateria.model.Message;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.net.PostsClient;

public class PendingMessage extends PendingRequest {

  public String channelUuid;
  public Message message;

  public PendingMessage(String channelUuid, Message message) {
    this.channelUuid = channelUuid;
    this.message = message;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingMessage() {}

  @Override
  public void executeRequest(Context context) {
    DasherApplication app = DasherApplication.app(context);

    PostsClient client = app.deps().postsClient();
    PostManager pm = app.deps().postManager();
    // The status becomes delivered only after the blocking post returns; a throw leaves the status
    // unchanged.
    client.postMessageSync(channelUuid, message);
    pm.postDeliveryStatusUpdate(message.getUuid(), PostDeliveryStatus.POST_DELIVERED);
  }

  @Override
  public void onNonRecoverableError(Exception e, Context context) {
    PostManager pm = DasherApplication.app(context).deps().postManager();
    pm.postDeliveryStatusUpdate(message.getUuid(), PostDeliveryStatus.POST_DELIVERY_FAILED);
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.MESSAGE_CREATE;
  }

  @Override
  public String toString() {
    // Reads fields of message, so message must be non-null when this is logged.
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", message.getUuid())
        .add("message", message.getMessage())
        .toString();
  }

}
