/*
 * Abstract base for channel list entries that null-checks and stores the avatar and channel id and
 * keeps the user count; subclasses supply name, isGroup, updatedAt and userUuids. Its nested
 * abstract Mut copies these three fields from any ChannelListItem and hands them to subclass
 * builders, which add their own fields and an immut() method.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.AvatarImage;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.util.ObjectUtils;

public abstract class ChannelListItemImpl implements ChannelListItem {
  private final AvatarImage avatarImage;
  private final String      channelUuid;
  private final int         userCount;

  public ChannelListItemImpl(AvatarImage avatarImage, String channelUuid, int userCount) {
    this.avatarImage = Preconditions.checkNotNull(avatarImage);
    this.channelUuid = Preconditions.checkNotNull(channelUuid);
    this.userCount = Preconditions.checkNotNull(userCount);
  }

  @Override
  public AvatarImage avatarImage() {
    return avatarImage;
  }

  @Override
  public String channelUuid() {
    return channelUuid;
  }

  @Override
  public int userCount() {
    return userCount;
  }

  @Override
  public boolean equals(Object obj) {
    // Subclass equals methods call this first, so two entries can only be equal when avatar,
    // channel id and user count all match.
    return obj instanceof ChannelListItemImpl && (this == obj || (
        ObjectUtils.equals(avatarImage, ((ChannelListItemImpl) obj).avatarImage) &&
        ObjectUtils.equals(channelUuid, ((ChannelListItemImpl) obj).channelUuid) &&
        ObjectUtils.equals(userCount, ((ChannelListItemImpl) obj).userCount)));
  }

  abstract static class Mut {
    public AvatarImage avatarImage;
    public String      channelUuid;
    public int         userCount;

    public Mut(ChannelListItem original) {
      this.avatarImage = original.avatarImage();
      this.channelUuid = original.channelUuid();
      this.userCount = original.userCount();
    }

    public Mut() {}
  }
}
