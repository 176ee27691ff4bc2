/*
 * Read-only channel list entry with shared fields and three subtypes, Subscription,
 * ConversationStarter and Invitation, each adding its own fields, so callers tell the cases apart
 * by subtype.
 */
package com.brateria.model.flow;

import com.brateria.model.NotificationStatus;

import java.util.Date;
import java.util.List;

public interface ChannelListItem {
  AvatarImage avatarImage();

  String channelUuid();

  CharSequence name();

  int userCount();

  boolean isGroup();

  Date updatedAt();

  List<String> userUuids();

  /**
   * Adds a last post summary, an unread count, a live location flag, a deletion time and a
   * notification status.
   */
  interface Subscription extends ChannelListItem {

    CharSequence lastPostSummary();

    int unreadCount();

    boolean ongoingLiveLocation();

    Date deletedAt();

    NotificationStatus notificationStatus();
  }

  interface ConversationStarter extends ChannelListItem {

    boolean isEnabled();

    String userUuid();

    String source();
  }

  interface Invitation extends ChannelListItem {

    boolean isEnabled();
  }
}
