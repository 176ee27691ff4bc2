/*
 * Holds one channel's post list, as stored by ChannelPostListStorage under channelUuid, together
 * with two sync timestamps and two load flags. Value equality covers all six fields, including the
 * items list. CachedJsonDiskStorage uses that equality when a list is replaced: a distinct but
 * equal object skips the disk write, while a changed one is saved again. The flags start false and
 * can only be set to true, never cleared.
 */
package com.brateria.data;

import com.brateria.util.CollectionUtils;
import com.brateria.util.ObjectUtils;

import java.util.Date;
import java.util.List;

class ChannelPostList {
  public String channelUuid;
  public Date lastApiSyncAt;
  public Date lastUpdatedAt;
  private boolean isFirstPostLoaded;
  private boolean isFirstFullscreenLoaded;
  public List<PostListItem> items;

  /**
   * Starts with an empty list, and the one-argument constructor chains here, so both paths leave
   * items non-null.
   */
  public ChannelPostList() {
    items = CollectionUtils.newArrayList();
  }

  public ChannelPostList(String channelUuid) {
    this();
    this.channelUuid = channelUuid;
  }

  /**
   * Stores the given items list itself without copying, so later changes to that list show up
   * here.
   */
  public ChannelPostList(String channelUuid, Date lastApiSyncAt, Date lastUpdatedAt, boolean isFirstPostLoaded, boolean isFirstFullscreenLoaded, List<PostListItem> items) {
    this.channelUuid = channelUuid;
    this.lastApiSyncAt = lastApiSyncAt;
    this.lastUpdatedAt = lastUpdatedAt;
    this.isFirstPostLoaded = isFirstPostLoaded;
    this.isFirstFullscreenLoaded = isFirstFullscreenLoaded;
    this.items = items;
  }

  /**
   * Scans in list order and returns the first fullscreen item, or null when the list is empty or
   * holds none.
   */
  public PostListItem firstFullscreen() {
    for (PostListItem item : items) {
      if (item.isFullscreen) {
        return item;
      }
    }

    return null;
  }

  public PostListItem firstInSeq() {
    for (PostListItem item : items) {
      if (item.inSeq) {
        return item;
      }
    }

    return null;
  }

  @Override public boolean equals(Object o) {
    boolean ret = (o == this);

    if (!ret && o instanceof ChannelPostList) {
      ChannelPostList other = (ChannelPostList) o;

      ret = ObjectUtils.equals(channelUuid, other.channelUuid)
          && ObjectUtils.equals(lastApiSyncAt, other.lastApiSyncAt)
          && ObjectUtils.equals(lastUpdatedAt, other.lastUpdatedAt)
          && ObjectUtils.equals(isFirstPostLoaded, other.isFirstPostLoaded)
          && ObjectUtils.equals(isFirstFullscreenLoaded, other.isFirstFullscreenLoaded)
          && ObjectUtils.equals(items, other.items);
    }

    return ret;
  }

  @Override public int hashCode() {
    return ObjectUtils.hash(channelUuid, lastApiSyncAt, lastUpdatedAt, isFirstPostLoaded,
        isFirstFullscreenLoaded, items);
  }

  public boolean isFirstFullscreenLoaded() {
    return isFirstFullscreenLoaded;
  }

  public void setFirstFullscreenLoaded() {
    isFirstFullscreenLoaded = true;
  }

  public boolean isFirstPostLoaded() {
    return isFirstPostLoaded;
  }

  /**
   * Also sets the fullscreen flag, whereas setFirstFullscreenLoaded leaves isFirstPostLoaded
   * unchanged.
   */
  public void setFirstPostLoaded() {
    isFirstPostLoaded = true;
    isFirstFullscreenLoaded = true;
  }
}
