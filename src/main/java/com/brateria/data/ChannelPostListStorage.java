/*
 * Stores ChannelPostList objects as cached JSON under the name channelPostList, with disk and
 * memory limits supplied by the caller.
 */
package com.brateria.data;

import android.content.Context;

public class ChannelPostListStorage extends CachedJsonDiskStorage<ChannelPostList> {
  public ChannelPostListStorage(Context context, int diskMaxBytes, int memMaxItems) {
    super(context, "channelPostList", ChannelPostList.class, diskMaxBytes, memMaxItems);
  }

  /**
   * The channel UUID is the storage key, so each channel has at most one stored list.
   */
  @Override protected String uuidOf(ChannelPostList item) {
    return item.channelUuid;
  }
}
