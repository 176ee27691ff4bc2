/*
 * Queued request that removes a list of users from a channel on the server, then tells the
 * subscription manager on the main thread that the removal is done.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.Handlers;
import com.brateria.data.SubscriptionManagerImpl;

import java.util.List;

public class PendingChannelUserDelete extends PendingRequest {

  public String channelUuid;
  public List<String> userUuids;

  public PendingChannelUserDelete(String channelUuid, List<String> userUuids) {
    this.channelUuid = channelUuid;
    this.userUuids = userUuids;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingChannelUserDelete() {}

  @Override
  public void executeRequest(Context context) {
    final DasherApplication app = DasherApplication.app(context);
    final Handlers handlers = app.deps().handlers();

    // The server call blocks and must finish before the completion is posted; if it throws, the
    // subscription manager is never told.
    app.deps().postsClient().removeUserFromChannelSync(channelUuid, userUuids);
    // The manager is reached through a cast to SubscriptionManagerImpl.Client, so the app's
    // subscription manager must be that type or the posted task throws ClassCastException on the
    // main thread.
    handlers.main().post(new Runnable() {
      @Override
      public void run() {
        ((SubscriptionManagerImpl.Client)app.deps().subscriptionManager()).
            completeChannelUserDelete(channelUuid);
      }
    });
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.CHANNEL_USER_DELETE;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("userUuids", userUuids)
        .toString();
  }

}
