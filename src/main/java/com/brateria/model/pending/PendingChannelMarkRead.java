/*
 * Queued request telling the server that a channel has been read up to a given moment; the fields
 * are kept through serialization and sent in one blocking call.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.util.Iso8601Utils;

import java.util.Date;

public class PendingChannelMarkRead extends PendingRequest {

  public String channelUuid;
  public Date at;

  public PendingChannelMarkRead(String channelUuid, Date at) {
    this.channelUuid = channelUuid;
    this.at = at;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingChannelMarkRead() {}

  @Override
  public void executeRequest(Context context) {
    DasherApplication app = DasherApplication.app(context);

    // The read-up-to time travels as an ISO 8601 string, and the call's result is not checked, so
    // only a thrown exception marks failure.
    String isoAt = Iso8601Utils.format(at);
    app.deps().postsClient().markChannelReadSync(channelUuid, isoAt);
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.CHANNEL_MARK_READ;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("at", at)
        .toString();
  }

}
