/*
 * Queued request that sets a channel's notification status on the server with one blocking call.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.model.NotificationStatus;

public class PendingNotificationStatusUpdate extends PendingRequest {

  public String channelUuid;
  public NotificationStatus status;

  public PendingNotificationStatusUpdate(String channelUuid, NotificationStatus status) {
    this.channelUuid = channelUuid;
    this.status = status;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingNotificationStatusUpdate() {}

  @Override
  public void executeRequest(Context context) {
    DasherApplication app = DasherApplication.app(context);

    // The status is sent as its enum constant name, so renaming a NotificationStatus constant
    // changes what the server receives; a null status throws here.
    app.deps().postsClient().updateChannelNotificationStatusSync(
        channelUuid, status.name());
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.NOTIFICATION_STATUS_UPDATE;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("status", status)
        .toString();
  }

}
