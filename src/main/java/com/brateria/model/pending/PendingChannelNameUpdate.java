/*
 * Queued request that renames a channel on the server with one blocking call, carrying the channel
 * id and the new name through serialization.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;

public class PendingChannelNameUpdate extends PendingRequest {

  public String channelUuid;
  public String name;

  public PendingChannelNameUpdate(String channelUuid, String name) {
    this.channelUuid = channelUuid;
    this.name = name;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingChannelNameUpdate() {}

  @Override
  public void executeRequest(Context context) {
    DasherApplication app = DasherApplication.app(context);
    // The call's return value is ignored, so the request fails only if this call throws; no local
    // state is updated here.
    app.deps().postsClient().updateChannelNameSync(channelUuid, name);
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.CHANNEL_NAME_UPDATE;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("name", name)
        .toString();
  }

}
