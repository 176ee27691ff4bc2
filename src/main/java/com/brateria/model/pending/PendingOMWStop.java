/*
 * Queued request that ends an on-my-way post by writing a new expiry time into its post context.
 * executeRequest formats the stored Date as ISO 8601 under the dotted key "map.expires" and sends
 * it with the posts client's synchronous context update. No completion callback follows.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.net.PostsClient;
import com.brateria.util.Iso8601Utils;

import java.util.Date;

public class PendingOMWStop extends PendingRequest {

  public String channelUuid;
  public String postUuid;
  public Date expires;

  public PendingOMWStop(String channelUuid, String postUuid, Date expires) {
    this.channelUuid = channelUuid;
    this.postUuid = postUuid;
    this.expires = expires;
  }

  public PendingOMWStop() {
  }

  @Override public void executeRequest(Context context) {
    PostsClient postsClient = DasherApplication.app(context).deps().postsClient();
    JsonObject updateObject = new JsonObject();
    // The single property holds the key "map.expires" and the formatted expires value. With the
    // no-arg constructor, expires is still null when it is handed to the formatter.
    updateObject.addProperty("map.expires", Iso8601Utils.format(expires));

    postsClient.updatePostContextSync(channelUuid, postUuid, updateObject, null);
  }

  @Override public PendingRequestType type() {
    return PendingRequestType.POST_OMW_STOP;
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", postUuid)
        .add("expires", expires)
        .toString();
  }
}
