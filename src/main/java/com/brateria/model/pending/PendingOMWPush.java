/*
 * Queued request that pushes one update to an on-my-way message. executeRequest forwards limit,
 * value and mapPath, then the channel and post ids, to the post location client's synchronous push
 * call. It reports the POST_OMW_UPDATE type.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;

public class PendingOMWPush extends PendingRequest {

  public String channelUuid;
  public String postUuid;
  public int limit;
  public String mapPath;
  public String value;

  public PendingOMWPush(String channelUuid, String postUuid, int limit, String mapPath, String value) {
    this.channelUuid = channelUuid;
    this.postUuid = postUuid;
    this.limit = limit;
    this.mapPath = mapPath;
    this.value = value;
  }

  /**
   * Leaves the strings null and limit at 0.
   */
  public PendingOMWPush() {
  }

  @Override public void executeRequest(Context context) {
    DasherApplication.app(context).deps().postLocationClient().
        onMyWayMessagePushSync(limit, value, mapPath, channelUuid, postUuid);
  }

  @Override public PendingRequestType type() {
    return PendingRequestType.POST_OMW_UPDATE;
  }

  /**
   * limit and mapPath are not included in this output.
   */
  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", postUuid)
        .add("value", value)
        .toString();
  }
}
