/*
 * Queued request that rejects a channel invitation on the server and then, on the main thread, has
 * the subscription manager complete it through completeInvitationBlock.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.Handlers;
import com.brateria.data.SubscriptionManagerImpl;

public class PendingInvitationReject extends PendingRequest {

  public String channelUuid;

  public PendingInvitationReject(String channelUuid) {
    this.channelUuid = channelUuid;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingInvitationReject() {}

  @Override
  public void executeRequest(Context context) {
    final DasherApplication app = DasherApplication.app(context);
    final Handlers handlers = app.deps().handlers();

    // Same order as acceptance: the blocking reject call must return before the completion is
    // posted, and a throw here skips it.
    app.deps().postsClient().rejectInviteSync(channelUuid);
    handlers.main().post(new Runnable() {
      @Override
      public void run() {
        ((SubscriptionManagerImpl.Client)app.deps().subscriptionManager()).
            completeInvitationBlock(channelUuid);
      }
    });
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.INVITATION_REJECT;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .toString();
  }

}
