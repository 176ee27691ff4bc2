/*
 * Queued request that sends the first post of an on-my-way message through the post location
 * client, then announces it with a local broadcast. The three fields set by the constructor are
 * its only state. executeRequest uses them in a fixed order: the synchronous send, then the
 * broadcast.
 */
package com.brateria.model.pending;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;

public class PendingOMWFirstPost extends PendingRequest {

  private String channelUuid;
  private String postUuid;
  /**
   * Left out of toString, so log output carries only the ids.
   */
  private String postContextJson;

  public PendingOMWFirstPost(String channelUuid, String postUuid, String postContextJson) {
    this.channelUuid = channelUuid;
    this.postUuid = postUuid;
    this.postContextJson = postContextJson;

  }

  /**
   * Leaves every field null, and executeRequest then passes those nulls straight to the client.
   */
  public PendingOMWFirstPost() {
  }

  @Override public void executeRequest(Context context) {
    DasherApplication.app(context).deps().postLocationClient().
        onMyWayMessageFirstPostSync(postContextJson, channelUuid, postUuid);

    // Reached only if the synchronous send returned normally, since an exception skips the
    // broadcast. Receivers match action "fp" and read the ids from the extras "channelUuid" and
    // "uuid".
    Intent intent = new Intent();
    intent.setAction("fp");
    intent.putExtra("channelUuid", channelUuid);
    intent.putExtra("uuid", postUuid);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

  }

  @Override public PendingRequestType type() {
    return PendingRequestType.POST_OMW_CREATE;
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", postUuid)
        .toString();
  }
}
