/*
 * Channel list entry built around a single user id instead of an existing channel. It passes an
 * empty channel id and a user count of zero to the base, so isGroup() returns false, and keeps the
 * one user id in a one-element list that both userUuid() and userUuids() read. updatedAt() reports
 * the creation time. Mut copies the fields from any ConversationStarter, and immut() builds a new
 * entry from them.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.AvatarImage;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationStarterChannelListItemImpl extends ChannelListItemImpl
    implements ChannelListItem.ConversationStarter {
  /**
   * Capacity 1: the constructor adds exactly one element, which may be null because no check is
   * made on it.
   */
  private final List<String> userUuids = new ArrayList<>(1);
  private final CharSequence userName;
  private final boolean      isEnabled;
  private final String       source;
  private final Date         createdAt;

  public ConversationStarterChannelListItemImpl(AvatarImage avatarImage, String userUuid,
      CharSequence userName, boolean isEnabled, String source, Date createdAt) {
    // The base null-checks avatarImage, so a null avatar throws here, while the empty channel id
    // and the zero count are the same for every instance.
    super(avatarImage, "", 0);
    this.isEnabled = Preconditions.checkNotNull(isEnabled);
    userUuids.add(userUuid);
    this.userName = userName;
    this.source = source;
    this.createdAt = createdAt;
  }

  @Override
  public boolean isEnabled() {
    return isEnabled;
  }

  @Override
  public String userUuid() {
    return userUuids.get(0);
  }

  @Override
  public CharSequence name() {
    return userName;
  }

  @Override
  public String source() {
    return source;
  }

  @Override
  public Date updatedAt() {
    return createdAt;
  }

  @Override
  public List<String> userUuids() {
    return userUuids;
  }

  @Override
  public boolean isGroup() {
    return userCount() > 1;
  }

  @Override
  public boolean equals(Object obj) {
    // super.equals runs first and compares the avatar along with the fixed empty id and zero
    // count, so the avatar and the fields listed below decide equality.
    return obj instanceof ConversationStarterChannelListItemImpl && (
        this == obj || (super.equals(obj) && (
            ObjectUtils.equals(userName, ((ConversationStarterChannelListItemImpl) obj).userName) &&
            ObjectUtils.equals(userUuids, ((ConversationStarterChannelListItemImpl) obj).userUuids)
            &&
            ObjectUtils.equals(
                isEnabled, ((ConversationStarterChannelListItemImpl) obj).isEnabled) &&
            ObjectUtils.equals(source, ((ConversationStarterChannelListItemImpl) obj).source) &&
            ObjectUtils
                .equals(createdAt, ((ConversationStarterChannelListItemImpl) obj).createdAt))));
  }

  public static class Mut extends ChannelListItemImpl.Mut {
    public  boolean       isEnabled;
    private String        userUuid;
    private CharSequence  userName;
    private String        source;
    private Date          createdAt;

    /**
     * The base fields are copied as well, but immut() reuses only avatarImage from them, because
     * the constructor sets the channel id and the count itself.
     */
    public Mut(ConversationStarter original) {
      super(original);
      this.userUuid = original.userUuid();
      this.userName = original.name();
      this.isEnabled = original.isEnabled();
      this.source = original.source();
      this.createdAt = original.updatedAt();
    }

    public Mut() {}

    public ConversationStarterChannelListItemImpl immut() {
      return new ConversationStarterChannelListItemImpl(
          avatarImage, userUuid, userName, isEnabled, source, createdAt);
    }
  }
}
