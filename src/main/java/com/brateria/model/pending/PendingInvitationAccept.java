/*
 * Queued request that accepts a channel invitation on the server, then tells the subscription
 * manager on the main thread that the acceptance finished.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.Handlers;
import com.brateria.data.SubscriptionManagerImpl;

public class PendingInvitationAccept extends PendingRequest {

  public String channelUuid;

  public PendingInvitationAccept(String channelUuid) {
    this.channelUuid = channelUuid;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingInvitationAccept() {}

  @Override
  public void executeRequest(Context context) {
    final DasherApplication app = DasherApplication.app(context);
    final Handlers handlers = app.deps().handlers();

    // The completion is posted only after the blocking call returns; if it throws, the manager is
    // not told. The cast requires the subscription manager to be a SubscriptionManagerImpl.Client.
    app.deps().postsClient().acceptInviteSync(channelUuid);
    handlers.main().post(new Runnable() {
      @Override
      public void run() {
        ((SubscriptionManagerImpl.Client)app.deps().subscriptionManager()).
            completeInvitationAccept(channelUuid);
      }
    });
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.INVITATION_ACCEPT;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .toString();
  }

}
