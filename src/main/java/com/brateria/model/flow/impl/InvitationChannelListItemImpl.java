/*
 * Channel list entry that keeps the channel id and user count in the base and adds a creation
 * time, the name of the inviting user, an enabled flag and a list of user ids. updatedAt() returns
 * the creation time and name() the inviting user's name. Mut copies all of these from any
 * Invitation, and immut() builds a new checked entry.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.AvatarImage;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.util.ObjectUtils;

import java.util.Date;
import java.util.List;

public class InvitationChannelListItemImpl extends ChannelListItemImpl
    implements ChannelListItem.Invitation {
  private final Date         createdAt;
  private final CharSequence invitedByUserName;
  private final boolean      isEnabled;
  private final List<String> userUuids;

  public InvitationChannelListItemImpl(AvatarImage avatarImage, String channelUuid, Date createdAt,
      CharSequence invitedByUserName, boolean isEnabled, int userCount, List<String> userUuids) {
    super(avatarImage, channelUuid, userCount);
    // createdAt and the inviter name must be non-null or NullPointerException is thrown; userUuids
    // is stored without a check and may be null.
    this.createdAt = Preconditions.checkNotNull(createdAt);
    this.invitedByUserName = Preconditions.checkNotNull(invitedByUserName);
    this.isEnabled = Preconditions.checkNotNull(isEnabled);
    this.userUuids = userUuids;
  }

  @Override
  public Date updatedAt() {
    return createdAt;
  }

  @Override
  public CharSequence name() {
    return invitedByUserName;
  }

  @Override
  public boolean isEnabled() {
    return isEnabled;
  }

  @Override
  public boolean isGroup() {
    // True only when userCount is above 1: for example, 2 users gives a group and 1 user does not.
    return userCount() > 1;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof InvitationChannelListItemImpl && (
        this == obj || (super.equals(obj) && (
            ObjectUtils.equals(createdAt, ((InvitationChannelListItemImpl) obj).createdAt) &&
            ObjectUtils.equals(invitedByUserName, ((InvitationChannelListItemImpl) obj).invitedByUserName) &&
            ObjectUtils.equals(isEnabled, ((InvitationChannelListItemImpl) obj).isEnabled))));
  }

  @Override
  public List<String> userUuids() {
    return userUuids;
  }

  public static class Mut extends ChannelListItemImpl.Mut {
    public boolean        isEnabled;
    public Date           createdAt;
    public CharSequence   invitedByUserName;
    private List<String>  userUuids;

    /**
     * Reads createdAt back through updatedAt() and the inviter name through name(), matching how
     * the getters above map them.
     */
    public Mut(ChannelListItem.Invitation original) {
      super(original);
      this.createdAt = original.updatedAt();
      this.invitedByUserName = original.name();
      this.isEnabled = original.isEnabled();
      this.userUuids = original.userUuids();
    }

    public Mut() {}

    public InvitationChannelListItemImpl immut() {
      return new InvitationChannelListItemImpl(
          avatarImage, channelUuid, createdAt, invitedByUserName, isEnabled, userCount, userUuids);
    }
  }
}
