package com.brateria.data;

import android.content.Context;

public class ChannelPostListStorage extends CachedJsonDiskStorage<ChannelPostList> {
  public ChannelPostListStorage(Context context, int version, int maxCacheSize) {
    super(context, "channelPostList", ChannelPostList.class, version, maxCacheSize);
  }

  /**
   * LruCache rejects a null key, so channelUuid must be set before save().
   */
  @Override protected String uuidOf(ChannelPostList item) {
    return item.channelUuid;
  }
}
